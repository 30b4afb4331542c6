package jrun.appclient;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RMISecurityManager;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.appclient.metadata.JRunApplicationClientMetaData;
import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.ea.metadata.ModuleMetaData;
import jrun.naming.JRunNamingContext;

import solberel.util.ExceptionUtil;
import solberel.util.FileUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.Trace;
import solberel.util.URLUtil;

public final class AppClientRunner { 

  public static final String ALT_DD_XML              = "alt-dd.xml";                          
  public static final String APPLICATION_CLIENT_XML  = "META-INF/application-client.xml";  

  public static final String JRUN_APPLICATION_CLIENT_XML = "META-INF/jrun-application-client.xml";
  public static final String FILE_PATH               = "-client";
  public static final String EAR_FILE                = "-ear";
  public static final String JAR_FILE                = "-jar";
  public static final String PROP_FILE               = "-p";
  public static final String NAME                    = "-name";
  public static final String LOCAL                   = "-local";
  public static final String CTS                     = "-cts";
  
  private static final String DEFAULT_TMP            = new StringBuffer().append(File.separator).append("tmp").append(File.separator).toString();
  
  public static final String JRUN_CLIENT_INF         = new StringBuffer().append("lib").append(File.separator).append("client").append(File.separator).append("CLIENT-INF").toString();
  private static String rootDirectory = System.getProperty("jrun.appclient.home");

  private String m_filePath     = null;
  private String m_mainClass    = null;
  private String m_javaModule   = null;
  private File   m_appClientJar = null;
  private boolean m_local       = true;
  private boolean m_useEar      = true;  // false when -jar is given
  private boolean m_cts         = false;
  
  private String[] m_clientArgs = null;
  private AppClient m_container = null;
  private String    m_propFileName = "";

  private URLClassLoader m_appClassLoader = null;






  /**
   * Entry point for client-side AppClient. Sets the security policy and security manager
   * and runs an AppClientRunner with the given arguments.
   */

  public static void main(String[] args) {

    // Constant false, so the hard-coded test arguments below are never applied.
    final boolean _test = false;
    
    if (_test && (args == null || args.length < 1)) {
      args = new String[3];
      args[0] = "-jar";
      args[1] = "D:\\depot\\skunkworks\\appclient-test\\client";
      args[2] = "-local";
      System.setProperty("jrun.appclient.home","D:\\depot\\JRun\\t1");
      rootDirectory = "D:\\depot\\JRun\\t1";
    }
    
    // A length can never be negative, so only a null array prints usage here, and execution then
    // continues regardless.
    if (args == null || args.length < 0) { 
      System.out.println(RB.getString(AppClientRunner.class, "AppClientRunner.InvalidArguments"));
      System.out.println(RB.getString(AppClientRunner.class, "AppClientRunner.usage"));
    }
    
    final String[] _args = args;
    // The policy property has to be set before the RMISecurityManager is installed, since that
    // manager reads the policy when it first checks permissions.
    setSecurityPolicy(getRootDirectory());
    System.setSecurityManager(new RMISecurityManager());

    // The whole runner, including the client main, executes inside this privileged block and so
    // under this class's own protection domain.
    AccessController.doPrivileged(new PrivilegedAction() {
      
      public Object run() {

        new AppClientRunner(_args);
        return null;
        
      }
    });
        
  }






