/*
 * Exception for schema operations that keeps the vendor name it was built with, with or without a
 * cause; getVendor returns that name.
 */
package solberel.persistence.greylock;

/**
* Exception that occurs during schema operations.
*/
public class DBSchemaException extends DBException {
  private String _vendor;

  public DBSchemaException(String vendor) {
    super();
    _vendor = vendor;
  }

  public DBSchemaException(String vendor,Throwable th) {
    super(th);
    _vendor = vendor;
  }

  public String getVendor() {
    return _vendor;
  }
}
