/*
 * Client-side RMI stub for the remote servlet-users service: each public method forwards one call
 * through the inherited remote reference `ref` and returns the unmarshalled result. The static
 * initializer checks once whether `RemoteRef` offers the `Method`-based `invoke`. If it does, it
 * resolves a `Method` object for every remote operation and sets `useNewInvoke`. Otherwise, every
 * method falls back to the older `newCall`/`invoke`/`done` sequence. That older sequence
 * identifies the operation by its index in `operations` and sends `interfaceHash` with the call.
 * All methods share one exception policy: runtime and remote exceptions pass through unchanged,
 * and any other checked exception is wrapped in `UnexpectedException`.
 */
package jrun.servlet.security;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.HashMap;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

/**
 * Final stub standing in for both `ServletUsersRemote` and `ClusterableService`, so callers can
 * use either interface over the same reference.
 */
public final class ServletUsersService_Stub extends RemoteStub implements ServletUsersRemote, ClusterableService {
  /**
   * Sends the whole map as one serialized argument; nothing comes back, so the remote side's work
   * is only confirmed by the absence of an exception.
   */
  public void addAll(HashMap obj0) throws RemoteException  {
    try
    {
      // `useNewInvoke` is static and fixed during class initialization, so every instance takes
      // the same branch for the life of the class.
      if(useNewInvoke)
      {
        // Arguments go into the array in declared parameter order, matching the resolved `Method`
        // signature.
        java.lang.Object[] objs = new java.lang.Object[] {obj0};
        // The long constant is the per-method hash handed to `RemoteRef.invoke`; it must stay
        // paired with this method and not be copied to another.
        this.ref.invoke(this, addAllMethod, objs, -5811444730255038240L);
      } else
      {
        // Operation number 0 is the position of `addAll` in `operations`; changing the array order
        // without changing these indices would call the wrong remote method.
        RemoteCall rcall = ref.newCall(this, operations, 0, interfaceHash);
        try
        {
          ObjectOutput out = rcall.getOutputStream();
          // Serialization failures here surface as `IOException` and are turned into
          // `MarshalException` before the call is sent.
          out.writeObject(obj0);
        } catch(IOException ioe)
        {
          throw new MarshalException("error marshalling arguments", ioe);
        }

        // The call runs only after all arguments are written, and `done` releases the call once it
        // returns.
        ref.invoke(rcall);
        ref.done(rcall);
      }
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions, including a `ClassCastException` from a return cast, leave unchanged;
      // this catch must precede the `Exception` catch below.
      throw e;
    }
    catch(RemoteException e)
    {
      // Remote exceptions, including the `MarshalException` and `UnmarshalException` raised in
      // this method, are rethrown as they are.
      throw e;
    }
    catch(Exception ex)
    {
      // Reached only by checked exceptions that are not `RemoteException`, such as those allowed
      // by the `Method`-based `invoke`, which declares `throws Exception`.
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Sends a user object plus a string in one call; both must be serializable.
   */
  public void addUserRemote(AuthenticatedUser obj0, String obj1) throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object[] objs = new java.lang.Object[] {obj0, obj1};
        this.ref.invoke(this, addUserRemoteMethod, objs, -3780138693111103607L);
      } else
      {
        // Operation index 1 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 1, interfaceHash);
        try
        {
          ObjectOutput out = rcall.getOutputStream();
          // Write order must match the parameter order of the remote method: user first, then the
          // string.
          out.writeObject(obj0);
          out.writeObject(obj1);
        } catch(IOException ioe)
        {
          throw new MarshalException("error marshalling arguments", ioe);
        }

        ref.invoke(rcall);
        ref.done(rcall);
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Fetches the peer list; the result is returned as whatever the remote end serialized, cast to
   * `ArrayList`.
   */
  public ArrayList getPeers() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        // A null argument array is passed because the method takes no parameters.
        java.lang.Object obj = this.ref.invoke(this, getPeersMethod, null, -8790763571676905126L);
        return (ArrayList)obj;
      } else
      {
        // Operation index 2 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 2, interfaceHash);
	ref.invoke(rcall);
	// The input stream is read only after `ref.invoke(rcall)` has completed the request.
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (ArrayList)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  // Raised when the class of the returned object cannot be loaded locally.
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  // In a `finally` block, so the call is released whether reading the result succeeds or
	  // throws.
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Returns the remote host's address as a string, using the same call pattern as `getPeers`.
   */
  public String getRemoteHostIP() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object obj = this.ref.invoke(this, getRemoteHostIPMethod, null, -9037869108964932374L);
        return (String)obj;
      } else
      {
        // Operation index 3 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 3, interfaceHash);
	ref.invoke(rcall);
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (String)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Returns the remote host's name as a string.
   */
  public String getRemoteHostName() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object obj = this.ref.invoke(this, getRemoteHostNameMethod, null, -1148839637478716581L);
        return (String)obj;
      } else
      {
        // Operation index 4 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 4, interfaceHash);
	ref.invoke(rcall);
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (String)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Returns the remote server's name as a string.
   */
  public String getRemoteServerName() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object obj = this.ref.invoke(this, getRemoteServerNameMethod, null, 9038091486255654629L);
        return (String)obj;
      } else
      {
        // Operation index 5 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 5, interfaceHash);
	ref.invoke(rcall);
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (String)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Returns the remote server's description object, which must be deserializable on this side.
   */
  public ServerInfo getServerInfo() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object obj = this.ref.invoke(this, getServerInfoMethod, null, 1659500068726469587L);
        return (ServerInfo)obj;
      } else
      {
        // Operation index 6 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 6, interfaceHash);
	ref.invoke(rcall);
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (ServerInfo)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * The only operation that both sends an argument and reads a result; the invocation object goes
   * out and a returned invocation comes back.
   */
  public Invocation invoke(Invocation obj0) throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object[] objs = new java.lang.Object[] {obj0};
        java.lang.Object obj = this.ref.invoke(this, invokeMethod, objs, 5198076187567123511L);
        return (Invocation)obj;
      } else
      {
        // Operation index 7 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 7, interfaceHash);
        try
        {
          ObjectOutput out = rcall.getOutputStream();
          out.writeObject(obj0);
        } catch(IOException ioe)
        {
          throw new MarshalException("error marshalling arguments", ioe);
        }

        // The send, the call, and then the read happen in this order on one `RemoteCall`, which is
        // released in the `finally` below.
        ref.invoke(rcall);
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (Invocation)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Takes no arguments and returns nothing; it only triggers the remote operation.
   */
  public void killRemoteServer() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        this.ref.invoke(this, killRemoteServerMethod, null, -8423288583314632874L);
      } else
      {
        // Operation index 8 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 8, interfaceHash);
        ref.invoke(rcall);
        ref.done(rcall);
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Returns the peer count as a primitive int.
   */
  public int numPeers() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object obj = this.ref.invoke(this, numPeersMethod, null, 6736565850047604099L);
        // On the `Method`-based path the int arrives boxed as an `Integer` and is unboxed here.
        return ((Integer)obj).intValue();
      } else
      {
        RemoteCall rcall = ref.newCall(this, operations, 9, interfaceHash);
	ref.invoke(rcall);
	// On the older path the int is read raw from the stream, so `ClassNotFoundException` cannot
	// occur and is not caught.
	DataInput in = rcall.getInputStream();
	try
	{
	  int i = in.readInt();
	  return i;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Single-string overload of `removeUserRemote`.
   */
  public void removeUserRemote(String obj0) throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object[] objs = new java.lang.Object[] {obj0};
        this.ref.invoke(this, removeUserRemoteMethod, objs, -7571016886720025847L);
      } else
      {
        // Operation index 10 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 10, interfaceHash);
        try
        {
          ObjectOutput out = rcall.getOutputStream();
          out.writeObject(obj0);
        } catch(IOException ioe)
        {
          throw new MarshalException("error marshalling arguments", ioe);
        }

        ref.invoke(rcall);
        ref.done(rcall);
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Two-string overload; it has its own `Method`, operation index and hash, distinct from the
   * one-argument form.
   */
  public void removeUserRemote(String obj0, String obj1) throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object[] objs = new java.lang.Object[] {obj0, obj1};
        this.ref.invoke(this, removeUserRemoteMethod2, objs, 4754807692923581661L);
      } else
      {
        // Operation index 11 in `operations`.
        RemoteCall rcall = ref.newCall(this, operations, 11, interfaceHash);
        try
        {
          // Strings are written first argument first, matching the remote parameter order.
          ObjectOutput out = rcall.getOutputStream();
          out.writeObject(obj0);
          out.writeObject(obj1);
        } catch(IOException ioe)
        {
          throw new MarshalException("error marshalling arguments", ioe);
        }

        ref.invoke(rcall);
        ref.done(rcall);
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Asks the remote side for a remote reference object and returns it cast to `Remote`.
   */
  public Remote toStub() throws RemoteException {
    try
    {
      if(useNewInvoke)
      {
        java.lang.Object obj = this.ref.invoke(this, toStubMethod, null, -2304636231455611435L);
        return (Remote)obj;
      } else
      {
        // Operation index 12 in `operations`, the last entry.
        RemoteCall rcall = ref.newCall(this, operations, 12, interfaceHash);
	ref.invoke(rcall);
	ObjectInput in = rcall.getInputStream();
	try
	{
	  Object obj = in.readObject();
	  return (Remote)obj;
	} catch(IOException ioe)
	{
	  throw new UnmarshalException("error unmarshalling return", ioe);
	} catch(ClassNotFoundException e)
	{
	  throw new UnmarshalException("error unmarshalling return", e);
	}

	finally
	{
	  ref.done(rcall);
	}
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(RemoteException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      throw new UnexpectedException("undeclared checked exception", ex);
    }
  }

  /**
   * Serialization version of this stub class.
   */
  private static final long serialVersionUID = 2L;
  /**
   * True only if the `Method`-based `RemoteRef.invoke` was found and every method lookup in the
   * static block succeeded.
   */
  private static boolean useNewInvoke;
  /**
   * The `Method` fields are filled only on the `Method`-based path; on the older path some or all
   * stay null and are never read.
   */
  private static java.lang.reflect.Method addAllMethod;
  private static java.lang.reflect.Method addUserRemoteMethod;
  private static java.lang.reflect.Method getPeersMethod;
  private static java.lang.reflect.Method getRemoteHostIPMethod;
  private static java.lang.reflect.Method getRemoteHostNameMethod;
  private static java.lang.reflect.Method getRemoteServerNameMethod;
  private static java.lang.reflect.Method getServerInfoMethod;
  private static java.lang.reflect.Method invokeMethod;
  private static java.lang.reflect.Method killRemoteServerMethod;
  private static java.lang.reflect.Method numPeersMethod;
  private static java.lang.reflect.Method removeUserRemoteMethod;
  private static java.lang.reflect.Method removeUserRemoteMethod2;
  private static java.lang.reflect.Method toStubMethod;

  /**
   * Lazily filled `Class` caches; each is loaded on first use in the static block and reused by
   * later lookups.
   */
  static Class remoteRefClass;
  static Class remoteClass;
  static Class methodClass;
  static Class objectArrayClass;
  static Class servletUsersRemoteClass;
  static Class hashMapClass;
  static Class authenticatedUserClass;
  static Class stringClass;
  static Class clusterableServiceClass;
  static Class invocationClass;

  // Use the Method-based RemoteRef.invoke when it exists; otherwise fall back to the Operation-based call protocol.
  static {
    try
    {
        Class clazz1 = (remoteRefClass != null) ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef"));
        
	// Signature being probed: `invoke(Remote, Method, Object[], long)`.
	Class[] cl = new Class[] {(remoteClass != null) ? remoteClass : (remoteClass = classForName("java.rmi.Remote")), (methodClass != null) ? methodClass : (methodClass = classForName("java.lang.reflect.Method")), (objectArrayClass != null) ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")), Long.TYPE};
	// Throws `NoSuchMethodException` when that overload is absent, which jumps to the catch and
	// selects the older protocol.
	clazz1.getMethod("invoke", cl);
	// Set before the method lookups, so if any later `getMethod` fails, the catch below resets it
	// to false.
	useNewInvoke = true;
        Class clazz2 = (servletUsersRemoteClass != null) ? servletUsersRemoteClass : (servletUsersRemoteClass = classForName("jrun.servlet.security.ServletUsersRemote"));
        cl = new Class[] {(hashMapClass != null) ? hashMapClass : (hashMapClass = classForName("java.util.HashMap"))};
	// `addAll` and both `removeUserRemote` forms are resolved on `ServletUsersRemote`; the peer
	// and server operations are resolved on `ClusterableService`.
	addAllMethod = clazz2.getMethod("addAll", cl);
	clazz2 = (servletUsersRemoteClass != null) ? servletUsersRemoteClass : (servletUsersRemoteClass = classForName("jrun.servlet.security.ServletUsersRemote"));
	cl = new Class[] {(authenticatedUserClass != null) ? authenticatedUserClass : (authenticatedUserClass = classForName("jrun.servlet.security.AuthenticatedUser")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))};
	addUserRemoteMethod = clazz2.getMethod("addUserRemote", cl);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	// A null parameter array resolves the no-argument method.
	getPeersMethod = clazz2.getMethod("getPeers", null);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	getRemoteHostIPMethod = clazz2.getMethod("getRemoteHostIP", null);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	getRemoteHostNameMethod = clazz2.getMethod("getRemoteHostName", null);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	getRemoteServerNameMethod = clazz2.getMethod("getRemoteServerName", null);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	getServerInfoMethod = clazz2.getMethod("getServerInfo", null);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	cl = new Class[] {(invocationClass != null) ? invocationClass : (invocationClass = classForName("solberel.rmi.Invocation"))};
	invokeMethod = clazz2.getMethod("invoke", cl);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	killRemoteServerMethod = clazz2.getMethod("killRemoteServer", null);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	numPeersMethod = clazz2.getMethod("numPeers", null);
	clazz2 = (servletUsersRemoteClass != null) ? servletUsersRemoteClass : (servletUsersRemoteClass = classForName("jrun.servlet.security.ServletUsersRemote"));
	cl = new Class[] {(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))};
	removeUserRemoteMethod = clazz2.getMethod("removeUserRemote", cl);
	clazz2 = (servletUsersRemoteClass != null) ? servletUsersRemoteClass : (servletUsersRemoteClass = classForName("jrun.servlet.security.ServletUsersRemote"));
	cl = new Class[] {(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))};
	// The two-string parameter array selects the second overload, keeping it apart from the method
	// resolved just above.
	removeUserRemoteMethod2 = clazz2.getMethod("removeUserRemote", cl);
	clazz2 = (clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"));
	toStubMethod = clazz2.getMethod("toStub", null);
    }
    catch(NoSuchMethodException e)
    {
      // From here on, every call uses the `newCall` path with `operations` and `interfaceHash`.
      useNewInvoke = false;
    }
  }

  /**
   * Each entry's position is the operation number passed to `newCall`; the stub methods hard-code
   * indices 0 through 12, so entries must not be reordered, inserted or removed independently.
   */
  private static final Operation operations[] = {
    new Operation("void addAll(java.util.HashMap)"),
    new Operation("void addUserRemote(jrun.servlet.security.AuthenticatedUser, java.lang.String)"),
    new Operation("java.util.ArrayList getPeers()"),
    new Operation("java.lang.String getRemoteHostIP()"),
    new Operation("java.lang.String getRemoteHostName()"),
    new Operation("java.lang.String getRemoteServerName()"),
    new Operation("solberel.cluster.ServerInfo getServerInfo()"),
    new Operation("solberel.rmi.Invocation invoke(solberel.rmi.Invocation)"),
    new Operation("void killRemoteServer()"),
    new Operation("int numPeers()"),
    new Operation("void removeUserRemote(java.lang.String)"),
    new Operation("void removeUserRemote(java.lang.String, java.lang.String)"),
    new Operation("java.rmi.Remote toStub()")
  };

  /**
   * Sent with every older-style call; it must match the value the receiving side expects for this
   * interface.
   */
  private static final long interfaceHash = 1216342692661479602L;
  
  /**
   * Builds a stub without a remote reference; `ref` is null until one is supplied.
   */
  public ServletUsersService_Stub() {
  
  }
  
  /**
   * Normal constructor: every remote call goes through the given reference.
   */
  public ServletUsersService_Stub(RemoteRef paramRemoteRef) {
    super(paramRemoteRef);
  }
  
  /**
   * Converts a missing class into `NoClassDefFoundError`; the static block catches only
   * `NoSuchMethodException`, so a missing class makes class initialization fail instead of falling
   * back.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch(ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
}
