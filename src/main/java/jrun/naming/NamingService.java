/*
 * Runs a server's naming partition. The constructor reads naming settings from system properties
 * into a list of candidate provider ports, optionally starts an ORB, creates the root
 * ContextManager and builds the comp and service subcontexts. start() then registers for server
 * events, adds federations, exports the root context as a clustered proxy held in rootProxy, and
 * starts the network service on the first candidate port that binds, dropping candidates that
 * fail. Each request passed to handleRequest is a marshalled Hashtable, and the reply is an
 * authentication result, RMI broker stubs, or rootProxy. The static rootContext, serverContext and
 * serverPort are shared with other classes through static members and accessors.
 */
package jrun.naming;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jrun.ejb.JRunHandleDelegate;
import jrun.security.JRunSecurityException;
import jrun.security.JRunSecurityManager;

import solberel.cluster.BroadcastAlgorithm;
import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.iiop.ORBManager;
import solberel.kernel.JRun;
import solberel.kernel.NetAccessController;
import solberel.kernel.ServerEvent;
import solberel.kernel.ServerEventListener;
import solberel.kernel.ServicePartition;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.rmi.RMIBroker;
import solberel.rmi.RemoteInvocationHandler;
import solberel.util.ExceptionUtil;
import solberel.util.IPUtil;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * The NamingService is an implementation of NamingServiceMBean. It sets up
 * the JNDI tree, the optional CORBA ORB and the NamingNetworkService,
 * which hands out the root proxy and stubs to remote clients.
 */
