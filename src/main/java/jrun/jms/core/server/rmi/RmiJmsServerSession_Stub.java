/*
 * Client-side RMI stub for the remote JMS server session. Each interface method packs its
 * arguments into an Object array, boxing primitives, and passes them to the RemoteRef inherited
 * from RemoteStub together with a cached java.lang.reflect.Method and a per-method long hash. The
 * static initializer runs before any call and binds every Method from RemoteJmsServerSessionIfc by
 * name and exact parameter types, caching the Class objects it loads in shared static fields.
 * Results come back as Object and are cast to String, Message or Vector. Exceptions the interface
 * declares pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package jrun.jms.core.server.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.client.rmi.RemoteJmsMessageListenerIfc;

/**
 * Holds no per-instance state besides the ref kept by RemoteStub, so every call depends only on
 * that reference and the static Method table.
 */
public final class RmiJmsServerSession_Stub extends RemoteStub implements RemoteJmsServerSessionIfc, Remote {

  /**
   * Fixes the serialization identity of the stub, which RemoteStub makes serializable, so both
   * ends must agree on this value when a stub instance is written and read back.
   */
  private static final long serialVersionUID = 2;

  /**
   * Each Method field below is assigned once in the static block and read only by its matching
   * forwarding method, so a signature change must be made in both places.
   */
  private static Method acknowledgeMessageMethod;

  private static Method closeMethod;

  private static Method commitMethod;

  /**
   * Kept separate from commitMethod because commit is overloaded; getMethod tells the two apart
   * only by the String[] parameter list.
   */
  private static Method commitWithNamesMethod;

  private static Method createBrowserMethod;

  private static Method createPublisherMethod;

  private static Method createQueueMethod;

  private static Method createReceiverMethod;

  private static Method createSenderMethod;

  private static Method createSubscriberMethod;

  private static Method createTopicMethod;

  private static Method deleteBrowserMethod;

  private static Method deletePublisherMethod;

  private static Method deleteReceiverMethod;

  private static Method deleteSenderMethod;

  private static Method deleteSubscriberMethod;

  private static Method enableAsynchronousDeliveryMethod;

  private static Method getClientIdMethod;

  private static Method getSessionIdMethod;

  private static Method receiveMessageMethod;

  private static Method receiveMessagesMethod;

  private static Method recoverMethod;

  private static Method rollbackMethod;

  /**
   * Pairs with rollbackMethod in the same way commitWithNamesMethod pairs with commitMethod: same
   * name, told apart by the String[] parameter.
   */
  private static Method rollbackWithNamesMethod;

  private static Method sendMessageMethod;

  private static Method sendMessagesMethod;

  private static Method setMessageListenerMethod;

  private static Method startMessageDeliveryMethod;

  private static Method stopMessageDeliveryMethod;

  private static Method unsubscribeMethod;

  /**
   * These Class fields start null and are filled the first time the static block needs them, so
   * later lookups reuse the cached Class instead of calling Class.forName again.
   */
  static Class remoteSessionIfcClass;

  static Class stringClass;

  /**
   * Loaded through the JVM array descriptor form, which Class.forName accepts for array types,
   * because a String[] class has no ordinary dotted name.
   */
  static Class stringArrayClass;

  static Class jmsQueueClass;

  static Class jmsTopicClass;

  static Class messageClass;

  static Class vectorClass;

  static Class messageListenerIfcClass;