  /**
   * Application Client Runner Constructor.<P>
   * Parses the arguments, loads the application client jar and its meta-data,
   * creates a new AppClient and runs the client's main class.<P>
   *
   * @param args  the command line arguments
   */
  public AppClientRunner(String[] args) {

    try {

      parseArgs(args);

      URL _jarUrl                = null;
      ApplicationClientMetaData  _metaData     = null;
      
      // Kept as the parent of the application loader so the client's classes can still see the
      // runner's classpath.
      ClassLoader _originalClassLoader = Thread.currentThread().getContextClassLoader();

      _jarUrl     = loadAppClientJarFile(m_filePath);
      _metaData   = loadApplicationClientMetaData(_jarUrl);
      
      // JNDI properties are loaded into the system properties before the client classes are
      // loaded, so lookups made by the client code see them.
      setJndiProperties();
      
      // Transition to Application Class Loader
      m_appClassLoader = new URLClassLoader(new URL[] { _jarUrl }, _originalClassLoader);
      // Switched before AppClient is built and main is invoked, so context-loader lookups inside
      // them resolve against the client jar.
      Thread.currentThread().setContextClassLoader(m_appClassLoader);

      // Create the AppClient
      m_container = new AppClient(_metaData, m_appClassLoader);
        
      // Installed globally before main runs, so any HTTP authentication challenge raised by the
      // client goes through the container.
      Authenticator.setDefault(new HttpAuthenticator(m_container));

      loadApplication(m_mainClass,m_clientArgs,m_appClassLoader);
      
    }
    catch (Exception ex) {
      // Any failure ends the JVM with status 1 after printing both the stack trace and the
      // formatted exception.
      ex.printStackTrace();
      System.err.println(ExceptionUtil.exceptionToString(ex));
      System.exit(1);
    }
  }

 
  

