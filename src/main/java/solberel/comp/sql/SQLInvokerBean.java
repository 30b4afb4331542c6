/*
 * Session bean that keeps JDBC objects on the server and lets a remote client drive them by
 * reflection. The client starts at invokeDataSource. Any JDBC object a call returns is stored in a
 * per-type map and replaced by a RemoteSQLIdentifier. Later calls send that identifier back, so
 * the matching invoke method can look the object up and call the named method on it. Streams and
 * readers are instead read completely and returned as byte or char arrays. SQLExceptions thrown by
 * the driver reach the client unchanged, while other failures arrive as RemoteException.
 */
package solberel.comp.sql;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.sql.DataSource;

import jrun.sql.JRunConnectionHandle;
import jrun.sql.JRunDataSource;
import jrun.sql.RemoteReaderResult;
import jrun.sql.RemoteSQLIdentifier;
import jrun.sql.RemoteSQLInvocation;
import jrun.sql.RemoteStreamResult;
import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;

import solberel.kernel.JRun;
import solberel.rmi.Invocation;
import solberel.util.MethodUtils;

public class SQLInvokerBean implements SessionBean {
  private String poolName;
  private transient DataSource datasource;
  /**
   * Server-side JDBC objects keyed by the identifier string that mapResult hands out. They are
   * transient, so ejbActivate creates them when null, and every invoke method needs them in place
   * first.
   */
  private transient Map connections,
                        databaseMetaDataMap,
                        statements,
                        resultSets,
                        resultSetMetaDataMap,
                        blobs,
                        clobs;
  SessionContext ctx;

  public String getPoolName() throws RemoteException { return poolName; }

