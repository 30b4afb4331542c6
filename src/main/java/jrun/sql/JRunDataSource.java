package jrun.sql;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.naming.JndiSecurityHelper;
import jrun.naming.NamingService;
import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;
import jrun.transaction.TXDomainService;

import solberel.kernel.JRun;
import solberel.metrics.Metrics;
import solberel.util.RB;
import solberel.util.Trace;

import tyrex.tm.TyrexTransaction;

/**
* This is the JRun DataSource class implementation.  This class implements 
* <CODE>javax.sql.DataSource</CODE> interfaces.
* 
*/
public class JRunDataSource
  implements DataSource,
             ConnectionPoolDataSource,
             XADataSource,
             Referenceable,
             ObjectFactory {
  private String poolName;
  private String jndiName;
  private transient java.io.PrintWriter logger;
  private int loginTimeout;
  private Metrics metrics;
  private transient TransactionManager tm;

  /**
   * Maps each enlisted XAResource to its global Xid. getConnection() scans the values to find a
   * connection to reuse. Both collections are guarded by locking on this map.
   */
  private transient HashMap resources = new HashMap();
  /**
   * Branch Xids registered by resources. transactionExists() checks these as well as the global
   * Xids in resources.
   */
  private transient HashSet transactions = new HashSet();

  public JRunDataSource(){
    tm = null;
  }

  public JRunDataSource(String poolName, String jndiName, Metrics metrics){
    this();
    this.metrics = metrics;
    this.poolName = poolName;
    this.jndiName = jndiName;
  }


  /**
   * Get the data source associated with the default pool.
   * Throws an SQLException if no such data source exists.
   *
   */
  public static DataSource getDataSource() throws SQLException {
    return JRunDriver.findDataSource(null);
  }

  /**
   * Get the data source associated with the specified poolName.
   * @param dbname Name of the JDBCPool
   *
   */
  public static DataSource getDataSource(String dbname) throws SQLException {
    return JRunDriver.findDataSource(dbname);
  }


  /**
   * Gets the name used for this datasource in the pool.
   * 
   */
  public String getPoolName(){
    return poolName;
  }

  public String getJNDIName(){
    return jndiName;
  }

  /**
   * A resource is mapped only when there is a current global Xid. Without one, only the branch is
   * recorded, so the resource can never be found for reuse.
   */
  public void registerTransaction(XAResource xares, Xid branchXid){
    synchronized(resources){
      //Register every required branch xid
      transactions.add(branchXid);

      Xid globalXid = getCurrentXid();

      //Map each resource to the global xid so that a caller in the same
      //transaction can reuse the connection behind that resource
      
      if (globalXid != null) resources.put(xares, globalXid);
    }
  }

  /**
   * Reads both collections without locking on resources. A null Xid always gives false, so
   * getConnection() then skips the reuse scan.
   */
  public boolean transactionExists(Xid xid){
    boolean transactionExists = false;
    if(null != xid)  {
      if(transactions.contains(xid)){
        transactionExists = true;
      }
      else if (resources.containsValue(xid)) {
        transactionExists = true;
      }
    }
    return transactionExists;
  } 

  /**
   * Both removals happen under the same lock as registration. The flag argument is not used.
   */
  public void deregisterTransaction(XAResource xares, Xid branchXid, int flag){
    synchronized(resources){
      try{
        transactions.remove(branchXid);
        resources.remove(xares);
      }
      catch(Exception e){
        //ignore
      }
    }
  }

  /* Retrieves connection with the default userName and password */
  public Connection
    getConnection()
    throws SQLException {
    return getConnection(null, null);
  }


  /* Retrieves a connection for the specified user name. */
  public Connection
      getConnection(String username, String password)
    throws SQLException{
     
    // First the current global transaction is checked for a connection already enlisted. If one is
    // found, a new handle wraps that same JRunConnection. Otherwise a fresh connection comes from
    // the pool and, when a transaction is active or marked rollback-only, its XAResource is
    // enlisted.
    JRunConnectionHandle jCon = null;
    Xid globalXid = null;
    boolean txExists = false;
    try{
      globalXid = getCurrentXid();
      txExists = transactionExists(globalXid);
      if (txExists) { 
        synchronized(resources){
          Iterator iter = resources.entrySet().iterator();
          //Iterate the resources keySet and return the same connection
          //that is associated with any key whose value is the same xid
          while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue().equals(globalXid)) {
              JRunConnection conInUse = ((ConnectionXAResource)entry.getKey()).getJRunConnection();
              jCon = new JRunConnectionHandle(conInUse);
              break; 
            }
          }
        }
      }
    }catch(Exception e){
      //no transaction so open a connection outside of the transaction
    }

    if(jCon == null){
      //Ask the JDBCManager for a connection
      jCon = 
        (JRunConnectionHandle) JDBCManager.getInstance().requestConnection(poolName, username, password, metrics); 
      boolean enlisting = false;
      try {
        int txStatus = getTransactionManager().getStatus();
        if (txStatus == Status.STATUS_ACTIVE || txStatus == Status.STATUS_MARKED_ROLLBACK)
        {
          enlisting = true;
          ConnectionXAResource xaRes = (ConnectionXAResource) jCon.getXAResource();
          //pass through the DataSource so the Resource can register itself with the DataSource
          xaRes.setJRunDataSource(this);
          enlistXAResource(xaRes);
        }
    }catch(Exception e){
      if (getPool().getLogger().isErrorEnabled()) {
        getPool().getLogger().logError(e.getMessage(), e);
      }
      if (enlisting) {
        try {
          jCon.close();
        } catch (Exception ce) {
          //ignore
        }
        throw new SQLException(e.getMessage(), e);
      }
    }
  }

    return jCon;
  }

  /**
  * Attempts to create a PooledConnection object with the default username
  * and password. 
  * 
  */
  public PooledConnection getPooledConnection()
    throws SQLException {
    // This works because the pool hands out JRunConnectionHandle objects, which implement
    // XAConnection and therefore PooledConnection.
    return (PooledConnection) getConnection();
  }

  /**
  * Attempts to create a PooledConnection object with the specified username
  * and password. The username and password used are not necessarily the
  * same as those used when logging in to the DataSource.
  * 
  */
  public PooledConnection getPooledConnection(String user, String password)
    throws SQLException{
    return (PooledConnection) getConnection(user, password);
  }

  /**
  * Attempts to create a XAConnection object with default username
  * and password
  * 
  */
  public XAConnection getXAConnection()
    throws SQLException{
    return (XAConnection) getConnection();
  } 

  /**
  * Attempts to create a XAConnection object with specified username
  * and password. The username and password used are not necessarily the
  * same as those used when logging in to the DataSource.
  * 
  */
  public XAConnection getXAConnection(String user, String password)
    throws SQLException{
    return (XAConnection) getConnection(user, password);
  }

  /**
  * Set the maximum time in seconds that this data source will wait while 
  * attempting to connect to a database.
  * @param seconds The login time in seconds.  This is ignored.
  * 
  */
  public void setLoginTimeout(int seconds) throws SQLException{
    loginTimeout = seconds;
  }

  /**
  * Get the maximum time in seconds that this data source can wait while 
  * attempting to connect to a database.
  * @return login timeout in seconds.
  * 
  */
  public int getLoginTimeout() throws SQLException{
    return loginTimeout;
  }

  /**
  * Sets the log writer for this data source.
  * 
  */
  public void setLogWriter(PrintWriter out) throws SQLException {
    logger = out;
  } 


  /**
  * Gets the log writer for this data source.
  * 
  */
  public PrintWriter getLogWriter() throws SQLException{
    return logger;
  }

  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException();
  }

  public Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this))
      return this;
    throw new SQLException(iface.getName());
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * Returns null when there is no current transaction. On IllegalStateException it waits 5
   * seconds, tries enlisting once more, and rethrows the original exception only when the retry
   * fails too.
   */
  private XAResource
  enlistXAResource(ConnectionXAResource xaRes)
    throws Exception{
      try{
    getTransactionManager().getTransaction().enlistResource(xaRes);
      }
    catch (NullPointerException ne)
    {
      //getTransaction() returned null: there is no active transaction
      xaRes = null;
    }      
    catch (IllegalStateException ie)
    {
      //sleep 5 secs to see if TM becomes active again
      try
      {
        Thread.currentThread().sleep(5000);
        getTransactionManager().getTransaction().enlistResource(xaRes);
      }
      catch (Exception e) 
      {
        //the retry failed too: rethrow the first exception
        throw ie;
      }
    }
    catch (RollbackException re)
    {
      //transaction needs to be rollbacked
      throw re;
    }
      return xaRes;
  }

  /**
   * The manager is looked up lazily and cached. Inside a server it comes from the pool's
   * transaction domain, or from DefaultDomain when none is set. Outside a server it comes from
   * JNDI under "TransactionManager", prefixed with the domain when one is set. It is never reset.
   */
  TransactionManager getTransactionManager()
    throws Exception{
    if(tm == null){
      //See if we have a tx domain associated with this pool
      JDBCPool jpool = (JDBCPool)  JDBCManager.getInstance().getPool(poolName);
      String txdomain = jpool.getTransactionDomain();
      if(JRun.getServerName() != null){
        TXDomainService _txDomain = null;
        if(txdomain != null){
          _txDomain = (TXDomainService) NamingService.lookupInServerContext("JRunTransactionService-Domain/" + txdomain);
          tm = _txDomain.getTransactionManager();
        }else{
          _txDomain = (TXDomainService) NamingService.lookupInServerContext("JRunTransactionService-Domain/DefaultDomain");
          tm = _txDomain.getTransactionManager();
        }
      }else{
        //We aren't inside a Server so try to get the tm from JNDI
        Context ctx = null;
        try {
          // The initial context is built in a privileged block so that callers without naming
          // permissions still reach JNDI.
          ctx = (Context) AccessController.doPrivileged(new
            PrivilegedExceptionAction() {
              public Object run() throws Exception {
                return JndiSecurityHelper.getInitialContext(null);
              }
            });
        }
        catch (PrivilegedActionException ex) {
          throw (NamingException) ex.getException();
        }
        if(txdomain == null){
          tm = (TransactionManager) ctx.lookup("TransactionManager");
        }else{
          tm = (TransactionManager) ctx.lookup(txdomain + "/" + "TransactionManager");
        }
      }
    }
    return tm;
  }

  /**
   * Assumes the transaction manager returns TyrexTransaction objects. Any failure, including a
   * ClassCastException, yields null, which means "no transaction".
   */
  private Xid getCurrentXid(){
    Xid xid = null;
    try{
      TyrexTransaction tx = (TyrexTransaction) getTransactionManager().getTransaction();
      if(tx != null){
        xid = tx.getXid();
      }
    }catch(Exception e){
      //ignore ill xids
    }
    return xid;
  }

  /**
   * Two sources are equal when they resolve to the same pool object. A wrong type or a missing
   * pool gives false. hashCode is not overridden to match.
   */
  public boolean equals(Object o)
  {
    try
    {
      JRunDataSource ds = (JRunDataSource)o;
      if (!ds.getPool().equals(this.getPool()))
        return false;
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public String toString() {
    return "JRunDataSource: [JNDI Name: " + jndiName + ", PoolName: " +
      poolName + "]";
  }

  private JDBCPool getPool(){
    return (JDBCPool) JDBCManager.getInstance().getPool(getPoolName());
  }

  /**
   * Only the pool name is stored. getObjectInstance() uses it to find the live pool's DataSource.
   */
  public Reference getReference()
  {
    Reference ref = new Reference("jrun.sql.JRunDataSource", "jrun.sql.JRunDataSource", null);
    ref.add(new StringRefAddr("poolname", this.poolName));
    return ref;
  }


   /**
    * Uses the local pool's DataSource when one exists. Otherwise it returns a dynamic DataSource
    * proxy that forwards to RemoteSQLProxy. Any other failure is printed and null is returned.
    */
   public Object getObjectInstance(Object obj, javax.naming.Name name, javax.naming.Context nameCtx, Hashtable env) throws Exception
   {
     Object result = null; 
     try {

       Reference ref = (Reference)obj; 
       String poolNM = (String)ref.get("poolname").getContent();
       try {
         JDBCPool jpool = (JDBCPool)JDBCManager.getInstance().getPool(poolNM); 
         result = jpool.getDataSource();
       }catch(Exception e){
         if(Trace.jdbc) Trace.trace(RB.getString(JRunDataSource.class, "JRunDataSource.usingRemoteDataSource"));
       }         

       if(result == null){
         //We have to be running inside a remote process.
         InvocationHandler datasourceProxy = new RemoteSQLProxy(poolNM, nameCtx);
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         Class[] interfaces = {DataSource.class};
         result = Proxy.newProxyInstance(loader, interfaces, datasourceProxy);
       }
     }catch(Exception e){
       e.printStackTrace();      	
     }
     return result;
   }

}