public class NamingService extends ServicePartition
                           implements NamingServiceMBean, ServerEventListener {

   /**
    * Root of the naming tree. It is assigned in deployJNDI, used by clusterContextManager and
    * stopServer, and public static, so every user of this class sees one shared instance.
    */
   public static ContextManager rootContext;
   /**
    * The service/<server name> subcontext assigned in deployJNDI. lookupInServerContext
    * synchronizes on it, so it must be non-null before that method runs.
    */
   static JRunNamingContext serverContext;

   /**
    * Port the network service actually started on. It is 0 before the first successful start, is
    * set in start(), and is reset to -1 by stop().
    */
   private static int serverPort;
   /**
    * Serialized clustered root proxy built by clusterContextManager. handleRequest writes it
    * unchanged to every request that is neither an authentication nor a stubs request.
    */
   private MarshalledObject rootProxy;
   /**
    * Fetched from serverContext on the first stubs request and reused by later ones.
    */
   private RMIBroker rmiBroker;
   private ServerSocket serverSocket;

   /**
    * Port passed to ContextManager.setPort before export. It is 0 unless jrun.naming.rmi.port or
    * setJRMPPort supplies another value.
    */
   private int jrmpPort = 0;

   private NamingNetworkService networkService;
   /**
    * Class name of the connection filter, read from jrun.naming.connection.filter with
    * JRunConnectionFilter as the default.
    */
   private String connectionFilter;

   /**
    * Cached by getSecurityManager. authenticate calls its methods directly once getSecurityManager
    * has returned non-null.
    */
   JRunSecurityManager securityManager = null;

   /**
    * NamingProviderEntry candidates. Entry 0 is the one getPort, getBindHost and so startServer
    * use, and start() removes it when binding fails so the next one moves up.
    */
   private ArrayList potentialPorts = new ArrayList();

   /**
    * Field default. setAttributes overrides it from jrun.naming.orb.port only when CORBA is
    * enabled.
    */
   private int orbPort = NamingConstants.DEFAULT_ORB_PORT;

   public static final String OBJECT_NAME = "NamingService";

   private boolean usingFileFederation = false;
   /**
    * Defaults to true, but setAttributes replaces it with the parsed jrun.naming.orb.enable value,
    * which is false when that property is unset.
    */
   private boolean usingCORBA = true;

   /**
    * Hostname to bind the default ORB port to
    */
   private String orbHost = NamingConstants.DEFAULT_ORB_HOST;

   /**
    * Classname for a custom ServerSocketFactory
    */
   private String serverSocketFactory;

   /**
    * Classname for a custom ClientSocketFactory
    */
   private String clientSocketFactory;

   /**
    * flag to determine if IP can have multiple identities
    */
   private boolean singleIP = false;

   /**
    * flag to determine if JNDI operations are subject
    * to a security check
    */
   private boolean requiresJNDIAuthorization = false;

   /**
    * Gets the custom connection filter, if any, defined by
    * the <code>jrun.naming.connection.filter</code> system property.
    * Falls back to a <code>JRunConnectionFilter</code> if no custom
    * connection filter can be created.
    */
   JNDIConnectionFilterItfc getConnectionFilter() {
      JNDIConnectionFilterItfc _connFilter = null;
      try {
         // Class.forName resolves the name with this class's loader. Any failure to load or
         // instantiate, such as a missing class or no accessible no-arg constructor, is logged and
         // leaves the filter null.
         Class _filterClass = Class.forName(connectionFilter);
         Object _obj = _filterClass.newInstance();
         // An instance of the wrong type is dropped here without the error log, so the default
         // below is used.
         if (JNDIConnectionFilterItfc.class.isAssignableFrom(_obj.getClass())) {
            _connFilter = (JNDIConnectionFilterItfc)_obj;
         }
      } catch (Exception ex) {
            getLogger().logError(
            RB.getString(this, "NamingService.FailToCreateCustomConnectionFilter",
                connectionFilter, (ex.getClass()+":"+ex.getMessage())));
      }
      // Covers both failure paths, so the method never returns null.
      if (_connFilter == null) {
         _connFilter = new JRunConnectionFilter();
         if (getLogger().isInfoEnabled()) {
            getLogger().logInfo(
            RB.getString(this, "NamingService.UsingDefaultConnectionFilter"));
         }
      }
      return _connFilter;
   }

   public NamingService() {
      NetAccessController.initialize();
      setAttributes();
      // Runs after setAttributes, so requiresJNDIAuthorization is taken from the caller's
      // jrun.naming.authorization before this call overwrites that property with "false".
      setSystemProps(false);
      deployJNDI();
      networkService = new NamingNetworkService(this);
   }

   /**
    * With reset false, marks naming as local with authorization off and unbinds the cluster name.
    * With reset true, binds jrun.server.cluster.name to the jrun.cluster.server.name property and
    * publishes the stored authorization flag. Naming exceptions are swallowed in both branches, so
    * a missing name on unbind or an existing one on bind leaves no trace.
    */
   private void setSystemProps(boolean reset) {
      if (!reset) {
         System.setProperty("jrun.naming.local", "true");
         System.setProperty("jrun.naming.authorization", "false");
         try {
            // Unbind the cluster server name
            new InitialContext().unbind("jrun.server.cluster.name");
         }
         catch (Exception e) {
            // ignored
         }
      }
      else {
         try {
            // bind the cluster server name from jrun.cluster.server.name
            new InitialContext().bind("jrun.server.cluster.name",
               System.getProperty("jrun.cluster.server.name"));
         }
         catch (Exception e) {
            // ignored
         }
         System.setProperty("jrun.naming.local", "false");
         System.setProperty("jrun.naming.authorization", (requiresJNDIAuthorization ? "true" : "false"));
      }
   }

   /**
    * Loads the naming settings from the system properties,
    * starting with the java.naming.provider.url property.
    */
   private void setAttributes() {
      // A missing java.naming.provider.url makes indexOf throw NullPointerException. The catch
      // below then falls back to port 1099 with no host.
      try {
         String allProviders = System.getProperty("java.naming.provider.url");

         // A comma means several providers, and only those naming this machine become candidates.
         // Example: with two providers, if IPUtil gives host b and port 2909 for the second and
         // the local host name is b, only the entry (b, "2909") is added.
         if (allProviders.indexOf(",") != -1) {
            // We're clustered
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            String hostIP = localHost.getHostAddress();
            StringTokenizer st = new StringTokenizer(allProviders, ",");

            while (st.hasMoreTokens()) {
               String provider = st.nextToken();
               String host = IPUtil.getHost(provider);

               // Matching is exact and case-sensitive against InetAddress's host name and address
               // or the word localhost. When nothing matches, potentialPorts stays empty and
               // start() makes no bind attempt.
               if (host.equals(hostName) ||
                   host.equals(hostIP)   ||
                   host.equals("localhost")) {
                  // Stored as text; getPort parses it back with Integer.parseInt.
                  String providerPort = "" + IPUtil.getPort(provider);
                  potentialPorts.add(new NamingProviderEntry(host, providerPort));
               }
            }
         }
         else {
            // We're not clustered
            String host = IPUtil.getHost(allProviders);
            String port = "" + IPUtil.getPort(allProviders);
            potentialPorts.add(new NamingProviderEntry(host, port));
         }
      } catch (Exception e) {
         // The null host makes getBindHost return null. getPort reports 1099 when this is the
         // first entry.
         potentialPorts.add(new NamingProviderEntry(null, "1099"));
         if (getLogger().isInfoEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.noProviderUseDefault", new String("" +getPort()));
            getLogger().logInfo(message);
         }
      }

      //load the jmrp port
      jrmpPort = Integer.parseInt(System.getProperty("jrun.naming.rmi.port", "" + jrmpPort));

      //load the orb enabled flag
      try {
         // new Boolean(String) never throws. It yields true only for "true" in any case, so a
         // missing or malformed property sets usingCORBA to false rather than reaching the catch.
         Boolean b = new Boolean (System.getProperty("jrun.naming.orb.enable"));
         usingCORBA = b.booleanValue();
      } catch (Exception e) {
         //not a valid property
      }
      //port and host for the orb
      if (usingCORBA) {
        // Read only when CORBA is on. A non-numeric port throws NumberFormatException out of
        // setAttributes, and so out of the constructor or restartJNDI.
        orbPort = Integer.parseInt(System.getProperty("jrun.naming.orb.port", "" + orbPort));
        orbHost = System.getProperty("jrun.naming.orb.host", orbHost);
      }
      //load the file enabled flag
      try {
         // Same parsing as above: file federation is on only when the property reads "true".
         Boolean b = new Boolean (System.getProperty("jrun.naming.file.enable"));
         usingFileFederation = b.booleanValue();
      } catch (Exception e) {
         //not a valid property
      }

      //load the flag for determining if jndi operations are to be
      //subject to a security check.
      try {
         // At construction this reads the caller's value, because setSystemProps has not yet
         // overwritten it. On restartJNDI it reads whatever setSystemProps last wrote.
         Boolean b = new Boolean(System.getProperty("jrun.naming.authorization"));
         requiresJNDIAuthorization = b.booleanValue();
      } catch (Exception ex) {
         requiresJNDIAuthorization = false;
      }
      connectionFilter = System.getProperty("jrun.naming.connection.filter", "jrun.naming.JRunConnectionFilter");
   }

   /**
    * Returns the port that this server has bound its naming service onto
    */
   public static int getServerPort () {
      // 0 before the first successful start, the bound port afterwards, and -1 after stop().
      return serverPort;
   }

   /**
    * Starts the ORB if enabled, creates the root ContextManager
    * and binds the ENC and the server service context
    */
   private void deployJNDI() {
      try {
         // The ORB is started before the ContextManager so ORBManager.getORB() is ready when
         // comp/ORB is bound below.
         if (usingCORBA) {
            startORB(getOrbPort());
         }

         rootContext = new ContextManager();
         JRunNamingContext.setLocalContextManager(rootContext);

         if (usingCORBA) {
            //configure initial context for using JNDI over IIOP
            if(orbHost == null) {
                InetAddress iaddr = null;
                iaddr = InetAddress.getLocalHost();
                orbHost = iaddr.getHostName();
            }
            rootContext.setIIOPProviderURL("corbaname:iiop:1.2@" + orbHost + ":" + getOrbPort() + "#");
         } else if (getLogger().isDebugEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.noCOSNaming");
            getLogger().logDebug(message);
         }
      }
      catch (Exception e) {
         if (getLogger().isErrorEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.exportFailure");
            getLogger().logError(message, e);
         }
         // Any failure above ends deployment here. comp, env and the service context are then not
         // created, and serverContext keeps its earlier value, which is null on first
         // construction.
         return;
      }
      try {
         // env under comp is a Reference with an nns address of ENC, naming jrun.naming.ENCFactory
         // as its object factory. rebind replaces any existing binding for env, ORB or
         // HandleDelegate.
         RefAddr refAddr = new StringRefAddr("nns", "ENC");
         Reference envRef = new Reference("javax.naming.Context", refAddr, "jrun.naming.ENCFactory", null);
         Context ctx = new InitialContext();
         ctx = ctx.createSubcontext("comp");
         ctx.rebind("env", envRef);
         if (usingCORBA) {
            ctx.rebind("ORB", ORBManager.getORB());
         }
         ctx.rebind("HandleDelegate", new JRunHandleDelegate());
      }
      catch (Exception e) {
         if (getLogger().isErrorEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.encError");
            getLogger().logError(message, e);
         }
      }

      // serverContext is the service/<server name> subcontext. The cast requires createSubcontext
      // to return a JRunNamingContext; otherwise the ClassCastException is only logged.
      try {
         Context ctx = new InitialContext();
         ctx = ctx.createSubcontext("service");
         serverContext = (JRunNamingContext)ctx.createSubcontext(JRun.getServerName());
      }
      catch (Exception e) {
         if (getLogger().isErrorEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.jrunServiceError");
            getLogger().logError(message, e);
         }
      }
   }

   public void init()
      throws Exception
   {
      // networkService is added as a child service and initialized here; start() starts it later
      // through startServer.
      super.init();
      addService(networkService);
      networkService.init();
   }

   /**
    * Starts the NamingService's Network portion.
    */
   public void start()
      throws Exception {

      // The LicenseService MBean must exist. Without it start() throws before any listener,
      // federation or network port is set up.
      ObjectInstance oi = findObjectInstance("LicenseService");
      if (oi == null) {
         String message = RB.getString(this, "JRunServiceDeployer.MissingLicenseService");
         throw new Exception(message);
      }
      singleIP = ((Boolean)invokeMethod(oi.getObjectName(), "isSingleIP", null, null)).booleanValue();

      // Order matters: the listener and federations come first, then clusterContextManager builds
      // rootProxy, and only after that does the network service open a port, so rootProxy is set
      // before requests are accepted.
      registerServerEventListener();
      createFederations();
      clusterContextManager(rootContext);

      boolean _started = false;

      // Tries candidates in order, and a failed bind removes entry 0 so getPort moves to the next.
      // The error is logged only for the last candidate. If all fail, the loop ends without
      // throwing, leaving an empty list and serverPort unchanged.
      while (!_started && potentialPorts.size() > 0) {
         try {
            startServer();
            // Read after success, while the working entry is still at index 0.
            serverPort = getPort();
            _started = true;
         }
         catch (Exception e) {
            // Can't start network service
            if (potentialPorts.size() == 1 &&
                getLogger().isErrorEnabled()) {
               String message = RB.getString(NamingService.class, "NamingService.notListening", new String("" + getPort()));
               getLogger().logError(message, e);
            }
            // Try next potential port
            potentialPorts.remove(0);
         }
      }
   }

   /**
    * Subscribes through the JRunServiceDeployer MBean's addEventListener with a null handback.
    * Failure is logged and start() continues with this instance unregistered.
    */
   private void registerServerEventListener() {
         try {
            ObjectName objectName =
                  new ObjectName(":service=JRunServiceDeployer");

            Object[] params = new Object[] { this, null };
            String[] types = new String[]  {
                 "solberel.kernel.ServerEventListener",
                 "java.lang.Object"
            };
            invokeMethod(objectName, "addEventListener", params, types);
         } catch (Exception exception) {
            if (getLogger().isErrorEnabled()) {
               String message = RB.getString(NamingService.class, "NamingService.registerFailed");
               getLogger().logError(message, exception);
            }
         }
   }

   /**
    * Listener method to maintain the cluster name binding to jrun.cluster.server.name
    */
   public void handleEvent(ServerEvent event, Object handback) {
      // Type 1 publishes the cluster name and authorization flag via setSystemProps(true), type 2
      // restores the local settings, and any other type is ignored.
      if (event.getType() == 1) {
         setSystemProps(true);
      }
      else if (event.getType() == 2) {
         setSystemProps(false);
      }
   }

   /**
    * Export this Naming Service as a full JRMP object in the cluster
    */
   private void clusterContextManager(ContextManager ctx)
      throws Exception
   {
      // Port, broadcast algorithm and socket factories are applied before ctx.init() and
      // ctx.start(). bind, rebind and unbind are named as the algorithm's broadcast methods.
      ctx.setPort(jrmpPort);

      BroadcastAlgorithm alg = new BroadcastAlgorithm();

      alg.addBroadcastMethod("bind");
      alg.addBroadcastMethod("rebind");
      alg.addBroadcastMethod("unbind");
      ctx.setClusterAlgorithm(alg);

      // Factory class names are passed only when set; otherwise no factory class is configured
      // here.
      if (serverSocketFactory != null) {
         ctx.setServerSocketFactoryClass(serverSocketFactory);
      }
      if (clientSocketFactory != null) {
         ctx.setClientSocketFactoryClass(clientSocketFactory);
      }

      ctx.init();
      ctx.start();

      // The handler wraps the started context, so the VMID and peers are read after start(). The
      // peer list is cloned, so later changes to the context's list do not alter the handler's
      // copy.
      RemoteInvocationHandler jndiHandler =
         new RemoteInvocationHandler(ctx);
      jndiHandler.setVMID(ctx.getVMID());
      jndiHandler.setAvailableServers((ArrayList)ctx.getPeers().clone());
      jndiHandler.setClustered(true);

      ClassLoader classLoader =
         Thread.currentThread().getContextClassLoader();
      // Both interfaces come from the thread's context class loader, the same loader given to
      // newProxyInstance, so the proxy implements ContextProxy and SecureBinding as that loader
      // defines them.
      Class[] classes = new Class[] {
               classLoader.loadClass("jrun.naming.ContextProxy"),
               classLoader.loadClass("jrun.naming.SecureBinding")
      };

      // MarshalledObject serializes the proxy once here, and handleRequest sends this same
      // serialized form to each root request.
      rootProxy =
         new MarshalledObject(Proxy.newProxyInstance(classLoader, classes,
                                                     jndiHandler));
   }

   /**
    * Setup the file federation if it's enabled and the
    * server name alias.
    */
   private void createFederations() {
      // file is bound only when jrun.naming.file.enable was "true". The URL is file:/ followed by
      // jrun.server.rootdir, so a root of srv gives file:/srv. A missing rootdir property throws
      // NullPointerException, which is logged.
      if (usingFileFederation) {
         try
         {
            Properties serverProps = getServerProperties();
            String serverHome = serverProps.get("jrun.server.rootdir").toString();
            Reference fsRef = new Reference("javax.naming.Context", new StringRefAddr("nns", "file"));
            fsRef.add(new StringRefAddr("URL", "file:/" + serverHome));

            Context ctx = new InitialContext();
            ctx.rebind("file", fsRef);
         }
         catch (Exception e) {
            if (getLogger().isErrorEnabled()) {
               String message = RB.getString(NamingService.class, "NamingService.fileFederationError");
               getLogger().logError(message, e);
            }
         }
      }
      //always create this alias
      try {
         // Binds the server's name as a LinkRef to jrun:, using rebind so repeated starts replace
         // the earlier alias.
         Context ctx = new InitialContext();
         ctx.rebind(getServerName(), new LinkRef("jrun:"));
      }
      catch (Exception e) {
         if (getLogger().isErrorEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.serverAliasError",
               getServerName() );
            getLogger().logError(message, e);
         }
      }
    }

    /**
    * Starts the network service on the current port and bind host.
    */
   private void startServer()
      throws Exception {
      // A null bind host (no host, loopback, or a host name rather than a literal address) leaves
      // the network service's bind address unchanged.
      if (getBindHost() != null) {
         networkService.setBindAddress(getBindHost());
      }
      networkService.setPort(getPort());
      networkService.start();
   }

   /**
    * Handles a request received over a pooled socket.
    * @param socket the incoming network socket
    */
   public void handleRequest(Socket socket) {
      // env stays null until a request has been read. The catch uses this to tell early connection
      // errors from failures while answering.
      Hashtable env = null;
      try {
         // The request must be a MarshalledObject wrapping a Hashtable; get() deserializes it. Any
         // other type ends in a ClassCastException, which is logged below.
         ObjectInputStream in = new ObjectInputStream(new
         BufferedInputStream(socket.getInputStream()));
         env =  (Hashtable)((MarshalledObject)in.readObject()).get();

         ObjectOutputStream out = new
         ObjectOutputStream(socket.getOutputStream());

         // The request kind is chosen by key presence in this order: auth.only, then stubs.only,
         // otherwise rootProxy. A request carrying both keys is treated as authentication.
         if (env.containsKey("jrun.naming.auth.only")) {

            // On any authentication exception the string AuthenticationError is sent in place of
            // an ID. Security exceptions are logged without a stack trace, others with one.
            Object securityID = NamingConstants.DEFAULT_SECURITY_ID;
            try {
               securityID = authenticate(env);
            }
            catch(Exception se) {
               securityID = "AuthenticationError";
               if (se instanceof JRunSecurityException) {
                  getLogger().logError(se.getMessage());
               }
               else {
                  getLogger().logError(se.getMessage(),se);
                }
            }
            out.writeObject(new MarshalledObject(securityID));
         }
         else if (env.containsKey("jrun.naming.stubs.only")) {
            if (rmiBroker == null) {
               rmiBroker = (RMIBroker)serverContext.lookup("JRunRMIBroker");
            }
            ArrayList stubs = null;
            // Pinned request: a null, unknown, or own server name gets only the local broker's
            // stub. Another name gets the first peer whose getRemoteServerName matches, skipping
            // null and unreachable peers, and an empty list is sent if none matches. Example: name
            // s2 with peers for s1 and s2 returns a one-element list holding s2's peer.
            if (env.containsKey("jrun.naming.pinnedrequest")) {
               stubs = new ArrayList();
               String _serverName = (String)env.get("jrun.naming.pinnedrequest");
               if (_serverName == null
                     || _serverName.equals(ServerInfo.UNKNOWN_NAME)
                     || _serverName.equals(getServerName())){
                  stubs.add(rmiBroker.toStub());
               }
               else {
                  ArrayList _allStubs = null;
                  _allStubs = rmiBroker.getPeers();
                  for (int i=0;i<_allStubs.size(); i++) {
                     ClusterableService _peer = (ClusterableService)_allStubs.get(i);
                     try {
                     if (_peer != null) {
                        if (_serverName.equals(_peer.getRemoteServerName())) {
                           stubs.add(_peer);
                           break;
                        }
                     }
                     } catch (RemoteException re) {
                        // skip unreachable peers
                     }
                  }
               }
            }
            else {
               // Without pinning, the broker's full peer list is sent.
               stubs = rmiBroker.getPeers();
            }
            out.writeObject(stubs);
         }
         else {
            out.writeObject(rootProxy);
         }
         out.flush();
      }
      catch (Exception ex) {
         // Ignore connection errors that occur before a request was read
         if (env == null &&
             ex instanceof IOException) {
            if (Trace.jndi) {
               Trace.trace("NamingService.run: ignoring " +
                           ExceptionUtil.toString(ex));
            }
         }
         else if (getLogger().isErrorEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.stubWriteError");
            getLogger().logError(message, ex);
         }
      }
   }

   /**
    * Stops the naming service and closes the JRMP network
    * listeners.
    */
   public void stop() {
      stopServer();
      // After shutdown, getServerPort reports -1 instead of the old port.
      serverPort = -1;
   }

    /**
    * Closes the JRMP network listener
    */
   private void stopServer() {
      // Failures from stopping the network service or rootContext set one flag, reported only at
      // debug level. ORBManager.destroy runs between them regardless, and the stopped message is
      // logged even after errors.
      boolean error = false;
      // Stop network service
      try {
         networkService.stop();
      }
      catch(Exception e) {
         error = true;
      }

      ORBManager.destroy();
      try {
         //stop the root context
         rootContext.stop();
      } catch (Exception e) {
         error = true;
      }

      if (error && getLogger().isDebugEnabled()) {
         String message = RB.getString(NamingService.class, "NamingService.stopServerError");
         getLogger().logDebug(message);
      }

      if (getLogger().isInfoEnabled()) {
         String message = RB.getString(NamingService.class, "NamingService.serverStopped");
         getLogger().logInfo(message);
      }
   }

   /**
    * Restarts the JNDI service with any configuration
    * changes
    */
   public void restartJNDI() throws Exception {
      // Follows the same sequence as construction plus start(), after stopServer has shut down the
      // network service, ORB and root context. Properties are reread, so changed system properties
      // take effect.
      stopServer();
      setAttributes();
      deployJNDI();
      start();
   }

   /**
    * Sets the JRMP port that the JNDI tree will be
    * exported onto.
    */
   public void setPort(int port) {
      // Replaces candidate 0 with a host-less entry, so getBindHost then returns null and no bind
      // address is set. The list must hold at least one entry, or ArrayList.set throws
      // IndexOutOfBoundsException.
      potentialPorts.set(0, new NamingProviderEntry(null, "" + port));
   }

   /**
    * Gets the JRMP port that the JNDI tree will be
    * exported onto.
    */
   public int getPort() {
      // Example: an entry port of "2908" gives 2908. An empty list or non-numeric text prints the
      // stack trace and returns -1.
      int port = -1;

      try {
         NamingProviderEntry npe = (NamingProviderEntry)potentialPorts.get(0);
         port = Integer.parseInt(npe.port);
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return port;
   }

   /**
    * Gets the host that the JNDI tree will be
    * exported onto.
    */
   public String getBindHost() {
      String host = null;

      try {
         NamingProviderEntry npe = (NamingProviderEntry)potentialPorts.get(0);
         host = npe.host;

         // host can't be the loopback interface
         if (host.equalsIgnoreCase("localhost")) {
            return null;
         }
         if (host.equalsIgnoreCase("127.0.0.1")) {
            return null;
         }
         if (host.equalsIgnoreCase("[0:0:0:0:0:0:0:1]")) {
            return null;
         }
         if (host.equalsIgnoreCase("[::1]")) {
            return null;
         }

         // only a literal IP address is used as bind host
         InetAddress addr = InetAddress.getByName(host);
         // Comparing getHostAddress with the input separates a literal from a name. An IPv6
         // literal written in a shorter form than Java's output, such as fe80::1, also yields
         // null.
         String ip = addr.getHostAddress();
         if (host.equals(ip)) {
            return host;
         }

         host = null;
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return host;
   }

   /**
    * Sets the JRMP port that the stubs point to
    */
   public void setJRMPPort(int port) {
      // Takes effect at the next clusterContextManager call, which start() makes.
      jrmpPort = port;
   }

   /**
    * Gets the JRMP port that the stubs point to
    */
   public int getJRMPPort() {
      return jrmpPort;
   }

   /**
   * Sets the port number on which the ORB listens for initial references.
    */
   public void setOrbPort(int port) {
      // When the port differs, the ORB is restarted on the new port before the field changes. This
      // happens even with CORBA disabled, and a failed restart is only logged.
      if(orbPort != port)
         startORB(port);
      orbPort = port;
   }

   /**
    * Gets the port number on which the ORB listens for initial references.
    */
   public int getOrbPort() {
      return orbPort;
   }

   /**
    * Returns whether CORBA is installed in the server namespace
    */
   public boolean isUsingCORBA() {
      return usingCORBA;
   }

   /**
    * Toggles JNDI interoperability with CORBA.
    */
   public void setUsingCORBA(boolean enabled) {
      // deployJNDI reads this flag when the tree is built.
      usingCORBA = enabled;
   }

   /**
   * Starts stand-alone ORB.
    */
   private void startORB(int port) {
      try {
         // Any running ORB is destroyed before starting on the given port. Failures are logged,
         // not rethrown, so callers continue.
         ORBManager.destroy();
         ORBManager.start(port);
         if (getLogger().isInfoEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.startedORB", "" + port);
            getLogger().logInfo(message);
         }
      }
      catch (Exception e) {
         if (getLogger().isErrorEnabled()) {
            String message = RB.getString(NamingService.class, "NamingService.unableToStartORB", "" + port);
            getLogger().logError(message, e);
         }
      }
   }

   /**
    * Picks the identity source by precedence: SECURITY_PRINCIPAL, then the server identity key,
    * then the context ID key. A context ID is returned directly when it is "Anonymous" in any case
    * and guest access is allowed, or when the security manager holds a context for it; otherwise
    * authentication continues with a null principal. Credentials always come from
    * SECURITY_CREDENTIALS.
    */
   final Object authenticate(Hashtable env)
      throws Exception {
      Object securityID = NamingConstants.DEFAULT_SECURITY_ID;
      Object principal = null;
      if (getSecurityManager() != null) {
           try {
              if (env.containsKey(Context.SECURITY_PRINCIPAL)) {
                  Object _obj = env.get(Context.SECURITY_PRINCIPAL);
                  principal = _obj;
              }
              else if (env.containsKey("jrun.naming.security.ServerIdentity")) {
                  principal = env.get("jrun.naming.security.ServerIdentity");
              }
              else if (env.containsKey("jrun.naming.security.ContextId")) {
                  final Object _securityID = env.get("jrun.naming.security.ContextId");
                  if (_securityID instanceof String && "Anonymous".equalsIgnoreCase((String)_securityID)) {
                      if (securityManager.isGuestAccessAllowed()) {
                          return _securityID;
                      }
                  } else if (_securityID != null && (java.security.AccessController.doPrivileged(new PrivilegedAction() {
                      public Object run() {
                          try {
                          return securityManager.getSecurityContext(_securityID);
                          } catch (NullPointerException npe) {
                                return null;
                          }
                      }
                  }) != null)) {
                      return _securityID;
                  }
              }
           }
           catch (NullPointerException ne) {
               // fall through to authentication with the principal found so far
           }
           // Reached whenever no early return fired, including after a NullPointerException above,
           // using whatever principal was found.
           securityID = securityManager.authenticateSecurityContext(principal,env.get(Context.SECURITY_CREDENTIALS));
      }
      else {
            // Reached when getSecurityManager returns null, as when its invoke failed with
            // InstanceNotFoundException. principal is still null here, and the default ID is
            // returned.
            if (getLogger().isWarningEnabled()) {
               String message = RB.getString(NamingService.class, "NamingService.noSecurityManagerFound", principal);
               getLogger().logWarning(message);
            }
      }
      return securityID;
   }


   /**
    * Returns a security manager instance.
    * @return     The reference to a security manager.
    * @exception  Exception if there is a problem.
    */
   private synchronized JRunSecurityManager getSecurityManager()
      throws Exception {
      // Looked up once and cached; synchronized so concurrent callers share one lookup. A missing
      // MBean throws InstanceNotFoundException. A failing invoke is rethrown, with an
      // MBeanException unwrapped to its target, except InstanceNotFoundException, which only logs
      // and leaves the cache null so a later call retries.
      if (securityManager == null) {
         //find the security manager
         ObjectInstance _objInstance = findObjectInstance("JRunSecurityManager");
         if (_objInstance == null) {
            if (getLogger().isWarningEnabled())
            {
               String message = RB.getString(NamingService.class, "NamingService.noSecurityManagerFound");
               getLogger().logWarning(message);
            }
            throw new InstanceNotFoundException(RB.getString(NamingService.class, "NamingService.noSecurityManagerFound"));
         }
         else {
            try {
               securityManager = (JRunSecurityManager)server.invoke(_objInstance.getObjectName(),
                                                                    "getJRunSecurityManager",
                                                                    null,
                                                                    new String[0]);
            }
            catch (Exception ex) {
               // an MBeanException is unwrapped to its target exception
               if (ex instanceof InstanceNotFoundException)             {
                  if (getLogger().isWarningEnabled())
                  {
                     String message = RB.getString(NamingService.class, "NamingService.noSecurityManagerFound");
                     getLogger().logWarning(message);
                  }
               }
               else if (ex instanceof MBeanException) {
                  throw ((MBeanException)ex).getTargetException();
               }
               else {
                  throw ex;
               }
            }
         }
      }
      return securityManager;
   }


   /**
    * Looks up a name in the server context
    */
    public static Object lookupInServerContext(String name)
                        throws NamingException {
         // The serverContext lock is held for the whole swap, so concurrent calls of this method
         // cannot interleave their ID changes. The finally restores the previous ID and turns
         // useSecurityId off on every exit, including a failed lookup or identity error.
         Object _result = null;
         Object _oldSecurityID = null;

         //make to syncronize to avoid multi thread problems
         synchronized(serverContext) {
            _oldSecurityID = serverContext.getSecurityID();
            if (Trace.jndi) {
            Trace.trace("NamingService.lookupInServerContext(..) : _oldSecurityID=" + _oldSecurityID);
            }

            try {
                  // The server identity is fetched with privilege, and a security exception from
                  // getSecurityId is turned into a NamingException.
                  SecurityIdentityItfc _identity = JndiSecurityHelper.getServerIdentityPriveleged();
                  try {
                  if (Trace.jndi) {
                     Trace.trace("NamingService.lookupInServerContext(..) :ServerIdentityId="+_identity.getSecurityId());
                  }
                  serverContext.setSecurityID(_identity.getSecurityId());
                  serverContext.setUseSecurityId(true);
                  } catch (JRunSecurityException jrse) {
                     throw new NamingException(jrse.getMessage());
                  }

               _result =  serverContext.lookup(name);
               return _result;

            } finally {
                  serverContext.setSecurityID(_oldSecurityID);
                  serverContext.setUseSecurityId(false);
            }
         }
    }

    public static JRunNamingContext getServerContext() {
      RuntimePermission perm = new RuntimePermission("getServerJNDIContext");
      // AccessController.checkPermission throws AccessControlException unless every protection
      // domain on the call stack holds RuntimePermission getServerJNDIContext.
      AccessController.checkPermission(perm);
        return serverContext;
    }

    /**
     * Inner class holding one provider candidate. host may be null, and port is kept as text that
     * getPort parses.
     */
    class NamingProviderEntry {
       String host;
       String port;

       public NamingProviderEntry(String host, String port) {
          this.host = host;
          this.port = port;
       }
    }
}