  /**
   * Looks the metadata object up by the identifier's data and resolves the named method on its
   * runtime class, using the parameter types from the invocation's signature. It then invokes the
   * method and maps the result. An identifier that is not in the map leaves the object null, so
   * getClass throws and the client receives a RemoteException.
   */
  public Object invokeDatabaseMetaData(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      DatabaseMetaData databaseMetaData = (DatabaseMetaData)databaseMetaDataMap.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      Method meth = databaseMetaData.getClass().getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(databaseMetaData, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  public Object invokeDataSource(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    try {
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      // The method is resolved on JRunDataSource rather than on the object's runtime class, so
      // only methods that class declares or inherits can be called; the target is the lazily
      // loaded pool data source.
      Method meth = JRunDataSource.class.getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(getDataSource(), args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }



  public Object invokeConnection(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    Connection con = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      con = (Connection)connections.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      // Resolved on JRunConnectionHandle, so the stored connection must be an instance of that
      // class for invoke to succeed. A missing identifier gives a null target, and invoking an
      // instance method on null fails and is wrapped as RemoteException.
      Method meth = JRunConnectionHandle.class.getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(con, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  public Object invokeStatement(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    Statement s = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      s = (Statement)statements.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      // Resolving on the statement's runtime class lets methods of prepared and callable
      // statements, such as parameter setters, be found as well.
      Method meth = s.getClass().getMethod(invocation.getMethodName(), argTypes);

      result =  meth.invoke(s, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  public Object invokeResultSet(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    ResultSet res = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      res = (ResultSet)resultSets.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      Method meth = res.getClass().getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(res, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  public Object invokeResultSetMetaData(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      ResultSetMetaData resultSetMetaData = (ResultSetMetaData)resultSetMetaDataMap.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      Method meth = resultSetMetaData.getClass().getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(resultSetMetaData, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  public Object invokeBlob(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      Blob blob = (Blob)blobs.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      Method meth = blob.getClass().getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(blob, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  public Object invokeClob(RemoteSQLInvocation invocation) throws RemoteException, SQLException {
    Object result = null;
    try {
      RemoteSQLIdentifier id = invocation.getID();
      Clob clob = (Clob)clobs.get(id.getData());
      Object[] args = invocation.getArgs();
      Class[] argTypes = getArgTypes(args, invocation);
      Method meth = clob.getClass().getMethod(invocation.getMethodName(), argTypes);
      result =  meth.invoke(clob, args);
      result = mapResult(result);
    } catch (Exception e) {
      handleException(e);
    }
    return result;
  }

  /**
   * Looks the pool up through JDBCManager on first use and caches its data source; with no pool
   * name it returns null.
   */
  private DataSource getDataSource() {
    if (datasource == null) {
      if (poolName != null) {
        JDBCPool jpool = (JDBCPool)JDBCManager.getInstance().getPool(poolName);
        datasource = jpool.getDataSource();
      }
    }
    return datasource;
  }

  /**
   * Replaces JDBC objects with identifiers of the form prefix-count, where the prefix names the
   * object type and count is the target map's size before insertion. For example, the first
   * connection becomes "0-0" and the next "0-1". Results of other types, such as strings, numbers
   * and booleans, are returned unchanged.
   */
  private Object mapResult(Object result) throws Exception {
    if (result instanceof Connection) {
      RemoteSQLIdentifier conID = new RemoteSQLIdentifier("0-" +
        connections.size());
      connections.put(conID.getData(), result);
      result = conID;
    } else if (result instanceof DatabaseMetaData) {
      RemoteSQLIdentifier databaseMetaDataID = new RemoteSQLIdentifier("2-" +
        databaseMetaDataMap.size());
      databaseMetaDataMap.put(databaseMetaDataID.getData(), result);
      result = databaseMetaDataID;
    } else if (result instanceof Statement) {
      RemoteSQLIdentifier statementID = null;
      // CallableStatement is tested before PreparedStatement because it extends it. All three
      // statement kinds share one map and one counter, so after two statements a PreparedStatement
      // gets "3-2".
      if (result instanceof CallableStatement) {
        statementID = new RemoteSQLIdentifier("1-" +
          statements.size());
      } else if (result instanceof PreparedStatement) {
        statementID = new RemoteSQLIdentifier("3-" +
          statements.size());
      } else {
        statementID = new RemoteSQLIdentifier("4-" +
          statements.size());
      }
      statements.put(statementID.getData(), result);
      result = statementID;
    } else if (result instanceof ResultSet) {
      RemoteSQLIdentifier resultSetID = new RemoteSQLIdentifier("5-" +
        resultSets.size());
      resultSets.put(resultSetID.getData(), result);
      result = resultSetID;
    } else if (result instanceof ResultSetMetaData) {
      RemoteSQLIdentifier resultSetMetaDataID = new RemoteSQLIdentifier("6-" +
        resultSetMetaDataMap.size());
      resultSetMetaDataMap.put(resultSetMetaDataID.getData(), result);
      result = resultSetMetaDataID;
    } else if (result instanceof java.io.InputStream) {
      // The stream is drained into memory in 1024-byte chunks, so its whole content goes back to
      // the client in one RemoteStreamResult; the loop stops at the first read that returns zero
      // or less.
      InputStream stream = (InputStream)result;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] bytes = new byte[1024];
      int i = 0;
      while ((i = stream.read(bytes)) > 0) {
        bos.write(bytes, 0, i);
      }
      result = new RemoteStreamResult(bos.toByteArray());
    } else if (result instanceof Blob) {
      RemoteSQLIdentifier blobId = new RemoteSQLIdentifier("7-" +
        blobs.size());
      blobs.put(blobId.getData(), result);
      result = blobId;
    } else if (result instanceof java.io.Reader) {
      // Readers are drained the same way, in 1024-char chunks, into a RemoteReaderResult.
      Reader reader = (Reader)result;
      CharArrayWriter caw = new CharArrayWriter();
      char[] chars = new char[1024];
      int i = 0;
      while ((i = reader.read(chars)) > 0) {
        caw.write(chars, 0, i);
      }
      result = new RemoteReaderResult(caw.toCharArray());
    } else if (result instanceof Clob) {
      RemoteSQLIdentifier clobId = new RemoteSQLIdentifier("8-" +
        clobs.size());
      clobs.put(clobId.getData(), result);
      result = clobId;
    }

    return result;
  }

  /**
   * Unwraps a failure from a reflective call so that an SQLException from the driver is rethrown
   * as is. Every other exception, including lookup and argument failures, is wrapped in a
   * RemoteException carrying its message.
   */
  private void handleException(Exception e) throws SQLException, RemoteException {
    if (e instanceof InvocationTargetException) {
      Throwable t = ((InvocationTargetException)e).getTargetException();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
    }
    throw new RemoteException(e.getMessage(), e);
  }

  /**
   * Converts the resolved parameter types to their class names.
   */
  private String[] getArgTypesString(Object[] args, Invocation invocation) throws ClassNotFoundException {
    Class[] argTypes = getArgTypes(args, invocation);
    String[] argTypesString = new String[argTypes.length];
    for (int i = 0; i < argTypes.length; i++) {
      argTypesString[i] = argTypes[i].getName();
    }

    return argTypesString;
  }

  /**
   * A null argument array means a no-argument method. Otherwise the types come from parsing the
   * invocation's signature, so signature and arguments must agree in count and order for getMethod
   * and invoke to succeed.
   */
  private Class[] getArgTypes(Object[] args, Invocation invocation) throws ClassNotFoundException {
    Class[] argTypes;
    if (args == null) {
      argTypes = new Class[0];
    } else {
      argTypes = MethodUtils.getClassesFromSignature(invocation.getSignature());
    }

    return argTypes;
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.ctx = ctx;
  }

  /**
   * Stores the pool name, creates the object maps through ejbActivate and resolves the data
   * source; any failure is rethrown as SQLInvokerException carrying only the message.
   */
  public void ejbCreate(String poolName) throws CreateException, SQLInvokerException {
    this.poolName = poolName;
    try {
      ejbActivate();
      getDataSource(); // Causes exception here if pool is bogus, forcing creation to fail
    } catch (Exception e) {
      throw new SQLInvokerException(e.getMessage());
    }
  }

  /**
   * Closes result sets, then statements, then connections, so dependent objects are closed before
   * the objects they came from. A close failure is logged as a warning for result sets and
   * statements and ignored for connections, and the loop moves on either way.
   */
  public void ejbRemove() {
    Iterator resultSetIterator = resultSets.values().iterator();
    while (resultSetIterator.hasNext()) {
      ResultSet resultSet = (ResultSet)resultSetIterator.next();
      try {
        resultSet.close();
      } catch (Exception exception) {
        JRun.getLogger().logWarning(exception);
      }
    }
    Iterator statementIterator = statements.values().iterator();
    while (statementIterator.hasNext()) {
      Statement statement = (Statement)statementIterator.next();
      try {
        statement.close();
      } catch (Exception exception) {
        JRun.getLogger().logWarning(exception);
      }
    }
    Iterator connectionIterator = connections.values().iterator();
    while (connectionIterator.hasNext()) {
      Connection connection = (Connection)connectionIterator.next();
      try {
        connection.close();
      } catch (Exception exception) {}
    }
  }

  /**
   * Creates only the maps that are null, so objects already held survive repeated calls; ejbCreate
   * relies on this to set up the maps before first use.
   */
  public void ejbActivate() {
    if (connections == null) {
      connections = new HashMap();
    }
    if (databaseMetaDataMap == null) {
      databaseMetaDataMap = new HashMap();
    }
    if (statements == null) {
      statements = new HashMap();
    }
    if (resultSets == null) {
      resultSets = new HashMap();
    }
    if (resultSetMetaDataMap == null) {
      resultSetMetaDataMap = new HashMap();
    }
    if (blobs == null) {
      blobs = new HashMap();
    }
    if (clobs == null) {
      clobs = new HashMap();
    }
  }

  /**
   * Does nothing; if the transient maps come back null after activation, ejbActivate recreates
   * them empty.
   */
  public void ejbPassivate() {
  }
}