  /**
   * -client, -name and -p are recorded and also passed through to the client together with their
   * values; -jar, -local and -cts are consumed. A value flag given last throws
   * ArrayIndexOutOfBoundsException. m_local starts true, so -local changes nothing.
   */
  private void parseArgs(String[] args) {
    
    Vector _appArgs = new Vector();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(FILE_PATH)) {
        _appArgs.add(args[i]);
        m_filePath = args[++i];
        _appArgs.add(args[i]);
      } else if (args[i].equals(JAR_FILE)) {
        m_useEar = false;
      } else if (args[i].equals(NAME)) {
        _appArgs.add(args[i]);
        m_mainClass  = args[++i];
        _appArgs.add(args[i]);
      } else if (args[i].equals(LOCAL)) {
        m_local = true;
      } else if (args[i].equals(CTS)) {
        m_cts = true;
      } else if (args[i].equals(PROP_FILE)) {
        _appArgs.add(args[i]);
        m_propFileName = args[++i];
        _appArgs.add(args[i]);
      } else {
        _appArgs.add(args[i]);
      } 
    }

    // Copy over all the other arguments to the applications
    m_clientArgs = new String[_appArgs.size()];
    _appArgs.copyInto(m_clientArgs);
   
    // Only prints usage; a missing path still goes on into jar loading.
    if (m_filePath == null) {
      System.out.println(RB.getString(AppClientRunner.class, "AppClientRunner.usage"));
    }
  }







  private String getTemporaryDirectory() {
    return DEFAULT_TMP;
  }







  
  /**
   * Get the ApplicationClient Jar archive from the passed in path, either from an ear,
   * a '.jar' file given with -jar, or a directory.
   *
   * @return URL  the url of the client jar.
   * @exception DeploymentException
   */
  private URL loadAppClientJarFile(String path) throws DeploymentException {
    return getClientJar(path);
  }







  /**
   * Reads in the ApplicationClient meta-data for the application client jar.
   *
   * @param URL    the url of the client jar file.
   * @return ApplicationClientMetaData  the meta-data of the ApplicationClient which needs to be deployed.
   * @exception DeploymentException     thrown when a deployment descriptor is not found or cannot be read.
   */
  private ApplicationClientMetaData loadApplicationClientMetaData(URL url) throws DeploymentException {

    ApplicationClientMetaData _metaData = null;
    try {
      String urlString = url.toString();
      // A directory URL such as ".../a.jar/" loses its trailing slash, so the parent taken below
      // is the folder holding a.jar rather than a.jar itself.
      if  (urlString.endsWith("/") && (urlString.indexOf(".jar") > 0))
      {
        urlString = urlString.substring(0, urlString.lastIndexOf("/"));
      }
      String urlDirectoryString = urlString.substring(0, urlString.lastIndexOf("/") + 1);
      URL urlDirectory = new URL(urlDirectoryString);
      
      // create a 1-off class loader with the url of the app
      // client jar file as well as the url directory 
      ClassLoader descriptorLoader = new URLClassLoader(new URL[]{url, urlDirectory}, NullClassLoader.getNullClassLoader());

      // first try to load the alt-dd.xml file
      URL descriptorURL = descriptorLoader.getResource(ALT_DD_XML);

      // if the alt-dd.xml is not available, load the default dd
      if (descriptorURL == null)
      {
        descriptorURL = descriptorLoader.getResource(APPLICATION_CLIENT_XML);
        if (descriptorURL == null)
          throw new DeploymentFileNotFoundException(APPLICATION_CLIENT_XML);
      }

      _metaData = new ApplicationClientMetaData();
      _metaData.importXML(descriptorURL);

      URL jrunDescriptorURL = descriptorLoader.getResource(JRUN_APPLICATION_CLIENT_XML);
      if (jrunDescriptorURL == null)
        throw new DeploymentFileNotFoundException(JRUN_APPLICATION_CLIENT_XML);

      JRunApplicationClientMetaData _jrunMetaData = new JRunApplicationClientMetaData();
      _jrunMetaData.importXML(jrunDescriptorURL);
      // The JRun meta-data is initialised and attached before the standard meta-data's init runs.
      _jrunMetaData.init();
      _metaData.setJRunApplicationClientMetaData(_jrunMetaData);
      _metaData.init();
      return _metaData;

    }
    catch (DeploymentException de) {
      // Rethrown as is so callers keep the specific not-found subtype; anything else is wrapped.
      throw de;
    }
    catch (Exception e) {
      e.printStackTrace();;
      throw new DeploymentException(e.getMessage());
    }
    
  }






  

  private void loadApplication(String mainClass, String[] args, ClassLoader appLoader)

      throws DeploymentException {

    String _mainClass = mainClass;

    try {

      URL _url = m_appClientJar.toURL();
	    if (m_cts) { 
        try { 
          Context _enc = (Context) (new InitialContext()).lookup("java:comp/env");
          System.out.println("Enc before setting app. class loader: " + JRunNamingContext.treeToString(_enc)); 
        }
        catch (NamingException ne) { 
          ne.printStackTrace();
        }
      }
      
      // Read the main class from the manifest file if it is not set, or for CTS and local runs
      if (_mainClass == null || m_cts || m_local) { 
        Manifest m = null;
        if (!m_appClientJar.isDirectory()) {
          JarFile jf = new JarFile(m_appClientJar.toString() );
          m = jf.getManifest();
        } else {
          URL manifestrURL = new URL(_url, "META-INF/MANIFEST.MF");
          m = new Manifest(manifestrURL.openStream()); 
        }

        // Throws NullPointerException if the jar has no manifest; that is reported as a main class
        // load error.
        _mainClass = m.getMainAttributes().getValue("Main-Class");
      } 
      
      Class[] c = new Class[1]; 
      Object[] o = new Object[1]; 

      // The lookup targets main(String[]); getDeclaredMethod means it must be declared on the
      // class itself, not inherited.
      c[0] = args.getClass(); 
      o[0] = args; 

      if (_mainClass == null) {
        if (m_mainClass == null) 
          throw new DeploymentException(RB.getString(this,"AppClientRunner.MissingManifestMainClassEntry"));
        else
          _mainClass = m_mainClass;
      }

      Class _class = appLoader.loadClass(_mainClass);
      Method m = _class.getDeclaredMethod("main", c);
      // Null receiver because main is static; the client runs on this thread and returns here only
      // when main does.
      m.invoke(
            null, 
            o
            ); 
          
    } catch (Exception e) {
      e.printStackTrace();
      throw new DeploymentException(
        RB.getString(AppClientRunner.class, "AppClientRunner.MainClassLoadError"), e
      );
    }
  }
  







  private URL getClientJar(String ear_jar) throws DeploymentException {

    URL _jarUrl = null;
            
    if (Trace.appclient) {
     Trace.trace("AppClientRunner.getClientJar: m_cts = " + m_cts);
     Trace.trace("AppClientRunner.getClientJar: m_mainClass = " + m_mainClass);
     Trace.trace("AppClientRunner.getClientJar: m_usrEar = " + m_useEar);
    }
          
    // With a main class in local or CTS mode the jar is assumed to already be at
    // /tmp/<main>/<main>.jar, e.g. /tmp/Foo/Foo.jar, and the given path is ignored.
    if ((m_cts || m_local) && m_mainClass != null) {
      // the form will be /tmp/mainclassname/mainclassname.jar
      String _clientJarPath  = new StringBuffer().append(File.separatorChar).append("tmp")
                              .append(File.separatorChar).append(m_mainClass).append(File.separatorChar)
                              .append(m_mainClass).append(".jar").toString();
      m_appClientJar = new File(_clientJarPath);
      try {
        _jarUrl = m_appClientJar.toURL();
      } 
	   	catch (MalformedURLException mue) { 
        throw new DeploymentException(mue);   	
      }
    }
		else if (m_useEar) { 
        _jarUrl = extractClientJar(ear_jar);
    } else { // is -jar, then no fear of getting url from the module-name in application.xml
      try {
        // First make the url from the jar file, otherwise treat the path as a directory
        if (ear_jar.endsWith(".jar")) {
          // Name after the last separator, e.g. "/a/b/client.jar" gives "client.jar", later used
          // as the name under /tmp.
          String _jarName = ear_jar.substring(ear_jar.lastIndexOf(File.separator) + 1, ear_jar.length());

          // Assume is a file  
          File fileURL = new File((ear_jar.startsWith("file:")) ? ear_jar.substring(5) : ear_jar);

          // get the local copy of the file
          File tmpJavaJarFile = URLUtil.makeLocalCopy(fileURL.getCanonicalFile().toURL(), this.getTemporaryDirectory());

          handleJarFile(tmpJavaJarFile, _jarName);

          // Make a url of the appClientJar
          _jarUrl = m_appClientJar.getCanonicalFile().toURL();

        } else {

          // A trailing separator makes File.toURL produce a directory URL ending in "/".
          if (!ear_jar.endsWith(File.separator))
            ear_jar = new StringBuffer().append(ear_jar).append(File.separator).toString();
        
          m_appClientJar = new File((ear_jar.startsWith("file:")) ? ear_jar.substring(5) : ear_jar);
          _jarUrl        = m_appClientJar.getCanonicalFile().toURL();
        }
      } catch (Exception e) {
        e.printStackTrace();
        throw new DeploymentException(RB.getString(AppClient.class, "AppClientRunner.FailToDeployJar", e));
      }
    }
    return _jarUrl;
  }
  






  
  private URL extractClientJar(String appEar) throws DeploymentException {

    URL _jarUrl    = null;
    URL _earUrl    = null;
    try {
      // Assume is a file  
      File fileURL = new File((appEar.startsWith("file:")) ? appEar.substring(5) : appEar);
      if (!fileURL.exists())
        throw new DeploymentException(RB.getString(AppClient.class, "AppClientRunner.EarDoesNotExists",appEar));
      _earUrl = fileURL.getCanonicalFile().toURL();

      // create a 1-off class loader with the
      // url of the earapp file
      ClassLoader descriptorLoader = new URLClassLoader(new URL[]{_earUrl}, null);

      URL descriptorURL = descriptorLoader.getResource("META-INF/application.xml");
      if (descriptorURL == null)
        throw new DeploymentFileNotFoundException("META-INF/application.xml");

      ApplicationMetaData applicationMetaData = new ApplicationMetaData();
      applicationMetaData.importXML(descriptorURL);

      String javaURI = null;
      ModuleMetaData moduleMetaData = null;
      // Every java module is extracted in turn; when several exist, the last one decides
      // m_appClientJar and the URL. A non-.ear path or no java module returns null.
      for (Iterator iterator = applicationMetaData.getModules();iterator.hasNext();) {
        moduleMetaData = (ModuleMetaData) iterator.next();
        String _javaURI = moduleMetaData.getJava();
        if (_javaURI != null && _earUrl.toString().endsWith(".ear")) {
          javaURI = _javaURI;
          handleJarFile(_earUrl, javaURI);
          // Try to make a url of the appClientJar
          _jarUrl = m_appClientJar.toURL();
        } 
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e);
      throw new DeploymentException(RB.getString(AppClient.class, "AppClientRunner.FailToDeployEar"), e);
    }
    return _jarUrl;
  }

  




  /**
   * Extracts the nested jar from the ear and copies it into the tmp directory.
   */

  private void handleJarFile(URL earUrl, String jar_name) throws Exception {  

    URL javaJarURL = null;        


    // Get a local copy of the jar
    javaJarURL = URLUtil.getNestedFile(earUrl, jar_name, this.getTemporaryDirectory());

    File tmpJavaJarFile = new File(javaJarURL.getFile());

    // now perform the handle of the jar file
    handleJarFile(tmpJavaJarFile, jar_name);
  }






  
  /**
   * Copies the jar file or directory into the tmp directory.
   */

  private void handleJarFile(File jarFile, String jar_name) throws Exception {  
    
    // Now be sure it is copied into the tmp dir for use during this appclient lifecycle   
    m_appClientJar = new File(new StringBuffer().append(File.separator).append("tmp").append(File.separator).append(jar_name).toString());
    // A jar file is copied as a file, an exploded client as a folder.
    if (jarFile.isFile())
      FileUtils.copyFile(jarFile.getCanonicalFile(), m_appClientJar);
    else
      FileUtils.copyDir(jarFile.getCanonicalFile(), m_appClientJar);

    // make sure the jar file is deleted after the appclient terminates
    m_appClientJar.deleteOnExit();

  }






  
  /**
   * Returns the application client's root directory.<P>
   * If jrun.appclient.home is not set, it defaults to the parent of the parent of the
   * working directory and the property is set to that value.<P>
   *
   * @return  String  the application client's root directory
   */

  public static String getRootDirectory() {

    if (rootDirectory == null) {
      
      File f = new File(".");
      // Two levels above the working directory, e.g. /opt/jrun/bin run from /opt/jrun/bin/x gives
      // /opt/jrun... specifically the grandparent of ".". Throws NullPointerException when there
      // is no such grandparent.
      rootDirectory = f.getAbsoluteFile().getParentFile().getParentFile().getAbsolutePath();
      System.out.println("Defaulting -Djrun.appclient.home to " + rootDirectory);
      System.setProperty("jrun.appclient.home",rootDirectory);
    }

    return rootDirectory;

  }






  

  /**
   * Sets java.security.policy to the AppClient policy file unless it is already set.
   *
   * @param  String  root directory of AppClient
   */
  private static void setSecurityPolicy(String rootDir) {
    
    try {

      // An explicitly supplied policy is left untouched.
      if (System.getProperty("java.security.policy") == null) {
        String policyFile = new StringBuffer().append(rootDir).append(File.separator).append(JRUN_CLIENT_INF).append(File.separator).append("client.policy").toString();
        System.setProperty("java.security.policy",policyFile);
        System.out.println("Setting java.security.policy to " + System.getProperty("java.security.policy"));
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }

  }







  
  private void setJndiProperties() {
    
    String _jndiProps = System.getProperty("appclient.jndi.properties");
    if (_jndiProps == null) { 
      _jndiProps = new StringBuffer().append(getRootDirectory()).append(File.separator).append(JRUN_CLIENT_INF).append(File.separator).append("jndi.properties").toString();
    }
    try {
      File _jndiPropsFile = new File(_jndiProps);
      // Entries are merged into the system properties, overriding same-named values already set;
      // the stream is not closed here.
      System.getProperties().load(_jndiPropsFile.toURL().openStream());
    }
    catch (Exception e) {
        e.printStackTrace();
        System.out.println(RB.getString(
          this,
          "AppClientRunner.NoJNDIProps",e
        ));
    }
  }
}
