/*
 * An in-memory JNDI naming tree in which each ContextManager maps single name components to
 * Binding objects, and subcontexts are child ContextManagers bound into that map with a link back
 * to their parent. Each public naming call stores the caller's security id in a thread-local and
 * checks authorization on the full name, made of this context's prefix plus the requested name. It
 * then acts locally on a one-component name or hands the suffix to the child named by the first
 * component. A Reference with an "nns" address stops resolution with CannotProceedException. A
 * per-thread cache of granted actions spares repeated authorization-manager calls, and each call's
 * finally block clears that cache entry and restores the caller's previous security id.
 */
package jrun.naming;

import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.spi.ResolveResult;

import jrun.security.JRunSecurityException;
import jrun.security.authorization.JNDIPermission;
import jrun.security.authorization.JRunAuthorizationManager;

import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.kernel.JRun;
import solberel.util.RB;
import solberel.util.Trace;

public class ContextManager extends ClusterableServiceAdapter
  implements ContextProxy, ClusterableService, SecureBinding
{  
  /**
   * Keys are the text of a single name component; values are Binding objects whose object may
   * itself be a child ContextManager.
   */
  private Map table;
  /**
   * Full name from the root to this context, empty for the root; used to build the names that are
   * authorized and the names handed to JRunNamingContext.
   */
  private Name prefix;
  private NamingParser parser;
  /**
   * Null only for the root; getRoot follows this chain upward.
   */
  ContextManager parent;
  private String iiopProviderURL;
  private VMID vmID;
    
  public static final String OBJECT_NAME = "JNDIContextManager";
  private static JRunAuthorizationManager authManager_ = null;
  /**
   * The thread-locals are static, so a child context reached by delegation sees the same
   * per-thread provider URL, security id and authorization cache as its parent.
   */
  private static ThreadLocal providerURL = new ThreadLocal();
  private static ThreadLocal securityId = new ThreadLocal();
  private static ThreadLocal authorizationCacheThreadLocal = new ThreadLocal();
  /**
   * Per-instance flag: set when setAuthorizationCache stores an entry, and reset when
   * clearAuthorizationCache finds a map on the calling thread.
   */
  private boolean authCacheSet = false;
  
  public ContextManager() throws NamingException {
    this(null, null);
  }

  public ContextManager(Name prefix, ContextManager parent) 
    throws NamingException 
  {
    parser = new NamingParser();
    // A null prefix makes this a root context with an empty name.
    if (prefix == null) {
      prefix = parser.parse("");
    }
    this.prefix = prefix;
    this.parent = parent;
    // Wrapped because lookup, list, listBindings and createSubcontext are not synchronized methods
    // and can run alongside the synchronized mutators.
    table = Collections.synchronizedMap(new HashMap());
   
  }

   public String getIIOPProviderURL()
     throws RemoteException
     {
       return iiopProviderURL;
     }

  public void setIIOPProviderURL(String prefix) 
  {
    iiopProviderURL = prefix;
  }


  public void setProviderURL(String providerURL) {
    this.providerURL.set(providerURL);	
  }

  public String getProviderURL() {
    return (String) this.providerURL.get();	
  }

  public void setSecurityID(Object id) {
    this.securityId.set(id);	
  }

  public Object getSecurityId() {
    return this.securityId.get();	
  }

  /**
   * Fetched from JRun once and then reused.
   */
  public VMID getVMID() throws RemoteException {
    if (vmID == null){
      vmID = JRun.getVMID();
    }
    return vmID;
  }

  public synchronized void bind(Name name, Object obj, String className, 
    Object securityID) 
    throws NamingException, RemoteException
  {
    // Snapshot of the flag at entry; if it was false, it is re-read after authorizeRequest so that
    // an entry cached during this call is still cleared in finally.
    boolean _authCacheSet = authCacheSet;
    // Saved so that a nested or delegated call restores the caller's security id instead of
    // leaving its own on the thread.
    Object _oldSecID = this.getSecurityId();
   
    try {
      this.setSecurityID(securityID);
      if (name.isEmpty()) {
        throw new InvalidNameException();
      }
      if (!authorizeRequest(NamingConstants.BIND, name)) {
        if (!_authCacheSet) {
	  _authCacheSet = authCacheSet;
        }
        throw new NoPermissionException(
          RB.getString(this, "ContextManager.NoPermission", "bind", name));
      }
      if (!_authCacheSet) {
        _authCacheSet = authCacheSet;
      }

      // Multi-component names are resolved one step at a time; for "a/b/c" the first component "a"
      // must be a child context, which is then asked to bind "b/c", and so on until one component
      // remains.
      if (name.size() > 1) {
        // getObject throws NameNotFoundException when the first component is unbound, so a null
        // here means a binding whose object is null.
        Object ctx = getObject(name);

        if (ctx == null) {
          throw new NameNotFoundException();
        } else if (ctx instanceof ContextManager) {
          ((ContextManager) ctx).bind(name.getSuffix(1), obj, className, securityID);
        } else if (ctx instanceof Reference) {
          // A Reference with an "nns" address leads into another naming system; the exception
          // carries the resolved reference and the remaining name so that JNDI can continue there.
          if (((Reference) ctx).get("nns")!=null) {
            CannotProceedException cpe = new CannotProceedException();
            cpe.setResolvedObj(ctx);
            cpe.setRemainingName(name.getSuffix(1));
            throw cpe;
          } else {
            throw new NotContextException();
          }
        } else {
          throw new NotContextException();
        }
      } else {
        // A single empty component names this context itself, which cannot be bound.
        if (name.get(0).equals("")) {
          throw new InvalidNameException();
        }
        // Reaching the catch means the name is free; an existing binding ends in
        // NameAlreadyBoundException, with both objects in the message.
        try {
          Object binding = getBinding(name);
	  throw new NameAlreadyBoundException(RB.getString(this,
	    "ContextManager.alreadyBound", name.toString(), obj.toString(),
	     binding.toString()));
        } catch (NameNotFoundException e) {
          setBinding(name, obj, className);
        }
      }
    }
    finally {
      // Runs on success and on every exception, dropping the cached grant for the full name so
      // that it does not outlive this call.
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
  }

  public synchronized void rebind(Name name, Object obj, String className,Object securityID) 
    throws NamingException, RemoteException
  {
    boolean _authCacheSet = authCacheSet;
    Object _oldSecID = this.getSecurityId();
   
    try {
      this.setSecurityID(securityID);
      if (name.isEmpty()) {
        throw new InvalidNameException();
      }
      if (!authorizeRequest(NamingConstants.REBIND, name)) {
        if (!_authCacheSet) {
	  _authCacheSet = authCacheSet;
        }
        throw new NoPermissionException(
          RB.getString(this, "ContextManager.NoPermission", "rebind", name));
      }
      if (!_authCacheSet) {
        _authCacheSet = authCacheSet;
      }
      
      if (name.size() > 1) {
        // Unlike bind, a null object is not singled out; it fails the instanceof tests and ends in
        // NotContextException.
        Object ctx = getObject(name);
	if (ctx instanceof ContextManager) {
	  ((ContextManager) ctx).rebind(name.getSuffix(1), obj, className,securityID);
	} else if (ctx instanceof Reference) {
	  if (((Reference) ctx).get("nns")!=null) {
	    CannotProceedException cpe = new CannotProceedException();
	    cpe.setResolvedObj(ctx);
	    cpe.setRemainingName(name.getSuffix(1));
	    throw cpe;
	  } else {
	    throw new NotContextException();
	  }
	} else {
	  throw new NotContextException();
	}
      } else {
        if (name.get(0).equals("")) {
	  throw new InvalidNameException();
        }
	// The map put replaces any existing binding, which is what sets rebind apart from bind.
	setBinding(name, obj, className);
      }
    }
    finally {
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
  }

  public synchronized void unbind(Name name,Object secID) 
    throws NamingException, RemoteException
  {
    boolean _authCacheSet = authCacheSet;
    Object _oldSecID = this.getSecurityId();
   
    try {
      this.setSecurityID(secID);
      if (name.isEmpty()) {
        throw new InvalidNameException();
      }
      if (!authorizeRequest(NamingConstants.UNBIND, name)) {
        if (!_authCacheSet) {
	  _authCacheSet = authCacheSet;
        }
        throw new NoPermissionException(
          RB.getString(this, "ContextManager.NoPermission", "unbind", name));
      }
      if (!_authCacheSet) {
        _authCacheSet = authCacheSet;
      }

      if (name.size() > 1) {
        Object ctx = getObject(name);
	if (ctx instanceof ContextManager) {
	  ((ContextManager) ctx).unbind(name.getSuffix(1),secID);
	} else if (ctx instanceof Reference) {
	  if (((Reference) ctx).get("nns")!=null) {
	    CannotProceedException cpe = new CannotProceedException();
	    cpe.setResolvedObj(ctx);
	    cpe.setRemainingName(name.getSuffix(1));
	    throw cpe;
	  } else {
	    throw new NotContextException();
	  }
	} else {
	  throw new NotContextException();
	}
      } else {
        if (name.get(0).equals("")) {
	  throw new InvalidNameException();
        }
	// getBinding throws NameNotFoundException for an absent name before the null test is reached.
	if (getBinding(name) == null) {
	  throw new NameNotFoundException();
	}
	// Removal uses only the first component, the same key that setBinding stored.
	removeBinding(name);
      }
    }
    finally {
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
  }

  /**
   * Not synchronized; it reads the synchronized map and delegates to child contexts without
   * holding this instance's lock.
   */
  public Object lookup(Name name,Object secID) 
    throws NamingException, RemoteException
  {
    Object result;
    boolean _authCacheSet = authCacheSet;
    Object _oldSecID = this.getSecurityId();

    if (Trace.jndi) {
      Trace.trace("ContextManager.lookup(..): Old security id on the lookup call: "+ secID);
    }

    
    try {
      this.setSecurityID(secID);
    
      if (Trace.jndi) {
        Trace.trace("ContextManager.lookup(..): Security id for the lookup call: "+ secID);
      }
      
      // An empty name returns a client context over this one, with a copied prefix, and skips
      // authorization.
      if (name.isEmpty()) {
        result = new JRunNamingContext(null, (Name) prefix.clone(), getRoot());
      } else {
        if (!authorizeRequest(NamingConstants.LOOKUP, name)) {
          if (!_authCacheSet) {
	    _authCacheSet = authCacheSet;
          }
          throw new NoPermissionException(
            RB.getString(this, "ContextManager.NoPermission", securityId.get(), 
              "lookup", name));
        }
        if (!_authCacheSet) {
          _authCacheSet = authCacheSet;
        }

        if (name.size() > 1) {
          Object ctx = getObject(name);
    
	  if (ctx instanceof ContextManager) {
	    result = ((ContextManager) ctx).lookup(name.getSuffix(1),secID);
	  } else if (ctx instanceof Reference) {
	    if (((Reference) ctx).get("nns")!=null) {
	      CannotProceedException cpe = new CannotProceedException();
	      cpe.setResolvedObj(ctx);
	      cpe.setRemainingName(name.getSuffix(1));
	      throw cpe;
	    } else {
	      // A Reference without "nns" is returned as a ResolveResult (the reference plus the
	      // unresolved suffix) rather than rejected, so the caller can resolve the rest.
	      result = new ResolveResult(ctx, name.getSuffix(1));
	    }
	  } else {
	    throw new NotContextException();
	  }
        } else if (name.get(0).equals("")) {
	  // A single empty component also yields a context over this one, but it shares the prefix
	  // object instead of copying it.
	  result = new JRunNamingContext(null, prefix, getRoot());
        } else {
	  Object res = getObject(name);
	  // Child contexts are never handed out directly; for prefix [env] and name [jdbc] the caller
	  // gets a JRunNamingContext for [env, jdbc] rooted at getRoot().
	  if (res instanceof ContextManager) {
	    Name fullName = (Name) prefix.clone();
	    fullName.addAll(name);
	    result = new JRunNamingContext(null, fullName, getRoot());
	  } else {
	    result = res;
	  }
        }
      }
    }
    finally {
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
    return result;
  }

  public Collection list(Name name,Object secID) 
    throws NamingException, RemoteException 
  {
    boolean _authCacheSet = authCacheSet;
    Object _oldSecID = this.getSecurityId();

    try {
      this.setSecurityID(secID);
    // The empty name lists this context's own entries, without any authorization check.
    if (name.isEmpty()) {
      Vector list = new Vector();
      Object key;
      for (Iterator iterator = table.keySet().iterator(); iterator.hasNext();)
      {
	key = iterator.next();
        Binding b = getBinding((String) key);
	list.addElement(new NameClassPair(b.getName(), 
          b.getClassName(), true));
      }
      return list;
    } else {
      if (!authorizeRequest(NamingConstants.LOOKUP, name)) {
        if (!_authCacheSet) {
          _authCacheSet = authCacheSet;
        }
        throw new NoPermissionException(
          RB.getString(this, "ContextManager.NoPermission", securityId.get(), 
            "list", name));
      }
      if (!_authCacheSet) {
        _authCacheSet = authCacheSet;
      }
      // A one-component name such as "a" is also delegated: the child gets an empty suffix and
      // lists its own entries through the branch above.
      Object ctx = getObject(name);
    
      if (ctx instanceof ContextManager) {
	return ((ContextManager) ctx).list(name.getSuffix(1),secID);
      } else if (ctx instanceof Reference) {
	if (((Reference) ctx).get("nns")!=null) {
	  CannotProceedException cpe = new CannotProceedException();
	  cpe.setResolvedObj(ctx);
	  cpe.setRemainingName(name.getSuffix(1));
	  throw cpe;
	} else {
	  throw new NotContextException();
	}
      } else {
	throw new NotContextException();
      }
    }
    }
    finally {
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
  }

  public Collection listBindings(Name name,Object secID) 
    throws NamingException, RemoteException 
  {
    boolean _authCacheSet = authCacheSet;
    Object _oldSecID = this.getSecurityId();

    try {
      this.setSecurityID(secID);
    if (name.isEmpty()) {
      // Child ContextManager objects are replaced with JRunNamingContext views named prefix plus
      // the binding name; all other bindings are returned unchanged.
      Collection bindings = table.values();
      Collection newBindings = new Vector(bindings.size());
      int i = 0;
      for (Iterator iter = bindings.iterator(); iter.hasNext();) {
	Binding b = (Binding) iter.next();
	if (b.getObject() instanceof ContextManager) {
	  Name n = (Name) prefix.clone();
	  n.add(b.getName());
	  newBindings.add(new Binding(
            b.getName(), 
	    b.getClassName(), 
	    new JRunNamingContext(null, n, getRoot())));
	}
	else
	  newBindings.add(b);
      }
      return newBindings;
    } else {
      if (!authorizeRequest(NamingConstants.LOOKUP, name)) {
        if (!_authCacheSet) {
          _authCacheSet = authCacheSet;
        }
        throw new NoPermissionException(
          RB.getString(this, "ContextManager.NoPermission", securityId.get(), 
            "listBindings", name));
      }
      if (!_authCacheSet) {
        _authCacheSet = authCacheSet;
      }
      Object ctx = getObject(name);
    
      if (ctx instanceof ContextManager) {
	return ((ContextManager) ctx).listBindings(name.getSuffix(1),secID);
      } else if (ctx instanceof Reference) {
	if (((Reference) ctx).get("nns")!=null) {
	  CannotProceedException cpe = new CannotProceedException();
	  cpe.setResolvedObj(ctx);
	  cpe.setRemainingName(name.getSuffix(1));
	  throw cpe;
	} else {
	  throw new NotContextException();
	}
      } else {
	throw new NotContextException();
      }
    }
    }
    finally {
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
  }

  public Context createSubcontext(Name name, Hashtable env,Object secID) 
    throws NamingException, RemoteException 
  {
    boolean _authCacheSet = authCacheSet;
    Object _oldSecID = this.getSecurityId();
   
    try {
      this.setSecurityID(secID);
      // Authorization runs before any name check; an empty name reaches name.get(0) below.
      if (!authorizeRequest(NamingConstants.CREATE_CTX, name)) {
        if (!_authCacheSet) {
	  _authCacheSet = authCacheSet;
        }
        throw new NoPermissionException(
          RB.getString(this, "ContextManager.NoPermission", secID, "create-context", name));
      }
      if (!_authCacheSet) {
        _authCacheSet = authCacheSet;
      }
      if (name.size() > 1) {
        Object ctx = getObject(name);
      
        if (ctx != null) {
	  if (ctx instanceof ContextManager) {
	    return ((ContextManager) ctx).createSubcontext(name.getSuffix(1), env,secID);
	  } else if (ctx instanceof Reference) {
	    if (((Reference) ctx).get("nns")!=null) {
	      CannotProceedException cpe = new CannotProceedException();
	      cpe.setResolvedObj(ctx);
	      cpe.setRemainingName(name.getSuffix(1));
	      throw cpe;
	    } else {
	      throw new NotContextException();
	    }
	  } else {
	    throw new NotContextException();
	  }
        } else {
	  throw new NameNotFoundException();
        }
      } else if (name.get(0).equals("")) {
        String message = RB.getString(this, 
          "ContextManager.contextAlreadyExists", name.toString());
        throw new NameAlreadyBoundException(message);
      } else {
        // If getObject succeeds the name is taken; only NameNotFoundException leads on to
        // creation.
        try {
	  getObject(name);
	  throw new NameAlreadyBoundException();
        } catch (NameNotFoundException nameNotFoundException) {
          Name fullName = (Name)prefix.clone();
          fullName.addAll(name);
          // The new child gets the full name and this context as parent, so getRoot from it
          // reaches the same root.
          ContextManager subContext = new ContextManager(fullName, this);
	  // The child inherits this context's IIOP provider URL.
	  subContext.setIIOPProviderURL(getIIOPProviderURL());
          setBinding(name, subContext, JRunNamingContext.class.getName());
	  // The binding holds the ContextManager, but the caller receives a client context that
	  // carries the supplied environment.
	  return new JRunNamingContext(env, fullName, getRoot());
        }
      }
    }

    finally {
      if (_authCacheSet) {
        this.clearAuthorizationCache(this.getLookupNameAsString(name));
      }
      this.setSecurityID(_oldSecID);
    }
  }

  public ContextProxy getRoot() {
    // Recurses up the parent links until it reaches the context whose parent is null.
    return parent == null? this: parent.getRoot();
  }

  public String toString() {
    return "JRunInternalContext" + hashCode();
  }
  
  /**
   * Callers pass only one-component names here, so the key matches the name.get(0) lookups in
   * getBinding(Name) and removeBinding.
   */
  private void setBinding(Name name, Object obj, String className) {
    String n = name.toString();
    table.put(n, new Binding(n, className, obj, true));
  }

  /**
   * Never returns null; a missing key raises NameNotFoundException, which bind and
   * createSubcontext rely on to detect a free name.
   */
  private Binding getBinding(String key) throws NameNotFoundException {
    Binding b = (Binding) table.get(key);
    if (b == null) {
      throw new NameNotFoundException(
        RB.getString(ContextManager.class, "ContextManager.noSuchBinding", key));
    }
    return b;
  }

  /**
   * Only the first component is looked up; any further components are ignored.
   */
  private Binding getBinding(Name key) throws NameNotFoundException {
    return getBinding(key.get(0));
  }

  private Object getObject(Name key) throws NameNotFoundException {
    return getBinding(key).getObject();
  }

  private void removeBinding(Name name) {
    table.remove(name.get(0));
  }

  private ContextManager getParent() {
    return parent;
  }

  /**
   * Stores, per thread and keyed by full name string, the highest action code granted so far; if
   * rebind (4) is cached and lookup (1) is then granted, 4 stays because 4 > 1.
   */
  private synchronized void setAuthorizationCache(String lookupStr, int action) {
    Integer _actions = null;
    HashMap _hashMap = (HashMap)this.authorizationCacheThreadLocal.get();
    if(_hashMap != null) {
      _actions = (Integer)_hashMap.get(lookupStr);
      if (_actions!=null && _actions.intValue()>action)
        return;
    } else {
      _hashMap = new HashMap();
      this.authorizationCacheThreadLocal.set(_hashMap);
    }
    _hashMap.put(lookupStr, new Integer(action));
    authCacheSet = true;
  }

  /**
   * Removes this name's entry; the instance flag is reset whenever the thread has a map, even if
   * no entry existed for this name.
   */
  private synchronized void clearAuthorizationCache(String lookupStr) {
    HashMap _hashMap = (HashMap)this.authorizationCacheThreadLocal.get();
    if(_hashMap != null) {
      _hashMap.remove(lookupStr);
      authCacheSet = false;
    }
  }

  /**
   * Returns true when a cached grant for the same full name covers the requested action; false
   * means the authorization manager must be asked.
   */
  private boolean checkAuthorizationCache(String lookupStr, int action) 
    throws NamingException {
    boolean _retVal = false;
    HashMap _hashMap = (HashMap)this.authorizationCacheThreadLocal.get();
    if(_hashMap != null) {
      Integer _actions = (Integer)_hashMap.get(lookupStr);
      if (_actions != null) {
        int _action = (_actions).intValue();
	// A differing request whose code equals the absolute value of the cached code is refused
	// outright.
	if (action != _action) {
          // this is the case where a new action is received for a look up name.
	  if (action == Math.abs(_action)) {
            throw new NoPermissionException(RB.getString(this,
              "ContextManager.AnauthorizedAccess", lookupStr));
	  }
	}
	// actions: 1 lookup, 2 bind, 3 unbind, 4 rebind, 6 create-context
	switch (action) {
	  // For these actions a higher cached code covers a lower request: cached 4 with a request of
	  // 2 gives 2 <= 4, so true; cached 1 with a request of 3 gives false.
	  case NamingConstants.LOOKUP:
	  case NamingConstants.UNBIND:
	  case NamingConstants.BIND:
	  case NamingConstants.REBIND:
	    if (action <= _action) 
              _retVal = true;
	    break;
	  // Create-context is covered only by a cached create-context, rebind or bind: cached 2 with a
	  // request of 6 gives true, cached 3 gives false.
	  case NamingConstants.CREATE_CTX:
	    if (action == _action ||_action ==  NamingConstants.REBIND
	       ||_action ==  NamingConstants.BIND)
              _retVal = true;
	    break;
	  default:
	    break;
        }
      }
    }
    return _retVal;
  }
  
  private boolean authorizeRequest(int action, Name name) 
    throws NamingException {
    boolean _retVal = false;
    // Authorization applies only when this system property is set to something other than "false"
    // (case ignored); if it is unset or "FALSE", every request is allowed.
    String _performAuthorization =
      System.getProperty("jrun.naming.authorization");
    if (_performAuthorization != null &&
      !_performAuthorization.equalsIgnoreCase("false")) {
      JNDIPermission _permissionToCheck = null;
      String _lookupName = this.getLookupNameAsString(name);

      // A covering cached grant answers without calling the authorization manager.
      if(this.checkAuthorizationCache(_lookupName, action)) {
	_retVal = true;
      }
      else {
        switch (action) {
        case NamingConstants.LOOKUP:
	  // This name is allowed to every caller without a permission check or caching.
	  if ("jrun.server.cluster.name".equalsIgnoreCase(_lookupName)) {
            // the cluster name lookup is always allowed
	    return true;
	  }
	  _permissionToCheck = new JNDIPermission(_lookupName, "lookup");
            break;
        case NamingConstants.BIND:
	  _permissionToCheck = new JNDIPermission(_lookupName, "bind");
            break;
        case NamingConstants.UNBIND:
	  _permissionToCheck = new JNDIPermission(_lookupName, "unbind");
            break;
        case NamingConstants.REBIND:
	  _permissionToCheck = new JNDIPermission(_lookupName, "rebind");
            break;
        case NamingConstants.CREATE_CTX:
	  _permissionToCheck = new JNDIPermission(_lookupName, "create-context");
            break;
        default:
	  _retVal = true;
      }
      // The manager is located once and kept in a static field for all instances.
      JRunAuthorizationManager _manager = this.getAuthorizationManager();
      try {
        // The check uses the security id that the calling public method put on this thread.
        _retVal = _manager.checkAuthorization(securityId.get(), _permissionToCheck);
	// A grant is cached only when this instance's flag is not already set.
	if (_retVal && !authCacheSet) {
          this.setAuthorizationCache(_lookupName, action);
        }
      }
      catch (JRunSecurityException jrse) {
        new NoPermissionException(RB.getString(this, 
	"ContextManager.AnauthorizedAccess", jrse));
      }
    }
  }
  else {
    _retVal = true;
  }
  return _retVal;
}

  /**
   * Combines the prefix and the name into a full name: prefix [env] with name [jdbc, ds] gives
   * [env, jdbc, ds], which NamingParser renders as a string; the result is null if a
   * NamingException occurs.
   */
  private String getLookupNameAsString(Name name) {
    String _strName = null;
    Name _fullName = null;
    try {
      _fullName = (Name) this.prefix.clone();
      _fullName.addAll(name);
      _strName = parser.parse(_fullName);
    }
    catch(NamingException ne) {
    }
    return _strName;
  }
   
  private synchronized JRunAuthorizationManager getAuthorizationManager() 
  throws NamingException {
    JRunAuthorizationManager result = null;
    // The lookup is retried on every call until it yields a manager, because a null result leaves
    // the static field null.
    if (this.authManager_==null) {
      try {
        ObjectInstance objectInstance =
          findObjectInstance("JRunAuthorizationManager", true);
	// Prefers this service's own MBean server and falls back to JRun's global server; either way
	// the "getJRunService" operation on the authorization manager's MBean returns the service
	// object.
	if (server!=null) {
          result = (JRunAuthorizationManager)server.invoke(
          objectInstance.getObjectName(), "getJRunService",
          null, new String[0]);
	} else if (JRun.server!=null){
          result = (JRunAuthorizationManager)JRun.server.invoke(
          objectInstance.getObjectName(), "getJRunService",
          null, new String[0]);
        }
        if (result==null) {
          getLogger().logError(RB.getString(this, "JRunNaming.FailToLocate","JRunAuthorizationManager"));
        }
      }
      catch (Exception exception) {
        // Any failure in locating or invoking the MBean becomes a NamingException that carries
        // only the original message.
        throw new NamingException(exception.getMessage());
      }
      this.authManager_ = result;
    }
    return this.authManager_;
  }
}
