package solberel.persistence.greylock;

/**
* Database exception that stores the SQL statement in the instance.
*/
public class DBSQLException extends DBException {
  /**
   * The failing statement text, kept for reporting; may be null.
   */
  private String _sql;
  public DBSQLException(String sql) {
    super();
    _sql = sql;
  }

  public DBSQLException(String sql,Throwable th) {
    super(th);
    _sql = sql;
  }

  public String getSql() {
    return _sql;
  }
}
