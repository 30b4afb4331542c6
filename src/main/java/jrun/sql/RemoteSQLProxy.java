/*
 * Forwards JDBC calls made on local dynamic proxies to a remote SQLInvoker found through JNDI, and
 * turns what comes back into new proxies. A call on any proxy first reaches RemoteProxyDelegate.
 * The delegate answers hashCode and some equals calls itself and hands every other call to invoke.
 * invoke picks the remote method by which JDBC interface the proxy implements and attaches the
 * identifier the proxy maps to. It then passes the remote result through mapResult, which wraps
 * returned identifiers in fresh proxies registered in the shared map and unwraps stream results
 * into byte streams. Each returned JDBC object therefore leads back into the same loop.
 */
package jrun.sql;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;
import javax.sql.XAConnection;

import solberel.comp.sql.SQLInvoker;
import solberel.comp.sql.SQLInvokerHome;

/** The RemoteSQLProxy serves two purposes:
 * - it acts as an interface to the local classloader
 * - it acts as an invocation intermediary, translating calls
 * to remote ids into the remote EJB calls for remote invocation
 */
public class RemoteSQLProxy implements InvocationHandler
  {
    /**
     * Maps each proxy handed to a caller to the remote identifier it stands for. Entries are added
     * in mapResult and the create methods; the proxies are held weakly, so an entry goes once its
     * caller no longer holds the proxy. The map is synchronized, so concurrent calls through
     * proxies of one handler share it safely.
     */
    private Map proxies;
    /**
     * Pool name; it goes into every RemoteSQLInvocation and into the invoker home's create call.
     */
    private String poolNM;
    /**
     * Naming context used only by getRemoteInvoker to find the invoker home.
     */
    protected Context namingContext;
    /**
     * Null until the first getRemoteInvoker call, then reused for every later call on this handler
     * and its proxies.
     */
    protected SQLInvoker invoker;
    /**
     * JNDI name under which the invoker home is looked up.
     */
    public static final String SQL_EJB_NAME = "JRunSQLInvoker";

    /**
     * Does no remote work; the invoker is looked up only on the first proxied call.
     */
    public RemoteSQLProxy(String objName, Context nameCtx)
      {        
        this.poolNM = objName;
        this.namingContext = nameCtx;
        proxies = Collections.synchronizedMap(new WeakHashMap());
      }

    /**
     * Routes a call by the proxy's interface. The checks run in order, so a proxy implementing
     * several listed interfaces goes to the first match. CallableStatement and PreparedStatement
     * proxies all pass the Statement check. A proxy that matches none returns null after only the
     * invoker lookup.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception 
      {
        Object result = null;
		// Called before the invocation is built so that a naming or create failure becomes this
		// call's exception. The return value is ignored because each branch fetches the cached
		// invoker again.
		getRemoteInvoker();
        // map into a remote invocation
        RemoteSQLInvocation invocation =  new RemoteSQLInvocation(poolNM, method, args);
        
        if (proxy instanceof DatabaseMetaData)
          result = invokeDatabaseMetaData(proxy, invocation);
        else if (proxy instanceof DataSource)
          result = invokeDataSource(invocation);
        else if (proxy instanceof Connection)
          result = invokeConnection(proxy, invocation);
        else if (proxy instanceof Statement)
          result = invokeStatement(proxy, invocation);
        else if (proxy instanceof ResultSet)
          result = invokeResultSet(proxy, invocation);
        else if (proxy instanceof ResultSetMetaData)
          result = invokeResultSetMetaData(proxy, invocation);
        else if (proxy instanceof Blob)
          result = invokeBlob(proxy, invocation);
        else if (proxy instanceof Clob)
          result = invokeClob(proxy, invocation);
        
        return result;
      }

    private Object invokeDatabaseMetaData(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        Object result = null;
        // The proxy itself is the map key. A proxy absent from the map gives a null identifier,
        // which is set on the invocation unchanged.
        RemoteSQLIdentifier databaseMetaDataID = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(databaseMetaDataID);
        result = getRemoteInvoker().invokeDatabaseMetaData(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    /**
     * Unlike the other routes, this one sets no identifier, so the invocation carries only the
     * pool name, method and arguments.
     */
    private Object invokeDataSource(RemoteSQLInvocation invocation) throws Exception
      {
        Object result = null;
        result = getRemoteInvoker().invokeDataSource(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    private Object invokeConnection(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        Object result = null;
        RemoteSQLIdentifier connectionID = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(connectionID);
        result = getRemoteInvoker().invokeConnection(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    private Object invokeStatement(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        RemoteSQLIdentifier statementID = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(statementID);
        Object result = getRemoteInvoker().invokeStatement(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    private Object invokeResultSet(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        RemoteSQLIdentifier resultsetID = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(resultsetID);
        Object result = getRemoteInvoker().invokeResultSet(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    private Object invokeResultSetMetaData(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        RemoteSQLIdentifier resultSetMetaDataID = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(resultSetMetaDataID);
        Object result = getRemoteInvoker().invokeResultSetMetaData(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    private Object invokeBlob(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        RemoteSQLIdentifier blobId = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(blobId);
        Object result = getRemoteInvoker().invokeBlob(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }
    private Object invokeClob(Object proxy, RemoteSQLInvocation invocation) throws Exception
      {
        RemoteSQLIdentifier clobId = (RemoteSQLIdentifier)proxies.get(proxy);
        invocation.setID(clobId);
        Object result = getRemoteInvoker().invokeClob(invocation);
        // map back to proxy
        result = mapResult(result);
        return result;
      }

    /**
     * Identifiers become new proxies of the matching interface, tested in the order below, so an
     * identifier that answers true to several is typed by the first. A RemoteStreamResult is
     * exposed as a ByteArrayInputStream; for example, a 10-byte buffer gives a stream whose
     * available() is 10. Any other value, including null, passes through unchanged.
     */
    private Object mapResult(Object result)
      {
        if (result instanceof RemoteSQLIdentifier)
          {
            RemoteSQLIdentifier id = (RemoteSQLIdentifier)result;
            if (id.isConnection())
              result = createConnectionProxy(id);
            else if (id.isDatabaseMetaData())
              result = createDatabaseMetaDataProxy(id);
            else if (id.isStatement())
              result = createStatementProxy(id);
            else if (id.isResultSet())
              result = createResultSetProxy(id);
            else if (id.isResultSetMetaData())
              result = createResultSetMetaDataProxy(id);
            else if (id.isBlob())
              result = createBlobProxy(id);
            else if (id.isClob())
              result = createClobProxy(id);
            // register id to instance mapping
            proxies.put(result, id);
          }
        else if (result instanceof RemoteStreamResult)
          // RemoteStreamResults expand into ByteArrayInputStreams
          result = new java.io.ByteArrayInputStream(
                ((RemoteStreamResult)result).getBuf());
        
        return result;
      }

    /**
     * Exposes Connection and XAConnection on one proxy, so invoke's Connection branch receives the
     * methods of both. The thread's context class loader is used, so the interfaces resolve in the
     * caller's loader.
     */
    private Object createConnectionProxy(RemoteSQLIdentifier id)
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // returns the RemoteSQL proxy that intercepts the calls for the Connection
        Class[] interfaces = { Connection.class, XAConnection.class } ;
        Object result = Proxy.newProxyInstance(loader, interfaces, 
          new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        return result;
      }
    private Object createDatabaseMetaDataProxy(RemoteSQLIdentifier id) 
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // returns the RemoteSQL proxy that intercepts the calls for the DatabaseMetaData
        Class[] interfaces = { DatabaseMetaData.class } ;
        Object result = Proxy.newProxyInstance(loader, interfaces, 
          new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        return result;
      }
    /**
     * Picks a single interface by identifier kind, testing callable before prepared.
     * CallableStatement extends PreparedStatement, so a callable proxy also works wherever a
     * PreparedStatement is expected.
     */
    private Object createStatementProxy(RemoteSQLIdentifier id)
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class[] interfaces;
        Object result;
        
        if (id.isCallable())
          {
            interfaces = new Class[] { 
              CallableStatement.class 
            };
          }
        else if (id.isPrepared())
          {
            interfaces = new Class[] { 
              PreparedStatement.class 
            };
          }
        else
          {
            interfaces = new Class[] { 
              Statement.class 
            };
          }
        
        result = Proxy.newProxyInstance(loader, interfaces, new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        
        return result;
      }
    
    private Object createResultSetProxy(RemoteSQLIdentifier id)
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // returns the RemoteSQL proxy that intercepts the calls for the ResultSet
        Class[] interfaces = { ResultSet.class } ;
        Object result = Proxy.newProxyInstance(loader, interfaces, 
          new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        return result;
      }
    
    private Object createResultSetMetaDataProxy(RemoteSQLIdentifier id)
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // returns the RemoteSQL proxy that intercepts the calls for the ResultSetMetaData
        Class[] interfaces = { ResultSetMetaData.class } ;
        Object result = Proxy.newProxyInstance(loader, interfaces, 
          new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        return result;
      }
      
    private Object createBlobProxy(RemoteSQLIdentifier id)
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class[] interfaces = { Blob.class } ;
        Object result = Proxy.newProxyInstance(loader, interfaces,
          new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        return result;
      }
      
    private Object createClobProxy(RemoteSQLIdentifier id)
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class[] interfaces = { Clob.class } ;
        Object result = Proxy.newProxyInstance(loader, interfaces,
          new RemoteProxyDelegate(id, this));
        proxies.put(result, id);
        return result;
      }
    
    /**
     * Looks up the home, narrows it as RMI-IIOP requires, and creates one invoker bound to this
     * pool name. Later calls return the same invoker without a lookup.
     */
    private SQLInvoker getRemoteInvoker() throws Exception
      {
    	if(invoker == null) {
          Object result = namingContext.lookup(SQL_EJB_NAME);
          SQLInvokerHome invokerHome = (SQLInvokerHome)PortableRemoteObject.narrow(result, SQLInvokerHome.class); 
          invoker = invokerHome.create(poolNM);
    	}      
    	return invoker;
      }
    
    
    
    /**
     * This class serves as a common invocation handler for all
     * proxy instances created by the RemoteSQLProxy
     */
    class RemoteProxyDelegate implements InvocationHandler
      {
        /**
         * Used only for the local hashCode and equals answers; remote calls get their identifier
         * from the parent's map.
         */
        RemoteSQLIdentifier identifier;
        /**
         * Handler that receives every call this delegate does not answer itself.
         */
        RemoteSQLProxy parent;
        RemoteProxyDelegate(RemoteSQLIdentifier id, RemoteSQLProxy parent)
          {
            identifier = id;
            this.parent = parent;
          }
        
        /**
         * hashCode returns the identifier's hash, so proxies for equal identifiers hash alike.
         * equals is answered here only when the argument is a proxy whose handler is a
         * RemoteProxyDelegate, by comparing identifiers. All other calls go to the parent as
         * remote invocations, including equals against a non-proxy or a foreign proxy.
         */
        public Object invoke(Object proxy, Method method, Object [] args) throws Exception 
          {
            // handle some equality and identity issues on the client side
            Object result = null;
            if(method.getName().equals("hashCode"))
              {
                result = new java.lang.Integer(identifier.hashCode());
              }
            else if(method.getName().equals("equals") && args[0] instanceof java.lang.reflect.Proxy)
              {
                InvocationHandler h = Proxy.getInvocationHandler(args[0]);
                if(h instanceof RemoteProxyDelegate)
                  {
                    RemoteProxyDelegate dg = (RemoteProxyDelegate)h;
                    if(dg.identifier.equals(identifier))
                      result = new java.lang.Boolean(true);
                    else
                      result = new java.lang.Boolean(false);
                  }
              }
            
            // Null here means no local answer was found. A null coming back from the parent is
            // returned as is.
            if(result == null)
              // invoke on parent
              result = parent.invoke(proxy, method, args);  
            return result;
          }
      }
  }
