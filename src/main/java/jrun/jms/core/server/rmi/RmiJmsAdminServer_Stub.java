/*
 * Client-side proxy for the JMS admin server interface that turns each local call into a remote
 * method invocation through the inherited RemoteRef `ref`. Class initialization decides once, for
 * all instances, which of two RemoteRef calling styles to use and stores that choice in
 * `useNewInvoke`. In the method-based style each method passes a resolved reflective Method, its
 * boxed arguments and a per-method constant to `ref.invoke`. In the operation-based style it opens
 * a call with an index into `operations`, writes the arguments, invokes, reads the result and
 * releases the call. Both styles share one exception policy: runtime and remote exceptions pass
 * through, and other checked exceptions are wrapped.
 */
package jrun.jms.core.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Vector;

public final class RmiJmsAdminServer_Stub extends RemoteStub implements RemoteJmsAdminServerIfc, Remote
{
  /**
   * Fallback call table: the integer passed to newCall in each method is an index into this array,
   * so entries must keep exactly this order (0 = addDestination through 12 = unregisterConsumer).
   * Inserting or reordering an entry makes the fallback path send the wrong operation unless every
   * index below is updated as well.
   */
  private static final Operation operations[] = {
    new Operation("boolean addDestination(java.lang.String, java.lang.Boolean)"),
    new Operation("boolean addDurableConsumer(java.lang.String, java.lang.String)"),
    new Operation("boolean durableConsumerExists(java.lang.String)"),
    new Operation("java.util.Vector getAllDestinations()"),
    new Operation("int getDurableConsumerMessageCount(java.lang.String, java.lang.String)"),
    new Operation("java.util.Vector getDurableConsumers(java.lang.String)"),
    new Operation("int getQueueMessageCount(java.lang.String)"),
    new Operation("boolean isConnected(java.lang.String)"),
    new Operation("int purgeMessages()"),
    new Operation("boolean removeDestination(java.lang.String)"),
    new Operation("boolean removeDurableConsumer(java.lang.String)"),
    new Operation("void stopServer()"),
    new Operation("boolean unregisterConsumer(java.lang.String)")
  };

  /**
   * The same value appears as a literal in every newCall below rather than through this field, so
   * changing it here alone changes nothing on the wire.
   */
  private static final long interfaceHash = 3932515241218276805L;
  /**
   * RemoteStub is serializable, so this fixes the stream identity of the stub class; changing it
   * makes stubs serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 2;
  /**
   * Set once by the static initializer and read by every method to choose the method-based invoke
   * (true) or the operation-based newCall/invoke/done sequence (false).
   */
  private static boolean useNewInvoke;
  /**
   * These Method fields are resolved only when the method-based invoke exists. On the fallback
   * path they are never assigned and never read.
   */
  private static Method addDestinationMethod;
  private static Method addDurableConsumerMethod;
  private static Method durableConsumerExistsMethod;
  private static Method getAllDestinationsMethod;
  private static Method getDurableConsumerMessageCountMethod;
  private static Method getDurableConsumersMethod;
  private static Method getQueueMessageCountMethod;
  private static Method isConnectedMethod;
  private static Method purgeMessagesMethod;
  private static Method removeDestinationMethod;
  private static Method removeDurableConsumerMethod;
  private static Method stopServerMethod;
  private static Method unregisterConsumerMethod;
  /**
   * Lazily filled Class caches: each conditional expression below loads a class only when its
   * field is still null. This means, for example, that String is looked up once even though it is
   * named many times.
   */
  static Class remoteRefClass;
  static Class remoteClass;
  static Class methodClass;
  static Class objectArrayClass;
  static Class remoteJmsAdminServerIfcClass;
  static Class stringClass;
  static Class booleanClass;