  // Resolves the remote interface methods once; the Class objects are loaded lazily and cached.
  static {
    // One try covers every lookup, so the first missing method stops the rest and leaves the class
    // uninitialized rather than partly bound.
    try {
      // On this first statement both remoteSessionIfcClass and stringClass are still null, so the
      // two loads happen here and every later statement finds them cached.
      acknowledgeMessageMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("acknowledgeMessage", new Class[] { long.class,
              stringClass != null ? stringClass
                  : (stringClass = loadClass("java.lang.String")) });
      // An empty Class array makes getMethod match only a public method with no parameters, which
      // is how the no-argument overload is selected.
      closeMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("close", new Class[] {});
      commitMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("commit", new Class[] {});
      // Same name as the line above, but the one-element String[] parameter list picks the other
      // commit overload.
      commitWithNamesMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("commit", new Class[] { stringArrayClass != null ? stringArrayClass
              : (stringArrayClass = loadClass("[Ljava.lang.String;")) });
      // Parameter types must appear in the interface's exact order, JmsQueue then long then
      // String; long.class is a primitive class and needs no loading.
      createBrowserMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createBrowser", new Class[] {
              jmsQueueClass != null ? jmsQueueClass
                  : (jmsQueueClass = loadClass("jrun.jms.core.client.JmsQueue")), long.class,
              stringClass != null ? stringClass
                  : (stringClass = loadClass("java.lang.String")) });
      createPublisherMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createPublisher", new Class[] { jmsTopicClass != null ? jmsTopicClass
              : (jmsTopicClass = loadClass("jrun.jms.core.client.JmsTopic")) });
      createQueueMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createQueue", new Class[] { jmsQueueClass != null ? jmsQueueClass
              : (jmsQueueClass = loadClass("jrun.jms.core.client.JmsQueue")) });
      createReceiverMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createReceiver", new Class[] {
              jmsQueueClass != null ? jmsQueueClass
                  : (jmsQueueClass = loadClass("jrun.jms.core.client.JmsQueue")), long.class,
              stringClass != null ? stringClass
                  : (stringClass = loadClass("java.lang.String")) });
      createSenderMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createSender", new Class[] { jmsQueueClass != null ? jmsQueueClass
              : (jmsQueueClass = loadClass("jrun.jms.core.client.JmsQueue")) });
      // stringClass appears twice in this list; by the second check it is already set, so
      // Class.forName runs at most once per cached type.
      createSubscriberMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createSubscriber", new Class[] {
              jmsTopicClass != null ? jmsTopicClass
                  : (jmsTopicClass = loadClass("jrun.jms.core.client.JmsTopic")),
              stringClass != null ? stringClass
                  : (stringClass = loadClass("java.lang.String")), long.class,
              stringClass != null ? stringClass
                  : (stringClass = loadClass("java.lang.String")), boolean.class });
      createTopicMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("createTopic", new Class[] { jmsTopicClass != null ? jmsTopicClass
              : (jmsTopicClass = loadClass("jrun.jms.core.client.JmsTopic")) });
      deleteBrowserMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("deleteBrowser", new Class[] { long.class });
      deletePublisherMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("deletePublisher", new Class[] { jmsTopicClass != null ? jmsTopicClass
              : (jmsTopicClass = loadClass("jrun.jms.core.client.JmsTopic")) });
      deleteReceiverMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("deleteReceiver", new Class[] { long.class });
      deleteSenderMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("deleteSender", new Class[] { long.class });
      deleteSubscriberMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("deleteSubscriber", new Class[] { long.class });
      // All three parameters are primitives, so this lookup needs only the interface Class.
      enableAsynchronousDeliveryMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("enableAsynchronousDelivery", new Class[] { long.class, long.class,
              boolean.class });
      getClientIdMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("getClientId", new Class[] {});
      getSessionIdMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("getSessionId", new Class[] {});
      receiveMessageMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("receiveMessage", new Class[] { long.class, long.class });
      // The count is int, not long; using long.class here would make getMethod throw
      // NoSuchMethodException and fail the whole initializer.
      receiveMessagesMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("receiveMessages", new Class[] { long.class, int.class });
      recoverMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("recover", new Class[] {});
      rollbackMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("rollback", new Class[] {});
      rollbackWithNamesMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("rollback", new Class[] { stringArrayClass != null ? stringArrayClass
              : (stringArrayClass = loadClass("[Ljava.lang.String;")) });
      sendMessageMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("sendMessage", new Class[] { messageClass != null ? messageClass
              : (messageClass = loadClass("javax.jms.Message")) });
      sendMessagesMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("sendMessages", new Class[] { vectorClass != null ? vectorClass
              : (vectorClass = loadClass("java.util.Vector")) });
      // The listener parameter type comes from the client package, so that class must be loadable
      // wherever this stub is loaded.
      setMessageListenerMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("setMessageListener", new Class[] { messageListenerIfcClass != null ? messageListenerIfcClass
              : (messageListenerIfcClass = loadClass("jrun.jms.core.client.rmi.RemoteJmsMessageListenerIfc")) });
      startMessageDeliveryMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("startMessageDelivery", new Class[] {});
      stopMessageDeliveryMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("stopMessageDelivery", new Class[] {});
      unsubscribeMethod = (remoteSessionIfcClass != null ? remoteSessionIfcClass
          : (remoteSessionIfcClass = loadClass("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc")))
          .getMethod("unsubscribe", new Class[] { stringClass != null ? stringClass
              : (stringClass = loadClass("java.lang.String")) });
    } catch (NoSuchMethodException e) {
      // A static initializer cannot throw a checked exception, so a signature mismatch becomes an
      // Error and the stub class cannot be used at all.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  /**
   * The RemoteRef is stored by the superclass in its protected ref field, which every forwarding
   * method below uses to make its call.
   */
  public RmiJmsServerSession_Stub(RemoteRef ref) {
    super(ref);
  }

  /**
   * Forwards to the server with the id boxed by Long.valueOf, because invoke takes only object
   * arguments.
   */
  public void acknowledgeMessage(long messageId, String messageType) throws RemoteException,
      JMSException {
    try {
      // The long constant is the operation hash RemoteRef.invoke takes to name the method; each
      // method has its own, and it must stay paired with its Method object.
      ref.invoke(this, acknowledgeMessageMethod,
          new Object[] { Long.valueOf(messageId), messageType }, 8304604177868744465L);
    } catch (RuntimeException e) {
      // RuntimeException is caught first so the generic Exception clause below cannot wrap
      // unchecked failures; they reach the caller as thrown.
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      // Reached only by a checked exception the interface does not declare; wrapping it in
      // UnexpectedException keeps the declared throws clause true.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Used only by the static block to fill the Class caches.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // ClassNotFoundException is checked and cannot leave a static initializer, so it is turned
      // into NoClassDefFoundError carrying the same message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void close() throws RemoteException, JMSException {
    try {
      // No-argument methods pass null instead of an empty array as the argument list.
      ref.invoke(this, closeMethod, null, -4742752445160157748L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void commit() throws RemoteException, JMSException {
    try {
      ref.invoke(this, commitMethod, null, 8461082169793485964L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void commit(String[] messageTypes) throws RemoteException, JMSException {
    try {
      // The String[] goes inside a one-element Object array; passed bare it would be taken as the
      // whole argument list, one String per argument. A null array is sent as a single null
      // argument.
      ref.invoke(this, commitWithNamesMethod, new Object[] { messageTypes }, 7207498761918656361L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createBrowser(JmsQueue queue, long browserId, String messageSelector)
      throws RemoteException, JMSException {
    try {
      // Arguments must match the order bound in createBrowserMethod: queue, boxed browser id,
      // selector.
      ref.invoke(this, createBrowserMethod,
          new Object[] { queue, Long.valueOf(browserId), messageSelector }, -84989479586234283L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createPublisher(JmsTopic topic) throws RemoteException, JMSException {
    try {
      ref.invoke(this, createPublisherMethod, new Object[] { topic }, -4615475368396544410L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createQueue(JmsQueue queue) throws RemoteException, JMSException {
    try {
      ref.invoke(this, createQueueMethod, new Object[] { queue }, 6439842375302648220L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createReceiver(JmsQueue queue, long receiverId, String messageSelector)
      throws RemoteException, JMSException {
    try {
      ref.invoke(this, createReceiverMethod,
          new Object[] { queue, Long.valueOf(receiverId), messageSelector }, 2497970921281678926L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createSender(JmsQueue queue) throws RemoteException, JMSException {
    try {
      ref.invoke(this, createSenderMethod, new Object[] { queue }, 2234275989357099626L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createSubscriber(JmsTopic topic, String name, long subscriberId,
      String messageSelector, boolean noLocal) throws RemoteException, JMSException {
    try {
      // Five arguments in the bound order, with the subscriber id boxed as Long and noLocal boxed
      // as Boolean.
      ref.invoke(this, createSubscriberMethod, new Object[] { topic, name,
          Long.valueOf(subscriberId), messageSelector, Boolean.valueOf(noLocal) },
          -3823027427457957013L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void createTopic(JmsTopic topic) throws RemoteException, JMSException {
    try {
      ref.invoke(this, createTopicMethod, new Object[] { topic }, -1137981863254139418L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void deleteBrowser(long browserId) throws RemoteException, JMSException {
    try {
      // Browsers, receivers, senders and subscribers are deleted by their long id, while
      // deletePublisher below takes the topic instead.
      ref.invoke(this, deleteBrowserMethod, new Object[] { Long.valueOf(browserId) },
          4789809897305620967L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Unlike the other delete calls this one identifies its target by JmsTopic rather than by an id.
   */
  public void deletePublisher(JmsTopic topic) throws RemoteException, JMSException {
    try {
      ref.invoke(this, deletePublisherMethod, new Object[] { topic }, 825051579138354686L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void deleteReceiver(long receiverId) throws RemoteException, JMSException {
    try {
      ref.invoke(this, deleteReceiverMethod, new Object[] { Long.valueOf(receiverId) },
          -3031602299371445456L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void deleteSender(long senderId) throws RemoteException, JMSException {
    try {
      ref.invoke(this, deleteSenderMethod, new Object[] { Long.valueOf(senderId) },
          6215135288731288764L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void deleteSubscriber(long subscriberId) throws RemoteException, JMSException {
    try {
      ref.invoke(this, deleteSubscriberMethod, new Object[] { Long.valueOf(subscriberId) },
          8733099758295111570L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void enableAsynchronousDelivery(long subscriberId, long timeout, boolean autoStart)
      throws RemoteException, JMSException {
    try {
      ref.invoke(this, enableAsynchronousDeliveryMethod, new Object[] { Long.valueOf(subscriberId),
          Long.valueOf(timeout), Boolean.valueOf(autoStart) }, -4261102941844106458L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * This method does not declare JMSException and has no clause for it, so a JMSException coming
   * back from the call would be wrapped in UnexpectedException.
   */
  public String getClientId() throws RemoteException {
    try {
      Object result = ref.invoke(this, getClientIdMethod, null, -8296852016710491310L);
      // The cast sits inside the try, so a wrong result type raises ClassCastException, which the
      // RuntimeException clause rethrows unchanged; a null result returns null.
      return (String) result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String getSessionId() throws RemoteException, JMSException {
    try {
      Object result = ref.invoke(this, getSessionIdMethod, null, 3918517659941169108L);
      // Same cast handling as getClientId, but here a JMSException is rethrown as itself because
      // this method declares it.
      return (String) result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public Message receiveMessage(long receiverId, long timeout) throws RemoteException, JMSException {
    try {
      // Both the receiver id and the timeout are boxed as Long to match the two long parameters
      // bound in receiveMessageMethod.
      Object result = ref.invoke(this, receiveMessageMethod, new Object[] {
          Long.valueOf(receiverId), Long.valueOf(timeout) }, 6655575997828530097L);
      // A null result passes through the cast and is returned as null.
      return (Message) result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public Vector receiveMessages(long receiverId, int maxMessages) throws RemoteException,
      JMSException {
    try {
      // maxMessages is boxed with Integer.valueOf, matching the int parameter bound for
      // receiveMessagesMethod.
      Object result = ref.invoke(this, receiveMessagesMethod, new Object[] {
          Long.valueOf(receiverId), Integer.valueOf(maxMessages) }, -4824573076159702708L);
      // The Vector is raw, so its elements are not type-checked here; callers cast each element
      // themselves.
      return (Vector) result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void recover() throws RemoteException, JMSException {
    try {
      ref.invoke(this, recoverMethod, null, 6753106934534422686L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void rollback() throws RemoteException, JMSException {
    try {
      ref.invoke(this, rollbackMethod, null, -2202008398766919932L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void rollback(String[] messageTypes) throws RemoteException, JMSException {
    try {
      ref.invoke(this, rollbackWithNamesMethod, new Object[] { messageTypes }, 1231395835355950981L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void sendMessage(Message message) throws RemoteException, JMSException {
    try {
      // The message is marshalled by the RMI runtime, so it must be serializable; a marshalling
      // failure surfaces as a RemoteException subtype and is rethrown as is.
      ref.invoke(this, sendMessageMethod, new Object[] { message }, 5824962805738609408L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void sendMessages(Vector messages) throws RemoteException, JMSException {
    try {
      // The whole Vector travels as one argument, so every element in it must be marshallable too.
      ref.invoke(this, sendMessagesMethod, new Object[] { messages }, -9084577669657343748L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void setMessageListener(RemoteJmsMessageListenerIfc listener) throws RemoteException,
      JMSException {
    try {
      // The listener object travels as the single argument bound to setMessageListenerMethod.
      ref.invoke(this, setMessageListenerMethod, new Object[] { listener }, 4018378004195682981L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void startMessageDelivery() throws RemoteException, JMSException {
    try {
      // Takes no arguments, so null is passed for the argument list as in the other no-argument
      // calls.
      ref.invoke(this, startMessageDeliveryMethod, null, 5665891951875557884L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void stopMessageDelivery() throws RemoteException, JMSException {
    try {
      // Uses the same shape as startMessageDelivery, differing only in its Method and operation
      // hash.
      ref.invoke(this, stopMessageDeliveryMethod, null, -2048675335076891938L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void unsubscribe(String messageType) throws RemoteException, JMSException {
    try {
      // The String is sent as the single argument; a null value is passed through as a null
      // argument.
      ref.invoke(this, unsubscribeMethod, new Object[] { messageType }, 8775578479443985821L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (JMSException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
