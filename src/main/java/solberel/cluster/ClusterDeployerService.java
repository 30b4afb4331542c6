package solberel.cluster;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import jrun.deployment.AlreadyDeployedException;
import jrun.deployment.DeployerServiceRemote;
import jrun.deployment.DeploymentException;
import jrun.naming.NamingService;
import jrun.servlet.WebApplicationService;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.ServerEvent;
import solberel.kernel.ServerEventListener;
import solberel.util.FileUtils;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.watcher.Listener;
import solberel.watcher.Watcher;

/**
 * This class is a distributable file deployment service.
 *
 */
public class ClusterDeployerService
    extends ConfigurableServicePartition
    implements ClusterDeployerServiceMBean, Listener, PeerListener,
    ServerEventListener {

  /**
   * The configured string is kept as given for getDeployDirectory(). deployDirectoryFile holds its
   * expanded, canonical form and stays null until setDeployDirectory() succeeds.
   */
  private String deployDirectory;
  private File deployDirectoryFile;
  private String contextRoot;
  private WebApplicationService webApplicationService;
  private String urlPrefix;
  private Watcher watcher;
  private ClusterManager clusterManager;
  /**
   * These are the network (http) URLs of every file distributed by this service. Guard the list by
   * synchronizing on it, because ClusterDeploymentAgent locks the same list while replaying it to
   * a new peer.
   */
  private List deployed = new ArrayList();
  /**
   * These are only the URLs that entered through the watcher. Changed and removed file events act
   * on these alone.
   */
  private List hotDeployed = new ArrayList();
  private boolean hotDeploy = true;

  /**
   * Instantiates a new deployer bean
   *
   */
  public ClusterDeployerService() {
    // The watcher is created here so that poll frequency can be read and set before init().
    watcher = new Watcher(new WebAppFileNameFilter());
  }


  /**
   * Creates an empty WebApplication. Since the ClusterDeployerService
   * is dependant on the WebService, we can use it as our web server.
   *
   */
  private WebApplicationService createWebApplication() {

    // Any failure below is logged and leaves this null. handleEvent() then fails on init() and
    // logs that failure.
    WebApplicationService webApplicationService = null;

    try {

      ObjectName objectName = new ObjectName(":service=WebApplicationFactory");

      // create a web.xml if one doesn't exist
      File webInfDirectoryFile = new File(deployDirectoryFile, "WEB-INF");
      if (!webInfDirectoryFile.exists()) {
        webInfDirectoryFile.mkdir();
      }
      File webXMLFile = new File(webInfDirectoryFile, "web.xml");
      // An existing web.xml is never overwritten, so the SecurityFilter entry is present only in a
      // file generated here.
      if (!webXMLFile.exists()) {
        PrintWriter printWriter = new PrintWriter(new FileWriter(webXMLFile));
        printWriter.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        printWriter.println("");
        printWriter.println("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">");
        printWriter.println("");
        printWriter.println("<web-app>");

        // add our SecurityFilter
        printWriter.println("  <filter>");
        printWriter.println("    <filter-name>Security Filter</filter-name>");
        printWriter.println("    <filter-class>solberel.cluster.SecurityFilter</filter-class>");
        printWriter.println("  </filter>");
        printWriter.println("  <filter-mapping>");
        printWriter.println("    <filter-name>Security Filter</filter-name>");
        // Every file served from the deploy directory passes through the SecurityFilter.
        printWriter.println("    <url-pattern>/*</url-pattern>");
        printWriter.println("  </filter-mapping>");

        printWriter.println("</web-app>");
        printWriter.close();
      }

      // use our deploy directory name as default context root
      if (contextRoot == null) {
        // Example: a deploy directory of /opt/srv/deploy gives a context root of "deploy". This
        // has to be settled before initURLPrefix(), which embeds it in the URL prefix.
        contextRoot = deployDirectoryFile.getName();
      }

      // The order of the values must match the types array below.
      Object[] params = {deployDirectoryFile.toURL(), deployDirectoryFile.toURL().toString(), "ClusterDeployDirectory", null, contextRoot, null};
      String[] types = {"java.net.URL", "java.lang.String", "java.lang.String", "java.net.URL", "java.lang.String", "java.lang.String"};
      Collection collection = (Collection) invokeMethod(objectName, "create", params, types);
      // Only the first web application in the returned collection is used.
      webApplicationService = (WebApplicationService) collection.iterator().next();
    }
    catch (MalformedObjectNameException malformedObjectNameException) {
      getLogger().logError(malformedObjectNameException);
    }
    catch (MalformedURLException malformedURLException) {
      getLogger().logError(malformedURLException);
    }
    catch (Exception exception) {
      getLogger().logError(exception);
    }

    return webApplicationService;
  }

  /**
   * Distributes the file specified by the URL to all of the hosts.
   */
  public void deploy(URL url)
      throws DeploymentException {

    try {
      URL networkURL = url;

      // copy the file to the deployDirectoryFile if we weren't told about this
      // file via a http URL (we being the ClusterDeployerService)
      if (url.getProtocol().equals("file")) {

        File file = new File(url.getFile());
        String fileName = file.getName();

        FileUtils.copyFile(file, new File(deployDirectoryFile, fileName));

        // get the network URL using our urlPrefix...
        networkURL = new URL(urlPrefix + fileName);
      }

      // The URL is recorded before distribution, so a peer joining meanwhile gets it from
      // ClusterDeploymentAgent. It stays recorded even if distribution below throws.
      synchronized(deployed) {

        // add this to the list of already deployed files...
        deployed.add(networkURL);

      }

      // distribute the file to all the host in the cluster via their Deployer service...
      Iterator iterator = getDeployerServices();
      while (iterator.hasNext()) {
        DeployerServiceRemote deployerService = (DeployerServiceRemote)iterator.next();
        try {
          deployerService.deploy(networkURL);
        }
        catch (AlreadyDeployedException alreadyDeployedException) {
          if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(alreadyDeployedException.getMessage());
          }
        }
      }

    }
    catch (Exception exception) {

      throw new DeploymentException(exception);
    }
  }

  /**
   * Destroys this service.
   *
   */
  public void destroy()
      throws Exception {

    super.destroy();

    watcher.destroy();

    webApplicationService.destroy();
  }

  /**
   * Called when a new file is discovered.
   *
   */
  public void fileAddedEvent(File file) {

    // Directories are only reported; they are never deployed.
    if (file.isDirectory()) {

      String message = RB.getString(this, "ClusterDeployerService.NotSupported", file.toString());
      getLogger().logError(message);
    }
    else {

      try {

        // get the network URL using our urlPrefix...
        URL networkURL = new URL(urlPrefix + file.getName());

        // A file that deploy() copied in is already listed, so it is not hot-deployed. Later
        // change and remove events for it are then ignored.
        if (!deployed.contains(networkURL)) {

          deploy(networkURL);

          // The URL is tracked only after deploy() returns without throwing.
          hotDeployed.add(networkURL);

        }
      }
      catch (MalformedURLException malformedURLException) {
        getLogger().logError(malformedURLException);
      }
      catch (Exception exception) {
        getLogger().logError(exception);
      }

    }
  }

  /**
   * Called when a monitored file is changed.
   *
   */
  public void fileChangedEvent(File file) {

    try {

      // get the network URL using our urlPrefix...
      URL networkURL = new URL(urlPrefix + file.getName());

      // Only files that arrived through the watcher are redeployed on change.
      if (hotDeployed.contains(networkURL)) {
        redeploy(networkURL);
      }
    }
    catch (MalformedURLException malformedURLException) {
      getLogger().logError(malformedURLException);
    }
    catch (Exception exception) {
      getLogger().logError(exception);
    }
  }

  /**
   * Called when a monitored file is removed.
   *
   */
  public void fileRemovedEvent(File file) {

    try {

      // get the network URL using our urlPrefix...
      URL networkURL = new URL(urlPrefix + file.getName());

      if (hotDeployed.contains(networkURL)) {
        // The URL is http here, so undeploy() deletes nothing locally; the file is already gone.
        undeploy(networkURL);
        hotDeployed.remove(networkURL);
      }
    }
    catch (MalformedURLException malformedURLException) {
      getLogger().logError(malformedURLException);
    }
    catch (Exception exception) {
      getLogger().logError(exception);
    }
  }

  /**
   * Gets the context root under which to publish deployed files. The
   * default is the basename of the deploy directory.
   *
   */
  public String getContextRoot() {
    return contextRoot;
  }

  /**
   * Gets the name of the directory to scan for files to deploy.
   *
   */
  public String getDeployDirectory() {
    return deployDirectory;
  }

  /**
   * Gets the list of deployed files.
   *
   */
  public List getDeployed() {
    // This returns the live list. Callers iterating it must synchronize on it.
    return deployed;
  }

  /**
   * Gets the peer deployer services via the DeployerService found in the
   * server context.
   *
   */
  public Iterator getDeployerServices()
      throws NamingException, RemoteException {

    DeployerServiceRemote deployerServiceRemote = (DeployerServiceRemote)NamingService.lookupInServerContext("DeployerService");

    List peers = deployerServiceRemote.getPeers();

    return peers.iterator();
  }

  /**
   * Gets the frequency in seconds at which to poll the deployment directory
   * for newly deployed or changed files.
   *
   */
  public long getPollFrequency() {
    return watcher.getPollFrequency();
  }

  /**
   * Handles server events from the service deployer; on an event of type 1
   * the web application is created and the watcher started.
   *
   */
  public void handleEvent(ServerEvent event, Object handback) {

    // Only events of type 1 are acted on; all others are ignored.
    if (event.getType() == 1) {
      try {

        // create the web application for the hot deployment directory...
        webApplicationService = createWebApplication();

        // This must run after createWebApplication(), which may default contextRoot.
        initURLPrefix();

        // initialize the web application and start it...
        webApplicationService.init();
        webApplicationService.start();
        webApplicationService.postStart();

        // inititalize and start our watcher...
        watcher.init();
        // With hot deploy off, the directory is scanned once instead of being polled.
        if (hotDeploy) {
          watcher.start();
        }
        else {
          watcher.checkWatchedDirectories();
        }
      }
      catch (Exception exception) {
        String message = RB.getString(this, "ClusterDeployerService.ScheduleFailed");
        getLogger().logError(message, exception);
      }
    }
  }

  /**
   * Initializes this service.
   *
   */
  public void init()
      throws Exception {

    super.init();
    addService(watcher);

    status = 1;
  }

  /**
   * Initializes the URL prefix via which to access our deployed files.
   * Since we depend on the WebService we can use it to offer the files
   * we distribute.
   *
   */
  private void initURLPrefix() {

    try {

      // let's first find our address...
      InetAddress localHost = InetAddress.getLocalHost();
      String ipAddress = localHost.getHostAddress();

      // we depend on the web service for the port...
      ObjectName objectName = findObjectInstance("WebService", "*").getObjectName();
      Object[] params = {};
      String[] types = {};
      Integer port = (Integer)invokeMethod(objectName, "getPort", params, types);

      // use the port and ip to form our urlPrefix...
      urlPrefix = "http://" + ipAddress + ":" + port + "/" + contextRoot + "/";
    }
    catch (UnknownHostException unknownHostException) {
      getLogger().logError(unknownHostException);
    }
    catch (Exception exception) {
      getLogger().logError(exception);
    }
  }

  /**
   * Returns whether or not a file has already been deployed.
   *
   */
  public boolean isDeployed(URL url) {
    boolean isDeployed = false;

    synchronized (deployed) {

      // let's see if this has already been deployed...
      Iterator iterator = deployed.iterator();
      while (iterator.hasNext()) {
        URL deployedURL = (URL)iterator.next();
        // URL.equals may resolve host names, so this check can block on name lookup.
        if (deployedURL.equals(url)) {
          isDeployed = true;
          break;
        }
      }
    }

    return isDeployed;
  }

  public boolean isHotDeploy() {
    return hotDeploy;
  }

  /**
   * Called when a new peer is added to the cluster.
   *
   */
  public void peerAddedEvent(ClusterableService peer) {

    DeployerServiceRemote deployerServiceRemote = (DeployerServiceRemote)peer;

    ClusterDeploymentAgent clusterDeploymentAgent = new ClusterDeploymentAgent(deployerServiceRemote, this);

    try {
      // The first attempt is delayed. The agent reschedules itself until the peer reports its
      // startup deploy complete.
      scheduleRunnable(clusterDeploymentAgent, 10000L);
    }
    catch (Exception exception) {
      getLogger().logError(exception);
    }
  }

  /**
   * Called when a peer is removed from the cluster.
   *
   */
  public void peerRemovedEvent(ClusterableService peer) {
  }

  /**
   * Distributes/redeploys the file specified by the URL to all of the hosts.
   *
   */
  public void redeploy(URL url)
      throws DeploymentException {

    try {
      URL networkURL = url;

      // copy the file to the deployDirectoryFile if we weren't told about this
      // file via a http URL (we being the ClusterDeployerService)
      if (url.getProtocol().equals("file")) {

        File file = new File(url.getFile());
        String fileName = file.getName();

        FileUtils.copyFile(file, new File(deployDirectoryFile, fileName));

        // get the network URL using our urlPrefix...
        networkURL = new URL(urlPrefix + fileName);
      }

      // distribute the file to all the host in the cluster via their Deployer service...
      Iterator iterator = getDeployerServices();
      while (iterator.hasNext()) {
        DeployerServiceRemote deployerService = (DeployerServiceRemote)iterator.next();
        try {
          deployerService.redeploy(networkURL);
        }
        catch (Exception exception) {
          getLogger().logError(exception);
        }
      }
    }
    catch (Exception exception) {
      throw new DeploymentException(exception);
    }
  }

  /**
   * Sets the context root under which to publish deployed files. The
   * default is the basename of the deploy directory.
   *
   */
  public void setContextRoot(String contextRoot) {
    this.contextRoot = contextRoot;
  }

  /**
   * Sets the name of the directory to scan for files to deploy.
   *
   */
  public void setDeployDirectory(String deployDirectory) {

    this.deployDirectory = deployDirectory;
    try {
      // ${...} variables are expanded from system properties.
      String expandedDeployDirectory = PropertiesUtil.expandDynamicVariables(deployDirectory, null, System.getProperties());

      // Replace backslashes because otherwise, the canonical path expansion goes wrong.
      String normalizedDeployDirectory = expandedDeployDirectory.replace('\\', '/');
      // If canonicalization throws, deployDirectoryFile keeps its previous value.
      deployDirectoryFile = new File(normalizedDeployDirectory).getCanonicalFile();

    }
    catch (IOException ioException) {
      String message = RB.getString(this, "ClusterDeployerService.BogusDeployDirectory", deployDirectory);
      getLogger().logError(message, ioException);
    }
  }

  /**
   * Sets whether or not hot deployement is on or off.
   *
   */
  public void setHotDeploy(boolean hotDeploy) {

    // Setting the current value again does nothing.
    if (this.hotDeploy != hotDeploy) {

      this.hotDeploy = hotDeploy;

      // start or stop the watcher to match the new setting...
      if ((watcher.getStatus() == 1) && (hotDeploy == true)) {

        try {
          watcher.start();
        }
        catch (Exception exception) {
          String message = RB.getString(this, "ClusterDeployerService.WatcherStartFailed");
          getLogger().logError(message, exception);
        }
      }
      else if ((watcher.getStatus() == 3) && (hotDeploy == false)) {

        try {
          watcher.stop();
        }
        catch (Exception exception) {
          String message = RB.getString(this, "ClusterDeployerService.WatcherStopFailed");
          getLogger().logError(message, exception);
        }
      }
    }
  }

  /**
   * Sets the frequency in seconds at which to poll the deployment directory
   * for newly deployed or changed files.
   *
   */
  public void setPollFrequency(long seconds) {
    // The value is in seconds.
    watcher.setPollFrequency(seconds);
  }

  /**
   * Starts this service.
   *
   */
  public void start()
      throws Exception {

    super.start();
    try {

      // The web application and watcher start later, in handleEvent(). Here the service only
      // registers for that event.
      watcher.addListener(this);
      watcher.addWatchedDirectory(deployDirectoryFile.toString());

      // listen for server events from the service deployer...
      ObjectName objectName = new ObjectName(":service=JRunServiceDeployer");
      Object[] params = {this, null};
      String[] types = {"solberel.kernel.ServerEventListener", "java.lang.Object"};
      invokeMethod(objectName, "addEventListener", params, types);

      // add ourself to the DeployerService peer listeners...
      objectName = new ObjectName(":service=DeployerService");
      params = new Object[]{this};
      types = new String[]{"solberel.cluster.PeerListener"};
      invokeMethod(objectName, "addPeerListener", params, types);

      ClusterManager clusterManager = (ClusterManager)NamingService.lookupInServerContext("JRunServer-Domain/ClusterManager");
    }
    catch (Exception exception) {
      // Registration failures are logged, and the status below is still set.
      String message = RB.getString(this, "ClusterDeployerService.RegisterFailed");
      getLogger().logError(message, exception);
    }

    status = 3;
  }

  /**
   * Stops this service.
   *
   */
  public void stop()
      throws Exception {

    super.stop();
    // The watcher stops before the web application, so no new deployment starts while files stop
    // being served.
    watcher.stop();

    webApplicationService.stop();

    status = 5;
  }

  /**
   * Undeploys the file specified by the URL for all the hosts.
   *
   */
  public void undeploy(URL url)
      throws DeploymentException {

    try {
      URL networkURL = url;

      // delete the file in the deployDirectoryFile if we weren't told about this
      // file via a http URL (we being the ClusterDeployerService)
      if (url.getProtocol().equals("file")) {

        File file = new File(url.getFile());
        String fileName = file.getName();

        // The local copy is deleted before peers are told, and the result of the delete is not
        // checked.
        File tempFile = new File(deployDirectoryFile, fileName);
        tempFile.delete();

        // get the network URL using our urlPrefix...
        networkURL = new URL(urlPrefix + fileName);
      }

      // undeploy the file from all the hosts in the cluster via their Deployer service...
      Iterator iterator = getDeployerServices();
      while (iterator.hasNext()) {
        DeployerServiceRemote deployerService = (DeployerServiceRemote)iterator.next();
        try {
          deployerService.undeploy(networkURL);
        }
        catch (Exception exception) {
          // A failure on one peer is logged and the remaining peers are still tried.
          getLogger().logError(exception);
        }
      }

      // The URL is removed only after all peers were tried, so ClusterDeploymentAgent may still
      // replay it until this point.
      synchronized(deployed) {

        // remove the file fron the list of already deployed files...
        deployed.remove(networkURL);
      }
    }
    catch (Exception exception) {
      throw new DeploymentException( exception);
    }
  }
}
