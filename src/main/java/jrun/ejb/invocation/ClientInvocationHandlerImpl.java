/*
 * Invocation handler behind EJB client proxies. Each call first goes to invokeInHandler, which
 * answers setProviderURL, setSecurityID, equals, hashCode and toString without reaching a
 * container. Any other call (a null result) becomes an EJBInvocation carrying the current
 * transaction Xid. That invocation runs either in-process through the LocalInvocationProxyImpl
 * singleton or remotely through the inherited invoke, with one retry after refreshing the server
 * list on ConnectException. The bean id is held both live and marshalled. Only the marshalled
 * form, the locality flag, the security id and the transaction domain are externalized, and getID
 * rebuilds the live id lazily after deserialization.
 */
package jrun.ejb.invocation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityCollection;
import jrun.naming.JRunNamingContext;
import jrun.naming.NamingService;
import jrun.naming.SecureBinding;
import jrun.transaction.JRunUserTransactionMBean;
import jrun.transaction.TXDomainService;

import solberel.kernel.JRun;
import solberel.rmi.InvocationAlgorithm;
import solberel.rmi.RemoteInvocationHandler;
import tyrex.tm.TyrexTransaction;
import solberel.util.ExceptionWrapper;
import solberel.util.Trace;

public class ClientInvocationHandlerImpl
	extends RemoteInvocationHandler 
	implements ClientInvocationHandler, Externalizable {
	
		
  	/**
  	 * Non-null marker returned for setProviderURL and setSecurityID, so invoke treats those calls
  	 * as handled; a null from invokeInHandler is what sends a call to the container.
  	 */
  	private static final String ONE = "1";

  	/**
  	 * Resolved once at class load so invokeInHandler can match incoming Methods; if resolution
  	 * fails the field stays null, Method.equals(null) is false, and that call falls through to the
  	 * container path.
  	 */
  	private static Method equals;
  	private static Method hashCode;
  	private static Method toString;
  	
  	static {
	    try {
		    equals = Object.class.getMethod(
			    "equals", new Class[]{Object.class});
		    hashCode = Object.class.getMethod(
			    "hashCode", null);
		    toString = Object.class.getMethod(
			    "toString", null);
	  	}  
	  	catch (Exception x) {
	  		x.printStackTrace();
	  	}
  	}
  
	/**
	 * Selects the in-process path in invoke and is externalized, so a deserialized proxy keeps its
	 * locality.
	 */
	private boolean isLocal;
	/**
	 * Form of the id produced by marshall in setID; it is sent on remote calls, serves as the
	 * entrant key there, and is the only id state that is externalized.
	 */
	private Object marshalledId;
	/**
	 * Chooses which transaction service and UserTransaction names getCurrentTransaction looks up;
	 * null means the default domain and the plain comp/UserTransaction name.
	 */
	private String txDomain;

	/**
	 * Transient, so it is null after readExternal until getID unmarshals marshalledId.
	 */
	private transient Object id;
	/**
	 * Cached by getJRunNamingContext; transient, so a deserialized handler looks the context up
	 * again on first need.
	 */
	private transient JRunNamingContext jrunCtx;
	private transient Set iorDescriptors;
	/**
	 * Cached after the first server-side lookup in getCurrentTransaction, so the domain lookup
	 * runs at most once per successful resolution.
	 */
	private transient TransactionManager transactionManager = null;
		
	/** No-arg constructor required by Externalizable. */
	public ClientInvocationHandlerImpl() {
		super();
	    // invoke casts whatever getInvocation builds to EJBInvocation, so the invocation class is
	    // set to that type here.
	    invocationClass = "jrun.ejb.EJBInvocation";	
	}

	public ClientInvocationHandlerImpl(ClientInvokableContainer container) {
		this();
		// The container name becomes the subsystem: it is the key LocalInvocationProxyImpl uses to
		// find the container, the entrant key in invoke, and part of equals and toString.
		setSubsystem(container.getName());
	    // Non-IIOP containers use RMI marshalling, which makes marshall and unmarshall wrap ids in
	    // InvocationMarshalledObject; IIOP ids are kept as is.
	    rmiMarshalling = !container.isIIOP();
	}
	
	public ClientInvocationHandlerImpl(
		ClientInvokableContainer container, Object id, Object securityID) {
	    // Must run before setID, because setID marshals the id using the rmiMarshalling flag set
	    // by the single-argument constructor.
	    this(container);
	    setID(id);
	    this.securityID = securityID;
	}

	public Object getID() throws Exception {
	    // Lazy rebuild: the first call after deserialization unmarshals and caches the id; with no
	    // marshalled id either, null is returned.
	    if (id == null && marshalledId != null) {
	 		id = unmarshall(marshalledId);
	 	}
	 	return id;
	}
	
	/**
	 * A null id leaves marshalledId unchanged, and a marshalling failure is swallowed, also
	 * leaving the previous marshalledId in place.
	 */
	public void setID(Object id) {
	    this.id = id;
	    if (id != null)
		{
	 		try {
	  			setMarshalledId(marshall(id));
	 		}
	 		catch (Exception ignore) {
	 		}
	 	}
	}
	
	public void setMarshalledId(Object id) {
	    marshalledId = id;
	}
	
	public boolean isLocal() {
		return isLocal;
	}
	
	public void setLocal(boolean b) {
		isLocal = b;
	}
  
    public void setTxDomain(String txDomain) {
        this.txDomain = txDomain;
    }

    public String getTxDomain() {
        return txDomain;
    }
  
	public Object invoke(Object proxy, Method method, Object args[])
    	throws Throwable {
	    
	    Object result = null;
	    // Non-null means the call was answered locally and skips the container dispatch below.
	    result = invokeInHandler(proxy, method, args);
	    
	    if (result == null) {
		    if (Trace.ejb) {
			    Trace.trace("ClientInvocationHandlerImpl.invoke: ejb method = " + method.getName());
		    }
	        
		    EJBInvocation ejbInvocation = 
		    	(EJBInvocation) getInvocation(proxy, method, args);
		    // Cleared first; only the local path sets the live id again, while the remote path
		    // sends the marshalled id instead.
		    ejbInvocation.setID(null);
		    ejbInvocation.setLocal(isLocal);
		    ejbInvocation.setSubsystem(getSubsystem());
	        
		    EJBInvocation invocation = ejbInvocation;
		    // Attached before dispatch; null when no active or rollback-marked transaction is
		    // found.
		    invocation.setXid(getCurrentTransaction());
	        
		    try {
		        
		        // check whether invocation happen local or remote
		        if (isLocal) {
		            
		            // The entrant pushed here is popped in the finally block with the same
		            // subsystem and id, so it is removed even when the call throws.
		            if (getID() != null) {
		                ejbInvocation.setID(getID());
		                ejbInvocation.pushEntrant(
		                    getSubsystem(), 
		                    getID());
		            }
		                 
		            // The local proxy looks the container up by subsystem name and returns the
		            // invocation with its method result set.
		            ejbInvocation =
		                LocalInvocationProxyImpl.getInstance()
		                    .invoke(
		                        ejbInvocation, 
		                        getSubsystem());
		                        
		            result = ejbInvocation.getMethodResult();
 				}
 				else {
	            
 					// Remote path: the marshalled id, not the live one, travels with the
 					// invocation.
 					if (marshalledId != null) {
 						ejbInvocation.setMarshalledId(marshalledId);
 						ejbInvocation.pushEntrant(
 							getSubsystem(), 
 							marshalledId);
 					}
	            
 					try {
 						// On ConnectException, refresh the server list from naming, clear the
 						// known-services list and retry the call once on this invocation, whose
 						// entrant is still popped by the finally below.
 						result = super.invoke(ejbInvocation);
 					}
 					catch (ConnectException ioe)
 					{
 						// remote invoke failed, so let's retry
 						ArrayList newStubs = null;
 						try
 						{
 							JRunNamingContext jrunCtx = getJRunNamingContext();
 							// Any failure while refreshing is swallowed, leaving newStubs null, so
 							// the original ConnectException is rethrown below.
 							if (ejbInvocation.getClusterAlgorithm() instanceof InvocationAlgorithm)
 								newStubs = jrunCtx.rawNamingOperation(0, true);
 							else
 								newStubs = jrunCtx.rawNamingOperation(0, false);
 						}
 						catch (Exception retryFailed) {}
 						
 						// we could not get the new naming stubs, so throw exception
 						if (newStubs == null)
 							throw ioe;
 						
 						// set new stubs, clear invoked-list and retry
 						setAvailableServers(newStubs);
 						ejbInvocation.setKnownServices(null);
 						// This second attempt has no handler of its own, so a failure here
 						// propagates instead of triggering another retry.
 						result = super.invoke(ejbInvocation);
 					}
 				}
 			}
	 		catch (Exception x) {
	 			// Wrapped exceptions are unwrapped so the caller sees the root cause; other
	 			// exceptions are rethrown unchanged, and Errors pass straight through since only
	 			// Exception is caught.
	 			if (x instanceof ExceptionWrapper) {
					Throwable rootCause =
						((ExceptionWrapper)x).getRootCause();
			    	throw rootCause;
			    }
	 			else {
					throw x;
		    	}   
	    	}
	 		finally {
	 			// Uses the same key as the push above: the live id on the local path, otherwise
	 			// the marshalled id.
	 			if (isLocal && getID() != null) {
	 				ejbInvocation.popEntrant(
	 					getSubsystem(), 
	 					getID());
	 			}
	 			else if (marshalledId != null)	{
	 				ejbInvocation.popEntrant(
	 					getSubsystem(), 
	 					marshalledId);
	 			}	
	    	}
	    }

	    // We are getting HomeHandle, Handle, PrimaryKey of the bean or 
	    // EJBHome of version handle (version local stub).
	    // Use setProviderURL so as to find correct partition on fail over
	    if (result != null) {
	 		// Results of locally answered calls also reach here, but Strings, Booleans and
	 		// Integers are neither SecureBinding nor Collection, so they are left unchanged.
	 		storeProviderURL(result);
	    }
	    return result;
    }
  
	public Set getIorDescriptors() {
		return iorDescriptors;
  	}

    public void setIorDescriptors(Set iorDescriptors) {
	    this.iorDescriptors = iorDescriptors;
  	}

  
    // private methods

    /**
     * Handles methods answered by the handler itself without a container call.
     */
    private Object invokeInHandler (
    	Object proxy, Method method, Object[] args) 
    		throws Throwable {
	
        Object localResult = null;
	    // setProviderURL and setSecurityID are Method fields from the superclass; a match stores
	    // the first argument on this handler.
	    if (method.equals(setProviderURL))
	    {
	        providerURL = (String) args[ 0 ];
	        localResult = ONE;
	    }
	    else if (method.equals(setSecurityID)) {
	        securityID = args[ 0 ]; 
	        localResult = ONE;
	    }
	    else if (method.equals(equals)) {
	        // Only a proxy whose handler is a ClientInvocationHandlerImpl can be equal; any
	        // other object gives false.
	        localResult = (args[0] != null && Proxy.isProxyClass(args[0].getClass())
	            && Proxy.getInvocationHandler(args[0]) instanceof ClientInvocationHandlerImpl)
	            ? equals((Proxy)args[0]) : Boolean.FALSE;
	    }
	    else if (method.equals(hashCode)) {
	        localResult = clientSideHashCode();
	    }
	    else if (method.equals(toString)) {
	        localResult = clientSideToString();
	    }
	    return localResult;
	}
	
	/**
	 * Equal when both ids are null and the subsystems match, or when this id equals the other's;
	 * for example ids 7 and 7 give TRUE, while a null id against 7 gives FALSE.
	 */
	private Object equals(Proxy proxy) throws Throwable {
	
		Object result = Boolean.FALSE;
	    
	 	if (proxy != null)	{
	 		ClientInvocationHandlerImpl clientHandler = 
	 			(ClientInvocationHandlerImpl) Proxy.getInvocationHandler(proxy);
	        
	        if (	getID() == null && 
	        		clientHandler.getID() == null && 
	        		clientHandler.getSubsystem().equals(getSubsystem()))
			{
	        	result = Boolean.TRUE;
	      	}        
	        else if (getID() != null && getID().equals(clientHandler.getID())) {
	      		result = Boolean.TRUE;
	      	}
	   	}
	    return result;
	}

	private Object clientSideHashCode() throws Throwable {
	  
		Object result = null;
	    // Without an id the handler's own hashCode() is used; with one, the id's hash, so proxies
	    // for the same id hash alike.
	    if (getID() == null) {
	        result = new Integer(hashCode());
	    }
	    else if (getID() != null) {
	        result = new Integer(getID().hashCode());
	    }
	    else {
	        result = new Integer(marshalledId.hashCode());
	  	}  
	    return result;
	}

	private Object clientSideToString() throws Throwable {

		// Reads the field rather than getID, so a freshly deserialized handler prints only the
		// subsystem until the id has been rebuilt; an id of 42 on subsystem Account gives
		// "Account(42)".
		StringBuffer buffer = new StringBuffer();
	    buffer.append(getSubsystem());
	    if (id != null) {
	        buffer.append("(");
	        buffer.append(id);
	        buffer.append(")");
	    }
	    
	    return buffer.toString();
  }
  
    /**
     * Stamps the current providerURL onto a SecureBinding result, or onto each SecureBinding
     * element of a non-EntityCollection collection; other elements and types are left unchanged.
     */
    private void storeProviderURL(Object result) {

        // (1) SecureBinding instance
        if (result instanceof SecureBinding)
        {
			SecureBinding secureBinding = (SecureBinding) result;
      		secureBinding.setProviderURL(providerURL);
		}
        // (2) Collection of SecureBinding instances
		else if (result instanceof Collection &&
            !(result instanceof EntityCollection)) {
		
    		Iterator iterator = ((Collection) result).iterator();
            while (iterator.hasNext()) {

				Object next = iterator.next();
		        if (next instanceof SecureBinding) {

                    SecureBinding secureBinding = (SecureBinding) next;
        			secureBinding.setProviderURL(providerURL);
	     		}
		   }
		}
	} 
  
  	/**
  	 * The field order here must match readExternal exactly; the live id, naming context,
  	 * transaction manager and IOR descriptors are not written.
  	 */
  	public void writeExternal(ObjectOutput out) throws IOException { 
		super.writeExternal(out);
		out.writeBoolean(isLocal); 
		out.writeObject(marshalledId);
		out.writeObject(securityID);
		out.writeObject(txDomain);
 	}
	
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException {
	  
		super.readExternal(in);
	    isLocal = in.readBoolean();
	    marshalledId = in.readObject();
	    securityID = in.readObject();
        txDomain = (String) in.readObject();
    }
  
	/**
     * Gets a naming context from the server generating the EJB stubs
     *
     * @return JRunNamingContext naming context from the server
     */
    private JRunNamingContext getJRunNamingContext() {
    
        // A NamingException, or a root object that is not a JRunNamingContext, leaves jrunCtx null
        // and returns null, so the next call tries the lookup again.
        if (jrunCtx == null) {
            try {
            	Context newctx = null;
            	Hashtable ctxEnv = new Hashtable();
        			// The provider URL and security id are added only when set; the initial
        			// context factory is JRun's in every case.
        			if (providerURL != null)
                	ctxEnv.put(Context.PROVIDER_URL, providerURL);
                if (securityID != null)
		    					ctxEnv.put("jrun.naming.security.ContextId",securityID);
            	ctxEnv.put( Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
       			newctx = new InitialContext(ctxEnv);
       			Object obj = newctx.lookup("");
       			if (obj instanceof JRunNamingContext)
       				jrunCtx = (JRunNamingContext)newctx.lookup("");
            } catch (NamingException ne) {
                if (Trace.invoke) {
                    ne.printStackTrace();
                }
            }
        }
    
        return jrunCtx;
    }
    
    /**
     * Asks the server-side transaction manager first, but only inside a named server; if that
     * gives no Xid, it falls back to the UserTransaction bound in naming. Errors are swallowed, so
     * a null result just sends the call without a transaction.
     */
    private Xid getCurrentTransaction() {
        Xid xid = null;
        
        if (JRun.getServerName() != null) {
            if (Trace.clustertrn) Trace.trace("ClientInvocationHandlerImpl.getCurrentTransaction: Getting server side transaction status ... ");
            
            try {
                TXDomainService txDomainService = null;
                if (transactionManager == null)
	                {
		                // try to get the tx manager associated with the TX domain    
		                if (txDomain != null)
		                {
		                    // A domain named Orders, for example, is looked up as
		                    // "JRunTransactionService-Domain/Orders".
		                    txDomainService =
                        (TXDomainService)NamingService.lookupInServerContext("JRunTransactionService-Domain/" + txDomain);
	        			}
	        			else
	        			{
	                		txDomainService =
                        (TXDomainService)NamingService.lookupInServerContext("JRunTransactionService-Domain/DefaultDomain");
	        			}
		                transactionManager = txDomainService.getTransactionManager();
	            }
                if (transactionManager != null) {
                    TyrexTransaction trans = 
                        (TyrexTransaction) transactionManager.getTransaction();
                        
                    if (Trace.clustertrn && trans != null) Trace.trace("ClientInvocationHandlerImpl.getCurrentTransaction: Server side transaction status = " + trans.getStatus());
                    	
                    if (trans != null) {
                        // Only an active or rollback-marked transaction is propagated; any other
                        // status yields no Xid from this source.
                        if (	(trans.getStatus() == Status.STATUS_ACTIVE) ||
								(trans.getStatus() == Status.STATUS_MARKED_ROLLBACK)) {

                        		xid = trans.getXid();    
                    	}
                	}
                }    	
            }
            catch (Exception e) {
                e.printStackTrace();
                if (Trace.clustertrn) Trace.trace("ClientInvocationHandlerImpl.getCurrentTransaction: Exception getting current transaction");
            }
        }    
            
        // Fallback for clients outside a server, or when the server-side manager gave no usable
        // transaction.
        if (xid == null) {
            JRunUserTransactionMBean ut = null;
            
            try {
                JRunNamingContext jrunNamingContext = 
                    getJRunNamingContext();
                    
                if (jrunNamingContext != null) {
	        		// With domain Orders the name is "Orders/comp/UserTransaction", resolved
	        		// through the cached JRun naming context.
	        		if (txDomain != null)
	        		{
		                ut = (JRunUserTransactionMBean) 
		                    jrunNamingContext.lookup(txDomain + "/comp/UserTransaction");    
		        	}
		        	else
		        	{
		                ut = (JRunUserTransactionMBean) 
		                    jrunNamingContext.lookup("comp/UserTransaction");
		        	}    
	        		                    
                    if (Trace.clustertrn && ut != null) Trace.trace("ClientInvocationHandlerImpl.getCurrentTransaction: user transaction status : " + ut.getStatus());
                    	
                    if (ut != null) {
                        if (	(ut.getStatus() == Status.STATUS_ACTIVE) ||
                        		(ut.getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
                        		
                        		xid = ut.getXid();    
                    	}
                	}
            	}    	
            }
            catch (Exception e) {
                if (Trace.clustertrn) {
                	Trace.trace(
                	  "ClientInvocationHandlerImpl.getCurrentTransaction: "+
                	  "Exception getting user transaction");
                	e.printStackTrace();
                }
            }
        }
    		
		if (Trace.clustertrn) Trace.trace("ClientInvocationHandlerImpl.getCurrentTransaction: xid = " + xid);
		
		return xid;    		
    }
    
	/** Unmarshall if RMI marshalling is used. */
	protected Object unmarshall(Object obj) 
		throws IOException, ClassNotFoundException {
		
		// Under RMI marshalling the argument must be an InvocationMarshalledObject, or the cast
		// throws ClassCastException; otherwise it is returned untouched.
		if (rmiMarshalling) {
			return ((InvocationMarshalledObject)obj).get();
		}
		else {
			return obj;
		}
	}
	
	/** Marshall if RMI marshalling is used. */
	protected Object marshall(Object obj) 
		throws IOException {
		
		if (rmiMarshalling) {
		  return new InvocationMarshalledObject(obj);	  
		}
		else {
			return obj;
		}
	}
}
