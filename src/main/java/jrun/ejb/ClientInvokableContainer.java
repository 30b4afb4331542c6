/*
 * Publishes the client-facing home objects for an EJB whose metadata declares a local view, a
 * remote view or both. init loads the interface classes named in the metadata and creates one home
 * proxy per view. It then fills the object and home method maps through the subclass hooks and
 * binds the proxies into JNDI. Local homes go under the JNDI name prefixed with "local/" and
 * remote homes under the plain name; with IIOP, a LinkRef is bound after the server stub is
 * registered with the ORB. The boundLocal and boundRemote flags record what was bound, so
 * unbindFromJNDI (called from destroy and setJNDIName) removes only those names.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import jrun.deployment.DeploymentException;
import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.portable.HandleImpl;
import jrun.ejb.portable.HomeHandleImpl;
import jrun.j2ee.metadata.SecurityRoleRefMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.naming.NamingService;

import solberel.iiop.ORBManager;
import solberel.rmi.RMIBrokerRemote;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * An abstract EJBContainer implementation class that serves as a base class
 * for EJBs accessible to application clients.
 */
public abstract class ClientInvokableContainer extends EJBContainer {

  /**
   * Set only after a successful local bind, and cleared by unbindFromJNDI; unbindFromJNDI skips
   * the local name while this is false.
   */
  private boolean 	      boundLocal = false;
  private boolean 	      boundRemote = false;
  /**
   * Remote home proxy, created in init only when isRemote is true; it stays null for a local-only
   * bean.
   */
  protected Object            ejbHomeProxy;
  protected Object            ejbLocalHomeProxy;
  protected RMIBrokerRemote   rmiBroker;
  protected Map               homeMethodMap;
  /**
   * Read in init and bindToJNDI, so setIIOP must be called before init to change how the remote
   * home is created and bound.
   */
  private boolean     isIIOP = false;
  /**
   * Set in init only when IIOP is on: the first entry of the home proxy handler's available
   * servers, registered with the ORB under the JNDI name.
   */
  private Object      rmiIIOPProxyStub;
  
  /**
   * Link to the IIOP provider URL followed by the JNDI name; under IIOP this link, not the proxy,
   * is bound in the ordinary context.
   */
  private LinkRef     linkRef;

  /* Interfaces which the J2EE Spec cares about. */
  private Class    homeInterface;
  private Class    localHomeInterface;
  private Class    localInterface;
  private Class    remoteInterface;

  // convenience function
  private void bindToJNDI() throws DeploymentException {
    // A failed bind becomes a DeploymentException naming the EJB, and a name already in use gets
    // its own message. Only a failure to obtain the initial context reaches the outer catch, where
    // it is logged instead of thrown.
    try {
          EJBMetaData metaData = getEJBMetaData();
          ClientInvokableMetaData cImetaData = 
                  (ClientInvokableMetaData) metaData;

          String jndiName;
          Context ctx = JndiSecurityHelper.getInitialContext(null);

        if (isLocal()) {
            try {
                // For a JNDI name of "ejb/Cart", the local home is bound as "local/ejb/Cart".
                jndiName = "local/" + metaData.getJNDIName();
                ContextUtil.bind(ctx, jndiName, ejbLocalHomeProxy);
                boundLocal = true;
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(ClientInvokableContainer.class,
                                                      "ClientInvokableContainer.ejbBound",
                                                      jndiName));
                }
            } catch (javax.naming.NameAlreadyBoundException nabe) {
                String errorMessage = RB.getString(this,
                          "ClientInvokableContainer.JNDINameNotUsed",
                          "local/" + cImetaData.getJNDIName(),
                          metaData.getEJBName());
                throw new DeploymentException(errorMessage, nabe);
            } catch (NamingException ne) {
                String errorMessage = RB.getString(this, 
                                            "ClientInvokableContainer.FailedToBindLocal",
                                            metaData.getEJBName());
                throw new DeploymentException(errorMessage, ne);
            }
        }

