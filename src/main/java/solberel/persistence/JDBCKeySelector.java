/*
 * Key selector whose select step returns null for any input collection.
 */
package solberel.persistence;

import java.util.Collection;

public class JDBCKeySelector extends KeySelector {
  
  public Collection select(Collection keys) {
    return null;
  }
}
