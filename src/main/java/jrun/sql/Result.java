/*
 * Holds one column value with its table name, column name and an int type, plus a mutable updated
 * flag; it is Serializable for transport.
 */
package jrun.sql;

import java.io.Serializable;

public class Result
  implements Serializable
{
  public final String tableName;
  public final String colName;
  public final Object colValue;
  public final int type;
  
  /**
   * The only mutable field; it starts false and changes through setUpdated or direct assignment.
   */
  public boolean updated = false;

  public Result(String tableName, String colName, Object colValue, int type)
  {
    this.tableName = tableName;
    this.colName = colName;
    this.colValue = colValue;
    this.type = type;
  }
  
  public void setUpdated(boolean b)
  {
    updated = b;
  }

  /**
   * Prints, for example, "jrun.sql.Result:  table=T column=C value=5 type=4"; null names or values
   * print as null.
   */
  public String toString()
  {
    String s = new String("jrun.sql.Result:" + "  table=" +tableName +"" +
        " column=" +colName + " value=" + colValue + " type=" +type);
    return s;
  }
}