        // could also bind RemoteHome and Home
        if (isRemote()) {
            try {
                if (isIIOP()) {
                    // A failed ORB registration is only logged, so the LinkRef is still bound in
                    // the context.
                    try {
                        ORBManager.bindIIOPReference(metaData.getJNDIName(), rmiIIOPProxyStub);
                    } catch (Exception e) {
                        getLogger().logError(e);
                    }
                    ctx.bind(metaData.getJNDIName(), linkRef);
                } else {
                    ContextUtil.bind(ctx, metaData.getJNDIName(), ejbHomeProxy);
                }
                
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(ClientInvokableContainer.class,
                                    "ClientInvokableContainer.ejbBound",
                                    metaData.getJNDIName()));
                }
                // Reached only when the bind above succeeded, which allows unbindFromJNDI to
                // remove the name later.
                boundRemote = true;
            } catch (javax.naming.NameAlreadyBoundException nabe) {
                String errorMessage =  RB.getString(this,
                      "ClientInvokableContainer.JNDINameNotUsed",
                      cImetaData.getJNDIName(), metaData.getEJBName());
                throw new DeploymentException(errorMessage, nabe);
            } catch (NamingException ne) {
                String errorMessage = RB.getString(this, 
                                            "ClientInvokableContainer.FailedToBindRemote",
                                            metaData.getEJBName());
                throw new DeploymentException(errorMessage, ne);
            }
        }
    } catch (javax.naming.NamingException e) {
      getLogger().logError(e);
    }
  }


  public void destroy() throws Exception {
    // Superclass teardown runs first, then this container's JNDI names are removed.
    super.destroy();
    unbindFromJNDI();
  }



  /** The EJBHome interface for this type of EJB */
  public Object getEJBHome(EJBInvocation ivkt) {
    return ejbHomeProxy;
  }



  /** 
   * The local EJBLocalHome interface for this type of EJB
   *
   * @return the local EJBLocalHome interface for this EJB
   */
  public Object getEJBLocalHome(EJBInvocation ivkt) {
    return ejbLocalHomeProxy;
  }


  /**
   * Builds an instance proxy for the invocation's instance ID and security ID, keeping the
   * caller's local or remote view. If creating the proxy fails, the error is logged when error
   * logging is enabled, and the handle wraps null.
   */
  public Object getHandle(EJBInvocation ivkt) {
    Instance instance = ivkt.getInstance();
    Object eo = null;

    try {
      eo = EJBProxyFactory.createInstanceProxy(this,
                                               instance.getID(),
                                               ivkt.getSecurityID(),
                                               ivkt.isLocal()
                                               );
    } catch (Exception e) {
      if (getLogger().isErrorEnabled()) {
        getLogger().logError(e);
      }
    }

    return new HandleImpl((EJBObject)eo);
  }

  public Object getHomeHandleHome(EJBInvocation ivkt) {
    // Wraps the remote home proxy, which is null when the bean has no remote view.
    return new HomeHandleImpl((EJBHome)getEJBHome(ivkt));
  }

  public Class getHomeClass() {
    return homeInterface;
  } 
  
  public Map getHomeMethodMap() {
	  return homeMethodMap;
  }

  public Class getLocalClass() {
    return localInterface;
  }

  public Class getLocalHomeClass() {
    return localHomeInterface;
  } 

  public Class getRemoteClass() {
    return remoteInterface;
  }


  public RMIBrokerRemote getRmiBroker() {
    return rmiBroker;
  }


  public void setRmiBroker(RMIBrokerRemote rmiBroker) {
    this.rmiBroker = rmiBroker;
  }


  /**
   * Loads the interfaces before mapping their methods, and binds to JNDI only as the last step,
   * once both method maps are filled.
   */
  public void init() throws Exception {
    super.init();

    ClassLoader cl = getClassLoader();
    EJBMetaData metaData = getEJBMetaData();
    ClientInvokableMetaData cImetaData = (ClientInvokableMetaData) metaData;

    /* Deal with client visible interfaces. */

    if (isLocal()) {
      localHomeInterface = cl.loadClass(cImetaData.getLocalHome());
      localInterface =  cl.loadClass(cImetaData.getLocal());
      // A DeploymentException from the proxy factory keeps its own messages and gains this one;
      // any other exception is wrapped in a new DeploymentException.
      try {
        ejbLocalHomeProxy = EJBProxyFactory.createHomeProxy(this, true);
      } catch (DeploymentException de) {
        String errorMessage = RB.getString(this, 
                            "ClientInvokableContainer.FailedCreateLocalProxy",
                            metaData.getEJBName());

        de.addMessage(errorMessage);
        throw de;
      } catch (Exception e) {
        String errorMessage = RB.getString(this, 
                            "ClientInvokableContainer.FailedCreateLocalProxy",
                            metaData.getEJBName());

        throw new DeploymentException(errorMessage, e);
      }
    }

    if (isRemote()) {
      homeInterface = cl.loadClass(cImetaData.getHome());
      remoteInterface = cl.loadClass(cImetaData.getRemote());
      try {
        ejbHomeProxy = EJBProxyFactory.createHomeProxy(this, false);
        if (isIIOP()) {
            ClientInvocationHandlerImpl cihi = (ClientInvocationHandlerImpl )
                    Proxy.getInvocationHandler(ejbHomeProxy);
            // If the server list is empty, get(0) throws an IndexOutOfBoundsException, which the
            // generic catch below wraps as a DeploymentException.
            rmiIIOPProxyStub = cihi.getAvailableServers().get(0); 
            linkRef = new LinkRef(NamingService.rootContext.getIIOPProviderURL() + metaData.getJNDIName());
        }
      } catch (DeploymentException de) {
        String errorMessage = RB.getString(this, 
                            "ClientInvokableContainer.FailedCreateRemoteProxy",
                            metaData.getEJBName());

        de.addMessage(errorMessage);
        throw de;
      } catch (Exception e) {
        String errorMessage = RB.getString(this, 
                            "ClientInvokableContainer.FailedCreateRemoteProxy",
                            metaData.getEJBName());

        throw new DeploymentException(errorMessage, e);
      }
    }

    /* Initialize the method data structures. */

    objectMethodMap = new HashMap();
    // Both maps are replaced on each init. When both views exist, local methods are mapped first
    // and remote methods second, into the same maps.
    homeMethodMap = new HashMap();
    if (isLocal()) {
        mapObjectMethods(localInterface.getMethods());
        mapHomeMethods(localHomeInterface.getMethods());
    }
    if (isRemote()) {
        mapObjectMethods(remoteInterface.getMethods());
        mapHomeMethods(homeInterface.getMethods());
    }

    bindToJNDI();
  }
  

  public Object invokeHomeMethod(EJBInvocation invocation) throws Exception {
    return firstInterceptor.invokeHomeMethod(invocation);
  }


  private boolean isHomeMethod(Method method) {
    // Keyed by Method objects from the interfaces, so only those exact Method instances are found.
    return homeMethodMap.containsKey(method);
  }


  public boolean isLocal() {
    // True only when both the local and local home class names are present. The metadata is read
    // again on every call.
    boolean flag = false;
    ClientInvokableMetaData metaData = (ClientInvokableMetaData)getEJBMetaData();

    if ( (metaData.getLocal() != null) && (metaData.getLocalHome() != null) ) {
      flag = true;
    }

    return flag;
  }

  public boolean isRemote() {
    // True only when both the remote and home class names are present; a bean with only one of
    // them has no remote view.
    boolean flag = false;
    ClientInvokableMetaData metaData = (ClientInvokableMetaData)getEJBMetaData();

    if ( (metaData.getRemote() != null) && (metaData.getHome() != null) ) {
      flag = true;
    }

    return flag;
  }
  
  public void setIIOP(boolean isIIOP) {
      this.isIIOP = isIIOP;
  }
  
  public boolean isIIOP() {
      return isIIOP;
  }
  
  protected Object getIdFromHandle(Handle handle) throws RemoteException {
    // Reads the ID from the invocation handler behind the handle's EJB object. Any exception from
    // getID is wrapped in a RemoteException with an empty message.
    ClientInvocationHandlerImpl cihi = (ClientInvocationHandlerImpl)Proxy.getInvocationHandler(handle.getEJBObject());
    try {
        Object id = cihi.getID();
        return id;
    } catch (Exception e) {
        throw new RemoteException("", e);
    }
      
  }

  /**
   * Subclass hooks that init calls with the methods of each declared interface, local before
   * remote.
   */
  protected abstract void mapHomeMethods(Method[] methods)
    throws NoSuchMethodException;

  protected abstract void mapObjectMethods(Method[] methods)
    throws NoSuchMethodException;

  // Returns the role link of the security role reference with the given
  // role name, or null if there is none.
  public String getRoleLink(String role) {
          // Scans the role references in order, so the first matching role name wins. A null role
          // throws a NullPointerException once any reference exists.
          ClientInvokableMetaData metaData = (ClientInvokableMetaData)getEJBMetaData();
          Iterator roleRefs = metaData.getSecurityRoleRefs();
          while (roleRefs.hasNext()) {
                  SecurityRoleRefMetaData roleRef = (SecurityRoleRefMetaData)roleRefs.next();
                  if (role.equals(roleRef.getRoleName())) {
                                  return roleRef.getRoleLink();
                  }
          }
          return null;
  }
  

  public void setJNDIName(String jndiName){
    /* Rebind the bean under the new name */
    try {
        // Failures in unbinding or rebinding are logged and not thrown, so the new name is always
        // stored even when the old binding could not be removed.
        unbindFromJNDI();
    } catch (DeploymentException e) {
        getLogger().logError(e);
    }
    super.setJNDIName(jndiName);
    try {
        bindToJNDI();
    } catch (DeploymentException e) {
        getLogger().logError(e);
    }
  }
  
  private void unbindFromJNDI() throws DeploymentException{

    try {
          Context ctx = JndiSecurityHelper.getInitialContext(null);
          EJBMetaData metaData = getEJBMetaData();
          String jndiName;
          // Each flag is cleared even when its unbind fails, so a failed unbind is not retried
          // later.
          if (isLocal() && boundLocal) {
              try {
                  jndiName = "local/" + metaData.getJNDIName();
                  ctx.unbind(jndiName);
              } catch (NamingException ne) {
                  String errorMessage = RB.getString(this, 
                                    "ClientInvokableContainer.FailedToUnbindLocal",
                                    metaData.getEJBName());
                  getLogger().logError(errorMessage, ne);
              }
              boundLocal = false;
          }
    
          // could also bind RemoteHome and Home
          if (isRemote() && boundRemote) {
              try {
                  if (isIIOP()) {
                      // Under IIOP, the ORB registration is removed before the context entry.
                      ORBManager.unbindIIOPObject(metaData.getJNDIName());
                  }
                  ContextUtil.unbind(ctx, metaData.getJNDIName());
              } catch (Exception ne) {
                  String errorMessage = RB.getString(this, 
                                    "ClientInvokableContainer.FailedToUnbindRemote",
                                    metaData.getEJBName());
                  getLogger().logError(errorMessage, ne);
              }
              boundRemote = false;
          }
      } catch (javax.naming.NamingException e) {
          getLogger().logError(e);
      }
  }

}
