package jrun.naming;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.ConnectException;
import java.net.Socket;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.naming.AuthenticationException;
import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.ServiceUnavailableException;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;
import javax.rmi.PortableRemoteObject;

import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityException;

import solberel.cluster.ClusterManager;
import solberel.cluster.ServerInfo;
import solberel.kernel.JRun;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.util.IPUtil;
import solberel.util.NetUtil;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * The JRunNamingContext.
 * <BR><BR>
 * This is the client-side handler for JNDI access to the JRun Naming Service.
 * Most operations are delegated to a JRun naming server.
 *
 * This also supports JNDI federation for external NameServices such as COSNaming
 * (e.g. CORBA).
 */
public class JRunNamingContext
  implements Context, NamingConstants, Serializable
{


// Private Constants:

  // The default null prefix.
  private static Name nullBaseNamePrefix = null;

  // Static optimization caching (only IP address strings are used):
  private static Map hostToIpMap = Collections.synchronizedMap(new HashMap());

  // Initialize nullBaseNamePrefix:
  static
  {
    try {
      nullBaseNamePrefix = (new NamingParser()).parse("");
    } catch (NamingException e) {}
  }

  // Static persistent map to track all contact proxies (including SoftReferences):
  private static Map cachedProxies = new HashMap();


// Private Variables:

  // The stub-based Context proxy.
  ContextProxy contextProxy;

  private VMID vmID;

  // The context's environment.
  Hashtable env;

  // The context's name prefix (in the overall namespace).
  Name prefix;

  // The Provider URL to be used when no binary proxy is available.
  private String providerURL;

  // Cached security ID (placed into the context requests as needed).
  private NameParser parser = new NamingParser();
  private Object securityID;

  // principal is the username  
  Object principal;

  private boolean useSecurityId = false;

  // Cached ctx for COSNaming access (iiop):
  private Context cnctx;

  // Cached provider URL for iiop access:
  private String iiopProviderURL;

  // The in-process (local) Context (by-reference access):
  private static ContextProxy localContext;


  /**
   * Constructor taking an environment.
   *
   * @param env the environment to be used for this Context
   * @throws NamingException if there was a problem parsing the env
   */
  public JRunNamingContext(Hashtable env)
    throws NamingException
  {
    this( env, null, null, null );
  }


  /**
   * Constructor taking a name prefix and a context proxy.
   * <BR>
   * This constructor is NOT meant for public use.
   *
   * @param baseName the name of the Context (e.g. 'ejb, or '' [ejb root])
   * @param proxy the ContextProxy [generally returned from the root Context lookup]
   */
  public JRunNamingContext(Hashtable env, Name baseName, ContextProxy proxy)
    throws NamingException
  {
    this( env, baseName, proxy, null );
  }

  /**
   * Constructor taking a name prefix and a context proxy.
   * This constructor is NOT meant for public use.
   *
   * @param baseName the name of the Context (e.g. 'ejb, or '' [ejb root])
   * @param proxy the ContextProxy
   * @param ctx context to copy context values from
   */
  public JRunNamingContext(Hashtable env, Name baseName, ContextProxy proxy, JRunNamingContext ctx)
    throws NamingException
  {
    if ( baseName == null )
      prefix = nullBaseNamePrefix;
    else
      prefix = baseName;

    if ( env != null )
      this.env = env;
    else
      this.env = new Hashtable();

    contextProxy = proxy;

    // copy everything over from ctx if not null
    if ( ctx != null )
    {
      // copy provider url over
      providerURL = ctx.getProviderURL();

      setSecurityID(ctx.getSecurityID());

      principal = ctx.principal;
      Iterator iter = ctx.getEnvironment().keySet().iterator();     // shallow copy
      while (iter.hasNext())
      {
        Object key = iter.next();
	this.env.put(key, ctx.getEnvironment().get(key));
      }
    }
  }  



  /**
   * Rebinds the specified name to an object.
   * This operation will replace any existing binding.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @param obj the bound object
   * @throws NamingException if there was a naming error
   */
  public void rebind(String name, Object obj)
    throws NamingException
  {
    rebind( getNameParser(name).parse(name), obj );
  }

  /**
   * Rebinds the specified name to an object.
   * This operation will replace any existing binding.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @param obj the bound object
   * @throws NamingException if there was a naming error
   */
  public void rebind( Name name, Object obj )
    throws NamingException
  {
    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy( env );

    String className = obj.getClass().getName();
    boolean bound = false;

    try {

      if ( obj instanceof Referenceable )
        obj = ((Referenceable)obj).getReference();

      if ( obj instanceof Reference ) {

        // A Reference is a Java reference to an *external* object:
        className = ((Reference)obj).getClassName();

        // Note the Reference is passed to the naming service as an object,
        // as opposed to [in other methods below] a Marshalled object.

        try {
          proxy.rebind( getAbsoluteName(name), obj, className, securityID );
          bound = true;
        }

        catch (RemoteException re)
        {
          // RemoteException means we lost our naming service.
          // clear proxy info (from referrant) & throw exception.

          proxy = null;
          removeContextProxy( env );

          NamingException ex = new CommunicationException();
          ex.setRootCause( re );
          throw ex;
        }
      }

      // CORBA objects are bound through COSNaming.
      else if ( obj instanceof org.omg.CORBA.Object ) {
        iiopOperation(name, obj, "rebind");
        bound = true;        
      }

      // If obj is a Remote reference, one can always propagate a stub,
      // thus avoiding the MarshalledObject rebinding below.
      else if ( obj instanceof Remote )
      {
        // turn this object into a stub for binding
        try {
          Remote stub = PortableRemoteObject.toStub((Remote)obj);
          if (stub != null)
          {
            iiopOperation(name, obj, "rebind");
          }          
          bound = true;
        } catch (Exception ne) {
          // intentionally do nothing -- obj not a stub
        }
      }

      if ( !bound )
      {
        //------- REMOTE

        if ( proxy != localContext )
        {
          try {
            obj = new MarshalledObject( obj );
          } catch (NotSerializableException nse) {
            NamingException ne = new NamingException( RB.getString(JRunNamingContext.class, "JRunNamingContext.cannotBind",name.toString()) );
            ne.setRootCause( new NotSerializableException() );
            throw ne;
          }
        }

        try
        {
          proxy.rebind( getAbsoluteName(name), obj, className, securityID );
        }
        catch (RemoteException re)
        {
          // RemoteException means we lost our naming service.
          // clear proxy info (from referrant) & throw exception.

          proxy = null;
          removeContextProxy( env );

          NamingException ex = new CommunicationException();
          ex.setRootCause( re );
          throw ex;
        }
      }
    }

    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      cctx.rebind(cpe.getRemainingName(), obj);
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy( env );
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
  }                                                        

  private void iiopOperation(Name name, Object obj, String operation) throws NamingException
  {
    // must get the pertinent iiop URL (if enabled).  Note this
    // avoids a per-lookup cost in the case of no iiop.
    if ( iiopProviderURL == null )
    {

      try {
        iiopProviderURL = getContextProxy( env ).getIIOPProviderURL();
      } catch (RemoteException rex) {}
    }

    if ( iiopProviderURL != null )
    {
      Reference refr = new Reference( "javax.naming.Context", new StringRefAddr("nns","iiop") );
      refr.add( new StringRefAddr("URL",iiopProviderURL+"/"+name) );

      if (operation.equals("rebind"))
      {
        // COSNaming ctx operation:        
        getCOSNamingCtx().rebind( name, obj );

        // propagate linked ref:
        rebind( name, refr );
      } 

      else if (operation.equals("bind"))
      {
        // COSNaming ctx operation:        
        getCOSNamingCtx().bind( name, obj );

        // propagate linked ref:
        bind( name, refr );
      }
    }

    else {
      
      // no iiop URL available
      throw new NamingException( "Unable to craft a Reference to federated COSNaming (no host)" );
    }

  }

  /**
   * Binds the specified name to an object.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @param obj the bound object
   * @throws NamingException if there was a naming error
   */
  public void bind(String name, Object obj)
    throws NamingException
  {
    bind( getNameParser(name).parse(name), obj );
  }

  /**
   * Binds the specified name to an object.
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @param obj the bound object
   * @throws NamingException if there was a naming error
   */
  public void bind( Name name, Object obj )
    throws NamingException
  {
    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy( env );

    String className = obj.getClass().getName();
    boolean bound = false;

    try {

      if ( obj instanceof Referenceable )
        obj = ((Referenceable)obj).getReference();

      // Note: javax.naming.Reference has subclasses (e.g. LinkRef)

      if ( obj instanceof Reference ) {

        // A Reference is a Java reference to an *external* object:
        className = ((Reference)obj).getClassName();

        // Note the Reference is passed to the naming service as an object,
        // as opposed to [in other methods below] a Marshalled object.

        try {
          proxy.bind( getAbsoluteName(name), obj, className, securityID );
          bound = true;
        }

        catch (RemoteException re)
        {
          // RemoteException means we lost our naming service.
          // clear proxy info (from referrant) & throw exception.

          proxy = null;
          removeContextProxy( env );

          NamingException ex = new CommunicationException();
          ex.setRootCause( re );
          throw ex;
        }
      }

      // CORBA objects are bound through COSNaming.
      else if ( obj instanceof org.omg.CORBA.Object ) {
        iiopOperation(name, obj, "bind");
        bound = true;
      }

      // If obj is a Remote reference, one can always propagate a stub,
      // thus avoiding the MarshalledObject rebinding below.
      else if ( obj instanceof Remote )
      {
        // turn this object into a stub for binding
        try {
          Remote stub = PortableRemoteObject.toStub((Remote)obj);
          if (stub != null)
          {
            iiopOperation(name, obj, "bind");
          }
          bound = true;
        } catch (Exception ne) {
          // intentionally do nothing -- obj not a stub
        }
      }

      if ( !bound )
      {
        //------- REMOTE

        if ( proxy != localContext )
        {
          try {
            obj = new MarshalledObject( obj );
          } catch (NotSerializableException nse) {
            NamingException ne = new NamingException( RB.getString(JRunNamingContext.class, "JRunNamingContext.cannotBind",name.toString()) );
            ne.setRootCause( new NotSerializableException() );
            throw ne;
          }
        }

        try
        {
          proxy.bind( getAbsoluteName(name), obj, className, securityID );
        }
        catch (RemoteException re)
        {
          // RemoteException means we lost our naming service.
          // clear proxy info (from referrant) & throw exception.

          proxy = null;
          removeContextProxy( env );

          NamingException ex = new CommunicationException();
          ex.setRootCause( re );
          throw ex;
        }
      }
    }

    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      cctx.bind(cpe.getRemainingName(), obj);
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy( env );
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
  }


  /**
   * Looks up the object associated with the specified name.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @return the object associated with the name
   * @throws NamingException if there was a naming error
   */
  public Object lookup(String name)
    throws NamingException
  {
    Object _obj = null;
    Name _name = null;
    boolean _cleanOnExit = false;
    
    // Targeted request for the cluster name: handled as a read-only request.
    if (name != null && name.equalsIgnoreCase("jrun.server.cluster.name"))
    {
      env.put("jrun.naming.readOnly", "true");
      _cleanOnExit = true;
    }
    
    try
    {
      if (_cleanOnExit)
      {
        _name = getNameParser(name).parse(name);
        _obj = lookup(_name);
      } else {
        _obj = lookup( getNameParser(name).parse(name) );
      }

    } finally {

      if (_cleanOnExit)
      {
        // Request is done with current contextProxy; unset securityID to force re-auth
        removeContextProxy(getEnv(_name));
        contextProxy = null;    
        env.remove("jrun.naming.readOnly");        
        securityID = null;
      }
    }
    return _obj;
  }


  /**
   * Looks up the object associated with the specified name.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @return the object associated with the name
   * @throws NamingException if there was a naming error
   */
  public Object lookup( Name name )
    throws NamingException
  {
    // handle 'self' case.
    if ( name.isEmpty() )
      return new JRunNamingContext( env, prefix, contextProxy, this);

    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy( env );

    try {

      Name n = getAbsoluteName(name);
      Object obj = null;

      try {

	// may return a MarshalledObject
	obj = proxy.lookup( n, securityID );
      }

      catch (RemoteException re)
      {
        // RemoteException means we lost our naming service, and
        // we should clear proxy info (from referrant) & throw exception.

        proxy = null;
        removeContextProxy( env );

        NamingException ex = new CommunicationException();
        ex.setRootCause( re );
        throw ex;
      }

      // Recursively unwind marshalled objects.
      while ( obj instanceof MarshalledObject ) {
        obj = ((MarshalledObject)obj).get();
      }

      if (obj instanceof Context)
      {
         JRunNamingContext jrunCtx = (JRunNamingContext)obj;
         // An empty environment is replaced by this context's environment (by reference).
         if (jrunCtx.getEnvironment().size() < 1)
           jrunCtx.env = this.env;

         // Wrap the returned context into a new client-side context
         // with its environment, prefix and proxy.
         JRunNamingContext newJrunCtx = new JRunNamingContext(jrunCtx.env, jrunCtx.prefix, jrunCtx.contextProxy,jrunCtx);
	 newJrunCtx.setSecurityID(securityID);

	 return newJrunCtx;	 
      }

      else if ( obj instanceof ResolveResult )
      {
	// continue along federated contexts if possible.
	try {

          Object resolveRes = ((ResolveResult)obj).getResolvedObj();

          if (resolveRes instanceof LinkRef)
          {
            String ref = ((LinkRef)resolveRes).getLinkName();
            if (Trace.jndi)
              Trace.trace("Resolving link ref: " + ref);
            try {
              Context ctx;
              if (ref.startsWith("./"))
                ctx = (Context) lookup(ref.substring(2));
              else
                ctx = (Context) new InitialContext(env).lookup(ref);
              return ctx.lookup(((ResolveResult)obj).getRemainingName());
            } catch (ClassCastException e) {
              throw new NotContextException(RB.getString(JRunNamingContext.class, "JRunNamingContext.notContext",ref));
            }
          }
          else {
            try {
              Context ctx = (Context) NamingManager.getObjectInstance(resolveRes, getAbsoluteName(name), this, env);
              return ctx.lookup(((ResolveResult)obj).getRemainingName());
            } catch (ClassCastException e) {
              throw new NotContextException();
            }
          }

        } catch (Exception e) {

	  if (e instanceof NamingException) throw (NamingException) e;

	  // unexpected error
	  NamingException ex = new NamingException( RB.getString(JRunNamingContext.class, "JRunNamingContext.dereferenceFailure",e.getMessage()) );
	  ex.setRootCause( e );
	  throw ex;
        }
      }

      else if (obj instanceof LinkRef)
      {

        // Link names take the form: "./local/path" or a name for a new InitialContext
        try {

          String ref = ((LinkRef)obj).getLinkName();

          // is non-federated path relative to root.
          if (ref.startsWith("./"))
            return lookup( ref.substring(2) );
          else
            return (new InitialContext(env)).lookup(ref);
        }

        catch (Exception e) {

   	  if (e instanceof NamingException) throw (NamingException) e;

	  // unexpected error
	  NamingException ex = new NamingException( RB.getString(JRunNamingContext.class, "JRunNamingContext.linkRefError",name.toString(),e.getMessage()) );
	  ex.setRootCause( e );
	  throw ex;
        }
      }

      else if ( obj instanceof Reference )
      {        
        try {
          return NamingManager.getObjectInstance(obj, getAbsoluteName(name), this, env);
        } catch (Exception e) {

	  if (e instanceof NamingException) throw (NamingException) e;

	  // unexpected error
	  NamingException ex = new NamingException( RB.getString(JRunNamingContext.class, "JRunNamingContext.dereferenceFailure",e.getMessage()) );
	  ex.setRootCause( e );
	  throw ex;
        }
      }

      // Secure bindings get the provider URL and security ID
      else if ( obj instanceof SecureBinding )
      {
        SecureBinding secureBinding = (SecureBinding) obj;
        secureBinding.setProviderURL(env == this.env ? providerURL : (String) env.get(Context.PROVIDER_URL));
        secureBinding.setSecurityID(securityID);
      }
      
      return obj;
    }

    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      return cctx.lookup(cpe.getRemainingName());
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy( env );

      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
    catch (ClassNotFoundException e)
    {
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }

  }

  /**
   * Unbinds the specified name from the object associated with that name.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name of the binding
   * @throws NamingException if there was a naming error
   */
  public void unbind(String name)
    throws NamingException
  {
    unbind( getNameParser(name).parse(name) );
  }

  /**
   * Unbinds the specified name from the object associated with that name.
   *
   * @param name the name of the binding
   * @throws NamingException if there was a naming error
   */
  public void unbind( Name name )
    throws NamingException
  {
    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy(env);
    try {
      proxy.unbind( getAbsoluteName(name), securityID );
    }
    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      cctx.unbind(cpe.getRemainingName());
    }
    catch (RemoteException re)
    {
      // RemoteException means we lost our naming service.
      // clear proxy info (from referrant) & throw exception.

      proxy = null;
      removeContextProxy(env);
      NamingException ex = new CommunicationException();
      ex.setRootCause( re );
      throw ex;
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy(env);
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
  }


  /**
   * Renames the specified name to the specified new name.
   * <BR>
   * The specified names are relative to the context's prefix.
   *
   * @param oldname an oldname
   * @param newname an newname
   * @throws NamingException if there was a naming error
   */
  public void rename(String oldname, String newname)
    throws NamingException
  {
    rename( getNameParser(oldname).parse(oldname), getNameParser(newname).parse(newname) );
  }

  /**
   * Renames the specified name to the specified new name.
   *
   * @param oldName an oldname
   * @param newName an newname
   * @throws NamingException if there was a naming error
   */
  public void rename( Name oldName, Name newName )
    throws NamingException
  {
    rebind( newName, lookup(oldName) );
    unbind( oldName );
  }


  /**
   * Lists all the names and classNames of all bindings available in the context.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name argument
   * @return a NamingEnumeration of NameClassPairs
   * @throws NamingException if there was a naming error
   */
  public NamingEnumeration list(String name)
    throws NamingException
  {
    return list( getNameParser(name).parse(name) );
  }

  /**
   * Lists all the names and classNames of all bindings available in the context.
   *
   * @param name the name argument
   * @return a NamingEnumeration of NameClassPairs
   * @throws NamingException if there was a naming error
   */
  public NamingEnumeration list( Name name )
    throws NamingException
  {
    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy( env );
    try {
      return new JRunNamingEnumeration( proxy.list(getAbsoluteName(name), securityID) );
    }
    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      return cctx.list(cpe.getRemainingName());
    }    
    catch (RemoteException re)
    {
      // RemoteException means we lost our naming service.
      // clear proxy info (from referrant) & throw exception.

      proxy = null;
      removeContextProxy(env);

      NamingException ex = new CommunicationException();
      ex.setRootCause( re );
      throw ex;
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy(env);
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
  }


  /**
   * Lists all the names and objects of all bindings available in the context.
   * <BR>
   * The specified name is relative to the context's prefix.
   *
   * @param name the name argument
   * @return a NamingEnumeration of Bindings
   * @throws NamingException if there was a naming error
   */
  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
    return listBindings( getNameParser(name).parse(name) );
  }

  /**
   * Lists all the names and objects of all bindings available in the context.
   *
   * @param name the name argument
   * @return a NamingEnumeration of Bindings
   * @throws NamingException if there was a naming error
   */
  public NamingEnumeration listBindings( Name name )
    throws NamingException
  {
    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy( env );
    try {

      // first iteration over all fetched bindings, then undo any marshalled objects.
      Collection bindings = proxy.listBindings(getAbsoluteName(name), securityID);

      Collection realBindings = new ArrayList( bindings.size() );
      Iterator myEnum = bindings.iterator();

      while ( myEnum.hasNext() )
      {
        Binding binding = (Binding)myEnum.next();
        Object obj = binding.getObject();
        
        if ( obj instanceof MarshalledObject )
        {
          try {
            obj = ((MarshalledObject)obj).get();            
          } catch (ClassNotFoundException e) {
            NamingException ex = new CommunicationException();
            ex.setRootCause( e );
            throw ex;
          }          
        }
		
        realBindings.add( new Binding(binding.getName(),binding.getClassName(),obj) );		  
      }
	  
      return new JRunNamingEnumeration( realBindings );
    }
    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      return cctx.listBindings(cpe.getRemainingName());
    }
    catch (RemoteException re)
    {
      // RemoteException means we lost our naming service.
      // clear proxy info (from referrant) & throw exception.

      proxy = null;
      removeContextProxy(env);

      NamingException ex = new CommunicationException();
      ex.setRootCause( re );
      throw ex;
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy(env);
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
  }


  /**
   * Composes the concatenation of the specified name and prefix.
   *
   * @param name the name
   * @param prefix the prefix
   * @return the composed name
   * @throws NamingException if there was a naming error
   */
  public String composeName( String name, String prefix )
    throws NamingException
  {
    Name result = composeName( parser.parse(name), parser.parse(prefix) );
    return result.toString();
  }

  /**
   * Composes the concatenation of the specified name and prefix.
   *
   * @param name the name
   * @param prefix the prefix
   * @return the composed name
   * @throws NamingException if there was a naming error
   */
  public Name composeName( Name name, Name prefix )
    throws NamingException
  {
    Name result = (Name) prefix.clone();
    result.addAll( name );
    return result;
  }

  /**
   * Returns a NameParser.
   *
   * @param name the name of the context argument
   * @return NameParser
   * @see NameParser
   * @throws NamingException if there was a naming error
   */
  public NameParser getNameParser( String name )
    throws NamingException
  {
    return parser;
  }

  /**
   * Returns a NameParser.
   *
   * @param name the name of the context argument
   * @return NameParser
   * @see NameParser
   * @throws NamingException if there was a naming error
   */
  public NameParser getNameParser(Name name)
    throws NamingException
  {
    return getNameParser( name.toString() );
  }


  /**
   * Creates and binds a new context along with returning it.
   * <BR>
   * The binding and the new context are specified relative to the context's prefix.
   *
   * @param name the name of the new subcontext
   * @return the newly created context, or null
   * @throws NamingException if there was a naming error
   */
  public Context createSubcontext( String name )
    throws NamingException
  {
    return createSubcontext( getNameParser(name).parse(name) );
  }


  /**
   * Creates and binds a new context along with returning it.
   *
   * @param name the name of the new subcontext
   * @return the newly created context, or null
   * @throws NamingException if there was a naming error
   */
  public Context createSubcontext(Name name)
    throws NamingException
  {
    Hashtable env = getEnv(name);
    ContextProxy proxy = getContextProxy( env );
    try {
      JRunNamingContext subContext = (JRunNamingContext) proxy.createSubcontext(getAbsoluteName(name), env, securityID);
       if (contextProxy != null && env == this.env) 
         subContext.contextProxy = contextProxy; // reuse this context's proxy
       return subContext;
    }
    catch (CannotProceedException cpe)
    {
      cpe.setEnvironment(env);
      Context cctx = NamingManager.getContinuationContext(cpe);
      return cctx.createSubcontext(cpe.getRemainingName());
    }
    catch (RemoteException re)
    {
      // RemoteException means we lost our naming service.
      // clear proxy info (from referrant) & throw exception.

      proxy = null;
      removeContextProxy(env);

      NamingException ex = new CommunicationException();
      ex.setRootCause( re );
      throw ex;
    }
    catch (IOException e)
    {
      proxy = null;
      removeContextProxy(env);
      NamingException ex = new CommunicationException();
      ex.setRootCause( e );
      throw ex;
    }
  }

  /**
   * Adds a new environment property to the environment of this naming context.
   *
   * @param propName a string representing the name of the environment property to be added
   * @param propVal the environment property to be added
   * @return the environment property value associated with propName prior to the request or null
   * @throws NamingException if there was a naming error
   */
  public Object addToEnvironment(String propName, Object propVal)
    throws NamingException
  {
    Object old = env.get(propName);
    env.put(propName, propVal);
    return old;
  }


  /**
   * Removes an environment property from the environment of this naming context.
   *
   * @param propName a string representing the name of the environment property to be removed
   * @return the environment property value associated with propName prior to the request or null
   * @throws NamingException if there was a naming error
   */
  public Object removeFromEnvironment( String propName )
    throws NamingException
  {
    return env.remove(propName);
  }


  /**
   * Retrieves the environment for this naming context.
   *
   * @return a hashtable representing the jndi environment .  The table is empty if no environment.
   * @throws NamingException if there was a naming error
   */
  public Hashtable getEnvironment()
    throws NamingException
  {
    return env;
  }



  /**
   * Closes this naming context.
   *
   * @throws NamingException if there was a naming error
   */
  public void close()
    throws NamingException
  {
    env = null;
    contextProxy = null;
  }


  /**
   * Get the full name of this namespace.
   *
   * @return String
   * @throws NamingException if there was a naming error
   */
  public String getNameInNamespace()
    throws NamingException
  {
    return prefix.toString();
  }


  /**
   * Destroying a subcontext is not supported.
   *
   * @param name the name of the child subcontext (relative to the parent)
   * @throws NamingException always
   */
  public void destroySubcontext(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException();
  }


  /**
   * Destroying a subcontext is not supported.
   *
   * @param name the name of the child subcontext (relative to the parent)
   * @throws NamingException always
   */
  public void destroySubcontext(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException();
  }


  /**
   * Will always throw a NamingException ...
   */
  public Object lookupLink(String name)
    throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  /**
   * Will always throw a NamingException ...
   */
  public Object lookupLink(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  /**
   * Invokes a selected raw operation from within a JNDI context.
   * Contacts a host using the provided JNDI context.
   * @throws Exception If anything goes wrong in the connection or transmission.
   */
  public ArrayList rawNamingOperation ( int op,
                                        boolean singleServer,
                                        String serverName )
    throws Exception
  {
    ArrayList stubs = null;
    String host = "localhost";

    Hashtable authEnv = (Hashtable)env.clone();

    // 0: fetch stubs, 1: authenticate
    if (op == 0)
      authEnv.put( "jrun.naming.stubs.only","true");

    else if (op == 1)
      authEnv.put( "jrun.naming.auth.only","true");

    else
      throw new NamingException( RB.getString(JRunNamingContext.class, "JRunNamingContext.invalidOp") );

    if ( singleServer )
    {
      authEnv.put( "jrun.naming.pinnedrequest","true");

      if ( serverName != null &&
           !serverName.equals(ServerInfo.UNKNOWN_NAME) )
        
        authEnv.put( "jrun.naming.pinnedrequest",serverName);
    }    

    if (providerURL == null)
      providerURL = (String) env.get(Context.PROVIDER_URL);
    
    // Try each provider of a list in turn
    if (providerURL.indexOf(",") != -1)
    {
      StringTokenizer st = new StringTokenizer(providerURL,",");
      while(st.hasMoreTokens())
      {
        String provider = st.nextToken();
        try 
        {
          stubs = connectToProvider(provider,authEnv);
          return stubs;
        } 
        catch (Exception ce) 
        {
          // try the next provider; throw the last exception if none is left
          if (!st.hasMoreTokens())
            throw ce;
        }
      }      
    }
    else
    {
      stubs = connectToProvider(providerURL,authEnv);
      return stubs;
    }
    return stubs;
  }

  private ArrayList connectToProvider(String provider, Hashtable authEnv) throws Exception
  {
    String host = IPUtil.getHost(provider);
    
    // Use default 1099 port, if not set explicitly in url
    int port = DEFAULT_PORT;
    int port1 = IPUtil.getPort(provider);
    if (port1 != -1)
      port = port1;
    
    return (ArrayList)connectToNameServer(host,port,authEnv);
  }

  /**
   * Invokes a selected raw operation from within a JNDI context.
   * Contacts a host using the provided JNDI context.
   * @throws Exception If anything goes wrong in the connection or transmission.
   */
  public ArrayList rawNamingOperation ( int op,
                                        boolean singleServer )
    throws Exception
  {
    return rawNamingOperation(op,singleServer,null);
  }


  // JRun Specific:

  /**
   * Changes this context to use a security ID as opposed to default behavior
   * (i.e. use only when a principal and/or credential are not available).
   */
  void setUseSecurityId( boolean flag )
  {
    useSecurityId = flag;
  }


  /**
   * This method will determine the correct remote reference from the environment.
   */
  private ContextProxy getContextProxy( Hashtable env )
    throws NamingException
  {
    ContextProxy ctx = null;
    boolean useLocal = false;
    VMID ctxVMID = null;
    boolean localJNDI = System.getProperty("jrun.naming.local","false").equals("true");
    
    try {
  
      // a) Use existing stub if available (not for a name that carries its own provider).
      if ( contextProxy != null && env == this.env )
      {
        ctx = contextProxy;
        ctxVMID = ctx.getVMID();
      }
  
      // b) Try to use a local reference (null stub case).
      else {
  
        // check environment variable for local
        String local = (String)env.get("jrun.naming.local");
        if ( local != null )
          localJNDI = local.equals("true");
  
        if ( localJNDI )
        {
          // Note getLocalContextProxy checks for null localContext, and throws ConfigurationException
          ctx = getLocalContextProxy();
          ctxVMID = ctx.getVMID();
        }
  
        // c) Remote Binary Object (remote access)
        else {
  
          if ( env.get(Context.PROVIDER_URL) == null )
            throw new ConfigurationException( RB.getString(JRunNamingContext.class, "JRunNamingContext.noProvider") );
          
          String host = "localhost";
          // Use default 1099 port, if not set explicitly in url
          int port = DEFAULT_PORT;
          
          // provider url may be null if we are looking up off of
          // the context and not off of the initial context
          if (providerURL == null)
            providerURL = (String) this.env.get(Context.PROVIDER_URL);         
          // a name that carries its own provider goes to that provider
          String url = (env == this.env) ? providerURL : (String) env.get(Context.PROVIDER_URL);
          
          // see if we'd get a local ref (e.g. server == provider).  check for loopback address as well as for
          // agreement between local port and provider port.  If so, then use local, but still parse URL.
          // do this check only if not in clustered mode.
          if (!ClusterManager.PROCESS_CLUSTERED && JRun.getServerName() != null)
          {
            if (url.indexOf("localhost") >= 0 ||
                url.indexOf("127.0.0.1") >= 0 ||
                url.indexOf("[::1]") >= 0 ||
                url.indexOf("[0:0:0:0:0:0:0:1]") >= 0)
            {
               int localPort = NamingService.getServerPort();
               StringTokenizer st = new StringTokenizer(url,",",false);
               while(st.hasMoreTokens())
               {
                 String provider = st.nextToken();
                 if (provider != null && (provider.indexOf("localhost") >= 0 || 
                                          provider.indexOf("127.0.0.1") >= 0 ||
                                          provider.indexOf("[::1]") >= 0 ||
                                          provider.indexOf("[0:0:0:0:0:0:0:1]") >= 0))
                 {
                   port = DEFAULT_PORT;
                   host = IPUtil.getHost(provider);
                   int iport = IPUtil.getPort(provider);
                   if (iport != -1) port = iport;

                   if (localPort == port)
                   {
                     useLocal = true;
                     break;
                   }
                 }
               }
            }
          }
          
          
          if (!useLocal)
          {
            StringTokenizer st = new StringTokenizer(url,",");
            while(st.hasMoreTokens())
            {
              String provider = st.nextToken();
              host = IPUtil.getHost(provider);
              int iport = IPUtil.getPort(provider);
              if (iport != -1) port = iport;
              
              try {
                ctx = getRemoteContextProxy(host,port,env);
                ctxVMID = ctx.getVMID();
                break;
              } catch (Exception ce) 
              {
                // catch all exceptions if this a provider url list.
                // throw last exception if none others are better.
                if(!st.hasMoreTokens())
                {
                  throw ce;                  
                }
              }
            }
          }
  
          if ( useLocal || isProxyInProcess( ctxVMID, ctx ) )
          {
            // use localized proxy (by-ref).
            ctx = getLocalContextProxy();
            ctxVMID = ctx.getVMID();
          }
        }
      }
  
    } catch (NamingException ne) {
      throw ne;
    } catch (Exception e) {
      if ( e instanceof RemoteException ) removeContextProxy( env );
      NamingException ne = new NamingException();
      ne.setRootCause( e );
      throw ne;
    }
  
    // read-only requests are not authenticated
    if (!env.containsKey("jrun.naming.readOnly"))
      authenticate( ctxVMID, ctx);
  
    // sync up securityId if not already set:
    if (securityID == null)
      securityID = "Anonymous";
  
    if ( useLocal || (ctx instanceof ContextManager) )
      ((ContextManager)ctx).setSecurityID(securityID);
    else if ( ctx instanceof SecureBinding )
      ((SecureBinding)ctx).setSecurityID(securityID);
  
    return ctx;
  }

  // invoked to add entry to Proxy cache
  private void addContextProxy(String name, ContextProxy proxy) {
    synchronized(JRunNamingContext.class) {
      cachedProxies.put( name, new SoftReference(proxy) );
    }
  }

  // removal of the cached ContextProxy of each provider in env
  private void removeContextProxy( Hashtable env)
  {
    // There can be more than one provider in the URL.

    String host = "localhost";
    int port = DEFAULT_PORT;
    
    if (env.get(Context.PROVIDER_URL) != null)
    {
      String allProviders = (String)env.get(Context.PROVIDER_URL);
      if (allProviders.indexOf(",") != -1)
      {
        StringTokenizer st = new StringTokenizer(allProviders,",");
        while(st.hasMoreTokens())
        {
          String provider = st.nextToken();
          host = IPUtil.getHost(provider);
          
          // Use default 1099 port, if not set explicitly in url
          int port1 = IPUtil.getPort(provider);
          if (port1 != -1) port = port1;    
          
          removeContextProxy(host,port);
        }
      }
      else
      {
        host = IPUtil.getHost(allProviders);          
        // Use default 1099 port, if not set explicitly in url
        int port1 = IPUtil.getPort(allProviders);
        if (port1 != -1) port = port1;    

        removeContextProxy(host,port);
      }
    }
  }

  // invoked to remove entry from Proxy cache
  private void removeContextProxy( String host, int port )
  {
    synchronized(JRunNamingContext.class) {

      StringBuffer key = new StringBuffer(host);
      key.append(":");
      key.append(port);

      if (cachedProxies.containsKey(key.toString()))
        cachedProxies.remove(key.toString());
    }
  }

  // creates (caching if previously non-null) a cos naming ctx.
  private Context getCOSNamingCtx()
    throws NamingException
  {
    if ( cnctx == null )
    {
      Hashtable env = new Hashtable();

      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
      env.put(Context.PROVIDER_URL, iiopProviderURL);

      cnctx = new InitialContext(env);
    }

    return cnctx;
  }

  // Checks for non-null local ref:
  private ContextProxy getLocalContextProxy()
    throws ConfigurationException
  {
    if ( localContext == null )
      throw new ConfigurationException( RB.getString(JRunNamingContext.class, "JRunNamingContext.noLocalProvider") );

    return localContext;
  }

  // Compares the VM identifier with this VM's
  private boolean isProxyInProcess( VMID vmID, ContextProxy proxy )
  {
    boolean proxyLocal = false;
    
    if (JRun.getVMID().equals(vmID))
      proxyLocal = true;

    return proxyLocal;
  }
  
  private ContextProxy getRemoteContextProxy( String host, int port, Hashtable environment )
    throws NamingException,ConnectException
  {
    ContextProxy proxy = null;
    SoftReference ref = null;

    String key = host+":"+port;

    if (cachedProxies.containsKey(key))
      ref = (SoftReference) cachedProxies.get(key);

    if ( ref != null )
    {
      try {
        proxy = (ContextProxy)ref.get();
      } catch (Exception e) {}
    }

    if ( proxy == null )
    {      
      Object _obj = connectToNameServer(host,port,environment);
      proxy = (ContextProxy) _obj;
      addContextProxy( key, proxy );
    }

    return proxy;
  }

  private Object connectToNameServer(String host, int port, Hashtable environment)
    throws NamingException,ConnectException
  {    
    Object result = null;

    // open socket:
    Socket s = null;
    
    try
    {

      try
      {        
        try {

          String ip = null;
          
          ip = (String)hostToIpMap.get(host);
          
          if (ip == null) 
            ip = NetUtil.resolveIP(host);

          // Caching avoids upcalls to resolve hostname.
          hostToIpMap.put(host, ip);
          
          s = new java.net.Socket( ip, port );
        }

        catch (java.io.IOException ioe) {

          NamingException ex = new ServiceUnavailableException( (RB.getString(JRunNamingContext.class, "JRunNamingContext.JNDIServerRequestFailed",host,port+"",ioe.getMessage())) );
          ex.setRootCause( ioe );
          throw ex;        
        }        

        // Always clean up ORB information
        environment.remove( "java.naming.corba.orb" );        

        ObjectOutputStream out = new ObjectOutputStream( s.getOutputStream() );
        out.writeObject( new MarshalledObject(environment) );
        out.flush();

        ObjectInputStream in = new ObjectInputStream(  new BufferedInputStream( s.getInputStream() ) );

        if (environment.containsKey("jrun.naming.auth.only"))
        {
          // SecurityID must be set if there was no remoteException.
          try {
            // _id is now a MarshalledObject !
            Object _id = ((MarshalledObject)in.readObject()).get();
            setSecurityID( _id );
          } catch ( Exception e ) {
            e.printStackTrace();
            setSecurityID( "AuthenticationError" );
          }
          
          // Security exception:
          if ( securityID.equals("AuthenticationError") )
          {
            AuthenticationException ex = new AuthenticationException( RB.getString(JRunNamingContext.class, "JRunNamingContext.authenticationFailure")  );
            String principal = (String) environment.get(Context.SECURITY_PRINCIPAL);
            ex.setRootCause( new JRunSecurityException(RB.getString(JRunNamingContext.class, "JRunNamingContext.contextNotAuthenticated",principal)) );
            throw ex;
          }
        }

        else if (environment.containsKey("jrun.naming.stubs.only"))
        {
          // stubs for federated discovery.
          try {
            result = in.readObject();            
          } catch ( Exception e ) {
            e.printStackTrace();
          }
        }

        else {

          // MarshalledObject can be of type ContextProxy, or a SPI Reference.

          result = ((MarshalledObject)in.readObject()).get();
        }
      }

      catch (IOException e) {

        NamingException ex = new CommunicationException(e.getMessage());
        ex.setRootCause( e );
        throw ex;
      }

      catch (ClassNotFoundException e) {

        NamingException ex = new CommunicationException(e.getMessage());
        ex.setRootCause(e);
        throw ex;
      }

    } finally {
      try { s.close(); } catch (Exception ioe) {}
    }
    
    return result;    
  }

  // Login in-process (local) or @ NamingService (remote) 
  // and update cached values of securityID & principal: 

  private void authenticate( VMID vmID, ContextProxy ctx )
    throws NamingException
  {
    boolean isLocal = isProxyInProcess( vmID, ctx );

    if (configureAuthentication(vmID, ctx))
    {

      try { 

        // Authenticate
        if ( isLocal )
          localAuthentication();
        else
          remoteAuthentication(); 

      } catch (Exception se) {

        // Securitymanager exceptions:
        if ( !(se instanceof NamingException) )
        {
          NamingException ne = new AuthenticationException();
          ne.setRootCause( se );
            throw ne;
        } else {

          // set the security id so that it will NOT try 
          // local authentication again
          securityID = "AuthenticationError";
          
          // only security exceptions are exposed
          NamingException ne = (NamingException)se;
          if ( ne.getRootCause() != null && ne.getRootCause() instanceof JRunSecurityException) 
          {
            throw ne;
          }
        }
      } 
    }
  }

  // CLIENT-SIDE method sets principal; returns true if authentication is needed
  private boolean configureAuthentication( VMID vmID, ContextProxy ctx )
    throws NamingException
  {
    boolean changed = false;

    boolean localCallToLocalContext = JRun.getVMID().equals(vmID);

    Object clientSecurityID = JRunClientSecurityContext.getSecurityID();
    Object _principal = JRunClientSecurityContext.getPrincipal();

    // local call to local ctx, only need to check contxtID
    if ( localCallToLocalContext &&
         securityID == null &&
         clientSecurityID != null &&
         _principal != null )
    {
      setSecurityID( clientSecurityID );
    }


    // Simply set from securityID, otherwise reset:
    else if (!useSecurityId)
    {
      // Case 1) explicit username and password:

      if ( env.containsKey(Context.SECURITY_PRINCIPAL) )
      {
        if ( _principal == null ||
             principal == null )
        {
          JRunClientSecurityContext.setPrincipal( env.get(Context.SECURITY_PRINCIPAL) );

          if ( env.containsKey(Context.SECURITY_CREDENTIALS) )
            JRunClientSecurityContext.setCredential( env.get(Context.SECURITY_CREDENTIALS) );

          changed = true;
        }
      }

      // Case 2) cached contxtId brought into the environment explicitly via jrun.naming.security.ContextId:

      else if ( env.containsKey("jrun.naming.security.ContextId") )
      {
        if ( localCallToLocalContext )
          setSecurityID( env.get("jrun.naming.security.ContextId") );
        else
          changed = true;
      }
      
      // Case 3) serverIdentity brought into the environment explicitly:

      else if ( env.containsKey("jrun.naming.security.ServerIdentity") )
      {
        if ( localCallToLocalContext )
        {
          SecurityIdentityItfc _identity;
          try {
            _identity = (SecurityIdentityItfc)env.get("jrun.naming.security.ServerIdentity");
            if (_identity != null)
              setSecurityID( _identity.getSecurityId() );
          } catch (JRunSecurityException jrse) { throw new AuthenticationException(jrse.getMessage()); }
        }
        else
          changed = true;
      }
      
      // Case 4) cached username and credential in the client security context:      
      else if ( JRunClientSecurityContext.getPrincipal() != null )
      {
        env.put(Context.SECURITY_PRINCIPAL, JRunClientSecurityContext.getPrincipal());
        
        Object _credential = AccessController.doPrivileged(
            new PrivilegedAction() 
            {
              public Object run() 
              {
                try {
                  return JRunClientSecurityContext.getCredential();
                } catch (NullPointerException npe) {                  
                  return null;
                }
              }
            });
        
        if (_credential != null)
          env.put(Context.SECURITY_CREDENTIALS, _credential);
        changed = true;
      }

      // Case 5) remote call without securityID

      else if (!localCallToLocalContext && securityID == null)
        changed = true;

      // Case 6) clean contxtId:
      else if ( localCallToLocalContext &&
                clientSecurityID != null )
        setSecurityID(clientSecurityID);

    }

    principal = JRunClientSecurityContext.getPrincipal(); // for downstream consumers

    return changed;
  }

  // LOCAL CONTEXT OPERATION:
  private void localAuthentication ()
    throws Exception
  {
    setSecurityID( NamingConstants.DEFAULT_SECURITY_ID );

    try {

      Object[] params = null;
      
      if ( env.containsKey("jrun.naming.security.ServerIdentity") )
      {
        params = new Object[] { env.get("jrun.naming.security.ServerIdentity"), null };
      } else {
        params = new Object[] { env.get(Context.SECURITY_PRINCIPAL),
                                env.get(Context.SECURITY_CREDENTIALS) };
      }
      
      String[] types = new String[] { "java.lang.Object", "java.lang.Object" };

      // in-process (local) operation of the security manager MBean:
      ObjectName securityService = null;
      securityService = new ObjectName("DefaultDomain:service=JRunSecurityManager");

      setSecurityID(JRun.server.invoke(securityService, "authenticateSecurityContext", params,
          types));

    } catch (Exception ex) {

      // can safely suppress this exception:

      if (ex instanceof InstanceNotFoundException || ex instanceof NullPointerException)
      {
        try
        {
          JRun.getLogger()
              .logWarning(RB.getString(NamingService.class, "NamingService.noSecurityManagerFound",
              env.get(Context.SECURITY_PRINCIPAL)));
        }
        catch (NullPointerException ne) {}
      }
      else
      {        
        if (ex instanceof MBeanException)
        {
          throw ((MBeanException)ex).getTargetException();
        }
        else
        {
          throw ex;
        }
      }
    }
  }

  public String getProviderURL ()
  {
    return providerURL;
  }
  
  /** Sets the provider URL. */
  public void setProviderURL( String providerURL )
  {
    this.providerURL = providerURL;
  }

  public Object getSecurityID ()
  {
    return securityID;
  }

  public void setSecurityID (Object securityID)
  {
    this.securityID = securityID;
  }
  
  // Authenticates at the remote naming server.
  private void remoteAuthentication ()
    throws Exception
  {
    rawNamingOperation(1, false);
  }


  /**
   * Translate to an absolute path.
   *
   * @param n the current name argument
   * @return a Name argument
   */
  private Name getAbsoluteName( Name n )
    throws NamingException
  {    
    if ( n.isEmpty() )
    {
      return composeName( n, prefix );
    }
    
    // absolute case:
    else if ( n.get(0).toString().equals("") )
    {
      return n.getSuffix(1);
    }
    
    else return composeName( n, prefix );
  }


  /**
   * Internal method to return the environment for a name with a scheme shortcut.
   * The shortcuts might include :
   *  - 'java:net/...'
   *  - 'jrun:colo/...'
   *  - 'net/...'
   */
  private Hashtable getEnv( Name n )
    throws InvalidNameException
  {
    // if singleton (e.g. returned via a namingmanager call, then ..
    if ( n.size() == 0 )
      return env;

    // See if this is a 'global' name from this context
    else if ( n.get(0).startsWith("java:") )
    {
      return getEnvForScheme("java:", n);
    }

    // see if a special local shortcut starting with jrun:
    else if ( n.get(0).startsWith("jrun:") )
    {
      return getEnvForScheme("java:", n);
    }

    // must be a dotted hostname/ip, or even a bundled relative name (e.g. 'list').
    else return env;
  }
  
  
  private Hashtable getEnvForScheme(String url, Name n)
    throws InvalidNameException
  {
    String scheme = n.get(0).substring(url.length());
    
    if ( scheme.equals("") ) {
      
      // Absolute 'global' case ([java:|jrun:]/[net | ip:port]/).
      
      n.remove(0);
      
      if ( n.size() > 0 )
      {        
        if ( n.get(0).equals("") && n.size() > 1 )
        {
          // Network name ('net') or IP address.
          
          String provider = n.get(1);
          Hashtable newEnv = (Hashtable)env.clone();
          newEnv.put(Context.PROVIDER_URL, provider);
          
          // remove the entire net hint.
          n.remove(0);
          n.remove(0);
          
          return newEnv;
        }
        
        else return env;
      }
      
      else return env;
    }
    
    else {
      
      // relative to root owner case: repair name and don't switch env
      
      n.remove(0);
      n.add(0,scheme);
      
      return env;
    }
  }


// Methods supporting static access to the local Context instance:


  /**
   * Stores an in-process reference to the server's local ContextManager.
   * Used for static operations accross all JRunNamingContexts.
   */
  public static void setLocalContextManager( ContextProxy proxy )
  {
    localContext = proxy;
  }



// Public Utilities for development purposes:


  public static void printTree(Context ctx)
  {
    System.out.println( treeToString(ctx) );
  }


  public static String treeToString(Context ctx)
  {
    StringBuffer sb = new StringBuffer( "JRunNamingContext:" );

    try {
      appendTreeToBuffer( "/", sb, ctx );
    } catch (Exception e)
    {
      e.printStackTrace();
    }

    return sb.toString();
  }

  private static void appendTreeToBuffer( String delimiter, StringBuffer sb, Context ctx )
    throws NamingException
  {
    NamingEnumeration myEnum = ctx.list("");

    while( myEnum.hasMoreElements() ) {

      NameClassPair binding = (NameClassPair) myEnum.next();
      sb.append( "\n\t" );
      sb.append( delimiter );
      sb.append( binding.getName() );
      sb.append( " [" );
      sb.append( binding.getClassName() );
      sb.append( "]" );

      if ( binding.getClassName().indexOf("Context") != -1 )
      {
        appendTreeToBuffer( (delimiter+binding.getName()+"/"), sb, (Context) ctx.lookup(binding.getName()) );
      }
    }
  }


}
