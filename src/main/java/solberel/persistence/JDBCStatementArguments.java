/*
 * Carries the inputs for one statement execution; JDBCStoreManager.executeStatements fills a new
 * instance for each statement, with that statement's own connection.
 */
package solberel.persistence;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

public final class JDBCStatementArguments
{
    public String methodName = null;
    public Object object = null;
    public Method method = null;
    public Object[] params = null;
    public Collection keys = null;
    public KeyFactory keyFactory = null;
    public Class returnType = null;
	public Connection connection = null;
	
	public Map exclude = null;
}
