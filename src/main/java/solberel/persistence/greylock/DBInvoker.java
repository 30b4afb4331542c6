/*
 * Interface for queuing SQL strings with append and running them later on a connection the caller
 * supplies, as ArrayHandler does.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public interface DBInvoker {

    void append(String sql);
    
    Iterator executeQuery(Connection con) throws SQLException;

    void execute(Connection con) throws SQLException;
    
    void clear();

}