  // Use the method-based RemoteRef.invoke when available, otherwise fall back to operation calls
  static {
    // Probe for RemoteRef.invoke(Remote, Method, Object[], long); getMethod throws
    // NoSuchMethodException when that overload is absent, which the catch clause turns into the
    // fallback choice.
    try {
      (remoteRefClass != null? remoteRefClass: (remoteRefClass = classForName("java.rmi.server.RemoteRef"))).getMethod("invoke", 
		    new Class[]{
		      ((remoteClass != null)? remoteClass: (remoteClass = classForName("java.rmi.Remote"))), 
		      ((methodClass != null)? methodClass: (methodClass = classForName("java.lang.reflect.Method"))), 
		      ((objectArrayClass != null)? objectArrayClass: (objectArrayClass = classForName("[Ljava.lang.Object;"))), 
		      long.class});
      // Reached only after the probe succeeds, so the Method lookups that follow run only when the
      // reflective path will be used.
      useNewInvoke = true;
      // Parameter types must match the interface declaration exactly (String and the boxed
      // Boolean, not boolean), otherwise getMethod throws NoSuchMethodException and lands in the
      // same catch as a failed probe.
      addDestinationMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("addDestination", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String"))), 
		      ((booleanClass != null)? booleanClass: (booleanClass = classForName("java.lang.Boolean")))});
      addDurableConsumerMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("addDurableConsumer", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String"))), 
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      durableConsumerExistsMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("durableConsumerExists", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      // An empty Class array selects the no-argument overload of getAllDestinations.
      getAllDestinationsMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("getAllDestinations", new Class[0]);
      getDurableConsumerMessageCountMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("getDurableConsumerMessageCount", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String"))), 
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      getDurableConsumersMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("getDurableConsumers", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      getQueueMessageCountMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("getQueueMessageCount", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      isConnectedMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("isConnected", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      purgeMessagesMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("purgeMessages", new Class[0]);
      removeDestinationMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("removeDestination", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      removeDurableConsumerMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("removeDurableConsumer", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
      stopServerMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("stopServer", new Class[0]);
      unregisterConsumerMethod = ((remoteJmsAdminServerIfcClass != null)? remoteJmsAdminServerIfcClass: (remoteJmsAdminServerIfcClass = classForName("jrun.jms.core.server.rmi.RemoteJmsAdminServerIfc"))).getMethod("unregisterConsumer", 
		    new Class[]{
		      ((stringClass != null)? stringClass: (stringClass = classForName("java.lang.String")))});
    } catch(NoSuchMethodException e) {
      // Only the operation-based path remains usable, so every method will go through newCall with
      // its `operations` index.
      useNewInvoke = false;
    }
  }

  // Constructors
  public RmiJmsAdminServer_Stub() {}

  /**
   * Binds the stub to the given remote reference, which every method uses as `ref`; the
   * no-argument constructor leaves the reference to be supplied some other way before any call.
   */
  public RmiJmsAdminServer_Stub(RemoteRef ref) {
    super(ref);
  }

  // Methods
  public boolean addDestination(String arg1, Boolean arg2) throws RemoteException {
    try {
      // Example: addDestination("q1", Boolean.TRUE) sends Object[]{"q1", TRUE} and gets back a
      // Boolean that is unboxed here. On the fallback path the same call selects operations[0],
      // writes "q1" then TRUE, and reads a primitive boolean.
      if (useNewInvoke) {
	return  ((Boolean)ref.invoke(this, addDestinationMethod, 
	new Object[]{arg1, arg2}, -4542251007738999982L)).booleanValue();
      }
      // Index 0 must stay paired with the addDestination entry in `operations`.
      RemoteCall call = ref.newCall(this, operations, 0, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	// Arguments are written in declaration order; the receiving side reads them in the same order,
	// so swapping these writes swaps the parameters remotely.
	out.writeObject(arg1);
	out.writeObject(arg2);
      } catch(IOException e) {
	// MarshalException is itself a RemoteException, so it leaves through the RemoteException
	// clause below unwrapped.
	throw new MarshalException("error marshalling arguments", e);
      } 
      // Sends the call and waits for the reply; a remote failure surfaces as an exception here,
      // before any result is read.
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	// The fallback protocol carries the boolean result as a primitive, unlike the reflective path,
	// which returns a boxed Boolean.
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	// Runs whether reading succeeds or fails, so the call is released once its result has been
	// read or has failed to read.
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    // Runtime exceptions are rethrown first so the general Exception clause below cannot wrap
    // them.
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    // Any other checked exception, for instance one declared by RemoteRef.invoke but not by this
    // interface, is wrapped so the method can still declare only RemoteException.
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  /**
   * Same two-path pattern as addDestination, with two String arguments written in order and a
   * boolean result.
   */
  public boolean addDurableConsumer(String arg1, String arg2) throws RemoteException {
    try {
      if (useNewInvoke) {
	return  ((Boolean)ref.invoke(this, addDurableConsumerMethod, 
	new Object[]{arg1, arg2}, -2812184184127422584L)).booleanValue();
      }
      // Index 1 selects the addDurableConsumer entry in `operations`.
      RemoteCall call = ref.newCall(this, operations, 1, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
	out.writeObject(arg2);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  /**
   * Loads a class by name and converts ClassNotFoundException into NoClassDefFoundError. Because
   * it is called from the static initializer, a missing class aborts initialization of this stub
   * instead of leaving a null cache field.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }

  /**
   * Single String argument with a boolean result; the fallback uses index 2.
   */
  public boolean durableConsumerExists(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	return  ((Boolean)ref.invoke(this, durableConsumerExistsMethod, 
	new Object[]{arg1}, -7594631650685604800L)).booleanValue();
      }
      RemoteCall call = ref.newCall(this, operations, 2, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public Vector getAllDestinations() throws RemoteException {
    try {
      if (useNewInvoke) {
	// The method takes no parameters, so null is passed as the argument array, and the returned
	// Object is cast directly to Vector.
	return  (Vector)ref.invoke(this, getAllDestinationsMethod, 
	null, -2283731375165370699L);
      }
      // Index 3 is getAllDestinations; no arguments are written, so the call goes straight to
      // invoke.
      RemoteCall call = ref.newCall(this, operations, 3, 3932515241218276805L);
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	// The Vector comes back as a serialized object, so readObject can also fail with
	// ClassNotFoundException when an element's class cannot be loaded here.
	return (Vector)in.readObject();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } catch(ClassNotFoundException e) {
	// Both read failures are reported as the same UnmarshalException so callers see one remote
	// error type.
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public int getDurableConsumerMessageCount(String arg1, String arg2) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Integer results come back boxed from the reflective invoke and are unboxed with intValue.
	return  ((Integer)ref.invoke(this, getDurableConsumerMessageCountMethod, 
	new Object[]{arg1, arg2}, 2157796993424742083L)).intValue();
      }
      // Index 4 is getDurableConsumerMessageCount; the two Strings are written in parameter order
      // and an int is read back.
      RemoteCall call = ref.newCall(this, operations, 4, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
	out.writeObject(arg2);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readInt();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public Vector getDurableConsumers(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Returns the deserialized Vector as is; the fallback, at index 5, reads it with readObject
	// and handles the same two read failures.
	return  (Vector)ref.invoke(this, getDurableConsumersMethod, 
	new Object[]{arg1}, 4524133902292387590L);
      }
      RemoteCall call = ref.newCall(this, operations, 5, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return (Vector)in.readObject();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } catch(ClassNotFoundException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public int getQueueMessageCount(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Single String argument and an int result; the fallback, at index 6, reads a primitive int.
	return  ((Integer)ref.invoke(this, getQueueMessageCountMethod, 
	new Object[]{arg1}, 4574273186316595186L)).intValue();
      }
      RemoteCall call = ref.newCall(this, operations, 6, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readInt();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public boolean isConnected(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Single String argument and a boolean result; the fallback uses index 7.
	return  ((Boolean)ref.invoke(this, isConnectedMethod, 
	new Object[]{arg1}, 3970345597815242464L)).booleanValue();
      }
      RemoteCall call = ref.newCall(this, operations, 7, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public int purgeMessages() throws RemoteException {
    try {
      if (useNewInvoke) {
	// No parameters, so null arguments here and nothing written on the fallback path, which uses
	// index 8 and reads an int.
	return  ((Integer)ref.invoke(this, purgeMessagesMethod, 
	null, 7189905266946613257L)).intValue();
      }
      RemoteCall call = ref.newCall(this, operations, 8, 3932515241218276805L);
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readInt();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public boolean removeDestination(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Single String argument and a boolean result; the fallback uses index 9.
	return  ((Boolean)ref.invoke(this, removeDestinationMethod, 
	new Object[]{arg1}, 432797638804718691L)).booleanValue();
      }
      RemoteCall call = ref.newCall(this, operations, 9, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public boolean removeDurableConsumer(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Single String argument and a boolean result; the fallback uses index 10.
	return  ((Boolean)ref.invoke(this, removeDurableConsumerMethod, 
	new Object[]{arg1}, 8252619603843887059L)).booleanValue();
      }
      RemoteCall call = ref.newCall(this, operations, 10, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public void stopServer() throws RemoteException {
    try {
      if (useNewInvoke) {
	// The declared return is void, so whatever invoke returns is discarded.
	ref.invoke(this, stopServerMethod, null, -7285159952680643823L);
	return;
      }
      // Index 11 is stopServer; with no arguments to write and no result to read, the call is
      // released right after invoke returns.
      RemoteCall call = ref.newCall(this, operations, 11, 3932515241218276805L);
      ref.invoke(call);
      ref.done(call);
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

  public boolean unregisterConsumer(String arg1) throws RemoteException {
    try {
      if (useNewInvoke) {
	// Single String argument and a boolean result through the same reflective pattern.
	return  ((Boolean)ref.invoke(this, unregisterConsumerMethod, 
	new Object[]{arg1}, -7961147392301918675L)).booleanValue();
      }
      // Index 12, the last entry in `operations`, selects unregisterConsumer.
      RemoteCall call = ref.newCall(this, operations, 12, 3932515241218276805L);
      try {
	ObjectOutput out = call.getOutputStream();
	out.writeObject(arg1);
      } catch(IOException e) {
	throw new MarshalException("error marshalling arguments", e);
      } 
      ref.invoke(call);
      try {
	ObjectInput in = call.getInputStream();
	return in.readBoolean();
      } catch(IOException e) {
	throw new UnmarshalException("error unmarshalling return", e);
      } finally {
	ref.done(call);
      } 
    } catch(RuntimeException e) {
    throw e;
    } catch(RemoteException e) {
    throw e;
    } catch(Exception e) {
    throw new UnexpectedException("undeclared checked exception", e);
    } 
  }

}
