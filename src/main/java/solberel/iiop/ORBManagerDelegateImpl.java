/*
 * Manages the server's single ORB and the POA that serves EJB objects. The constructor sets system
 * properties for the SSL listen sockets, the initial host and the key stores. start() then builds
 * the ORB from those properties, creates a "TransientPOA" with user-assigned ids, starts the
 * naming bootstrap server and the transaction service, and runs the ORB on its own thread. EJB
 * objects are activated in that POA under the bytes of their name, and those same bytes later
 * find, deactivate or inspect them. Bind, rebind and unbind go through a JNDI InitialContext that
 * carries the ORB. tPOA is only set by start(), so every method that uses it needs start() to have
 * run first.
 */
package solberel.iiop;

import com.sun.corba.ee.internal.CosNaming.BootstrapServer;
import com.sun.corba.ee.internal.CosNaming.TransientNameService;
import com.sun.corba.ee.internal.POA.POAORB;
import com.sun.corba.ee.internal.core.ClientSubcontract;
import com.sun.corba.ee.internal.ior.POAId;
import com.sun.corba.ee.internal.ior.POAIdArray;

import java.io.File;
import java.lang.reflect.Proxy;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.naming.NamingService;

import solberel.iiop.tx.NoInteropTransactionService;
import solberel.kernel.JRun;
import solberel.util.Trace;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class ORBManagerDelegateImpl
  implements ORBManagerDelegate {

  /**
   * Set either by start() or lazily by getORB(); destroy() clears it under the ORBManager class
   * lock so that a later getORB() builds a fresh ORB.
   */
  private POAORB orb;
  /**
   * Assigned only in start(); until then every method that reads it fails with a
   * NullPointerException.
   */
  private POA tPOA;
  // the Id of the POA that supports objects created for EJBs incl.
  // Service EJB objects
  private POAId transientPOAID =
                   new POAIdArray(new String[] {"TransientPOA"});

  public ORBManagerDelegateImpl() {
    // Asks the ORB to open an SSL listener and a mutual-auth SSL listener; ORB.init in start()
    // reads this through the system properties.
    System.setProperty("com.sun.CORBA.connection.ORBListenSocket",
                       "SSL:0,SSL_MUTUALAUTH:0");
    System.setProperty("org.omg.CORBA.ORBInitialHost", "localhost");
    String jrun_lib = System.getProperty("jrun.home") + File.separatorChar +
                      "lib";
    System.setProperty("javax.net.ssl.keyStore", jrun_lib +
                       File.separatorChar + "keyStore");
    System.setProperty("javax.net.ssl.trustStore", jrun_lib +
                       File.separatorChar + "trustStore");
    // The keystore paths derive from jrun.home; if that property is unset, they start with "null".
    // A password already set (the SSL service's keyStorePassword, or -D) is kept.
    System.setProperty("javax.net.ssl.keyStorePassword",
                       System.getProperty("javax.net.ssl.keyStorePassword", "changeit"));
  }

  /**
   * True only for the id of the POA named "TransientPOA", which start() creates.
   */
  public boolean isEJBPOA(Object id) {
    return transientPOAID.equals(id);
  }

  /**
   * Throws ClassCastException unless the object is an ObjectImpl whose delegate is a
   * ClientSubcontract; the answer comes from the IOR that the subcontract marshals.
   */
  public boolean isLocal(org.omg.CORBA.Object effective_target) {
    ObjectImpl oi = (ObjectImpl)effective_target;
    Delegate del = oi._get_delegate();
    ClientSubcontract sc = (ClientSubcontract)del;
    return sc.marshal().isLocal();
  }

  public void start(int port) throws Exception {

    // Installs a process-wide security manager before the ORB is created, so the ORB and
    // everything after it run under its checks.
    System.setSecurityManager(new RMISecurityManager());
    System.setProperty("org.omg.CORBA.ORBInitialPort", "" + port);

    Properties p = System.getProperties();
    String[] args = new String[2];
    args[0] = "-ORBInitRef";
    // For example, port 900 gives NameService=corbaloc:iiop:1.2@localhost:900/NameService, which
    // points at the bootstrap server that initializeNaming starts on that same port.
    args[1] = "NameService=" + "corbaloc:iiop:1.2@localhost:" + port +
              "/NameService";
    // Passing the system properties lets ORB.init see the port set above and the SSL settings from
    // the constructor.
    orb = init(args, p);

    // create the TransientPOA
    POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");
    // Transient lifespan, active-object-map-only lookup, retained servants and user-assigned ids:
    // an object is reachable only after createIIOPEJBReference activates it explicitly, and a
    // request for an id that is not active gets no servant.
    Policy[] tpolicy = new Policy[4];
    tpolicy[0] = rootPOA.create_lifespan_policy(LifespanPolicyValue.TRANSIENT);
    tpolicy[1] = rootPOA.create_request_processing_policy(
                         RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY);
    tpolicy[2] = rootPOA.create_servant_retention_policy(
                         ServantRetentionPolicyValue.RETAIN);
    tpolicy[3] = rootPOA.create_id_assignment_policy(
                         IdAssignmentPolicyValue.USER_ID);

    tPOA = rootPOA.create_POA("TransientPOA", null, tpolicy);
    // Until its manager is activated, the POA holds incoming requests instead of dispatching them.
    tPOA.the_POAManager().activate();

    // Naming comes up before the transaction service. The cast that follows requires the
    // configured ORB class to be POAEJBORB, or it throws ClassCastException.
    initializeNaming(orb, port);
    ((POAEJBORB)orb).initTransactionService();

    // orb.run() blocks, so it runs on a separate thread. The final copy is needed for the
    // anonymous Runnable.
    final ORB forb = orb;
    (new Thread(new Runnable() { public void run(){forb.run();}},
                "ORBRunner")).start();
  }

  public ORB getORB() {

    // Lazy path used when start() has not run. When JRun.server is null, the no-interop
    // transaction service class is chosen before the ORB is created.
    if (orb == null) {
      if (JRun.server == null) {
        System.setProperty("com.sun.corba.ee.CosTransactions.ORBJTSClass",
                           NoInteropTransactionService.class.getName());
      }
      // With no arguments and no properties, the ORB takes its configuration from the system
      // properties.
      orb = init(null, null);
    }
    return orb;

  }

  public void destroy() {
    synchronized (ORBManager.class) {
      if (orb != null) {
        orb.destroy();
        orb = null;
      }
    }
  }
  public void unbindIIOPObject(String name) throws Exception {
    String iiopName = NamingService.rootContext.getIIOPProviderURL() + name;
    Hashtable env = new Hashtable();

    env.put("java.naming.corba.orb", orb);
    Context ic = new InitialContext(env);
    // The JNDI lookup has to succeed before anything is unexported; a missing name throws here and
    // leaves the POA unchanged.
    Remote remoteObject = (Remote)ic.lookup(iiopName);

    // Tears down in order: unexport the object, deactivate its servant under the name bytes used
    // at activation, then remove the naming binding.
    Util.unexportObject(remoteObject);
    tPOA.deactivate_object(name.getBytes());
    ic.unbind(iiopName);
  }

  /**
   * create a reference in the naming service
   */
  public void bindIIOPReference(String name, Object obj)
    throws Exception {

    String iiopName = NamingService.rootContext.getIIOPProviderURL() + name;
    Hashtable env = new Hashtable();

    env.put("java.naming.corba.orb", orb);

    Context initialNamingContext = new InitialContext(env);
    if (Trace.iiop) {
      Trace.trace("Binding iiop reference [" + name + "] into JNDI at: " +
                  iiopName);
    }
    // JNDI bind fails if the name is already bound; rebindIIOPReference below replaces the
    // existing binding instead.
    initialNamingContext.bind(iiopName, obj);

  }

  /**
   * create or replace a reference in the naming service
   */
  public void rebindIIOPReference(String name, Object obj)
    throws Exception {

    String iiopName = NamingService.rootContext.getIIOPProviderURL() + name;
    Hashtable env = new Hashtable();

    env.put("java.naming.corba.orb", orb);

    Context initialNamingContext = new InitialContext(env);
    if (Trace.iiop) {
      Trace.trace("Rebinding iiop reference [" + name + "] into JNDI at: " +
                  iiopName);
    }
    initialNamingContext.rebind(iiopName, obj);

  }

  public Object getIIOPReference(String name)
    throws Exception {

    // Works only for a name activated through createIIOPEJBReference, because the object id is the
    // name's bytes in the default charset.
    return tPOA.id_to_reference(name.getBytes());
  }

  public Set getIORDescriptors(byte[] object_id) {

    // Returns null when the target is not an RMIIIOPProxyImpl, or when any step throws. The
    // exception is traced only if Trace.iiop is set.
    Set iorDescSet = null;
    try {
      Remote r = getIIOPTarget(object_id);
      if (r instanceof RMIIIOPProxyImpl) {
        RMIIIOPProxyImpl proxy = (RMIIIOPProxyImpl)r;
        Object p = proxy.getProxy();
        // The cast assumes the proxy is a java.lang.reflect.Proxy whose handler is a
        // ClientInvocationHandlerImpl; any other handler ends in the catch below and yields null.
        ClientInvocationHandlerImpl handler =
          (ClientInvocationHandlerImpl)Proxy.getInvocationHandler(p);
        iorDescSet = handler.getIorDescriptors();
      }
    }
    catch (Exception e) {
      if (Trace.iiop) {
        Trace.trace(e.getMessage() + "[" + new String(object_id) + "]");
        e.printStackTrace();
      }
    }
    return iorDescSet;
  }
  /**
   * Create a reference for EJBs
   */
  public Object createIIOPEJBReference(String name, Remote pro)
    throws Exception {

    // The name's bytes become the POA object id. unbindIIOPObject, getIIOPReference and
    // getIORDescriptors rebuild the same id from the name.
    byte[] id = name.getBytes();

    // Util.getTie finds the tie for the remote object. It is given the ORB before activation so
    // that it can serve requests.
    Servant tie = (Servant)Util.getTie(pro);
    ((Tie)tie).orb(orb);
    tPOA.activate_object_with_id(id, tie);
    String[] interfaces = tie._all_interfaces(tPOA, id);

    // The first entry of _all_interfaces is used as the reference's type id.
    Object obj = tPOA.create_reference_with_id(id, interfaces[0]);

    return obj;
  }

  private static POAORB init(String[] args, Properties p) {
    return (POAORB)ORB.init(args, p);
  }

  /**
   * Start the CosNaming bootstrap server and register the
   * transient NameService with it
   */
  private static void initializeNaming(POAORB orb, int initSvcPort) throws
    Exception {

    TransientNameService nameService = new TransientNameService(orb);
    org.omg.CORBA.Object rootContext = nameService.initialNamingContext();
    Properties props = new Properties();
    // The naming store file path is relative to the process working directory.
    File nameFile = new File("initial.db");


    BootstrapServer bootServer = new BootstrapServer(orb, initSvcPort,
      nameFile, props);
    try {
      // A start failure is printed and rethrown as a RuntimeException, which aborts start() before
      // the transaction service and the ORB thread are set up.
      bootServer.start();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(
        "Could not initialize CosNaming server. " +
        "Possible cause could be another instance of the " +
        "server already running.");
    }

    // Registers the stringified root naming context under "NameService" with the bootstrap server,
    // so the corbaloc reference built in start() resolves to it.
    bootServer.addService("NameService", orb.object_to_string(rootContext),
                          false);
  }

  /**
   * Get the IIOP Target
   */
  private Remote getIIOPTarget(byte[] bytes) throws Exception {

    // Throws if the id is not active. The servant is cast to Tie to get the remote object it
    // wraps.
    Servant s = tPOA.id_to_servant(bytes);

    return ((Tie)s).getTarget();
  }
}
