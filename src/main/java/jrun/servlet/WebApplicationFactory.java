package jrun.servlet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.ObjectName;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.j2ee.J2EEModuleFactory;
import jrun.servlet.metadata.ServletMappingMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

import solberel.axis.AxisService;
import solberel.util.FileUtils;
import solberel.util.JarUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;
import solberel.xml.PersistenceContext;

/**
 * Deploys web modules from a directory or WAR and registers each as a service under
 * ServletEngineService.
 */
public class WebApplicationFactory extends J2EEModuleFactory implements WebApplicationFactoryMBean
{
   // Extensions
   public static final String XML_EXTENSION = ".web.xml";
   public static final String JRUN_XML_EXTENSION = ".web.jrun.xml";

   // Paths
   public static final String WEB_INF = "WEB-INF";
   public static final String SERVER_INF = "SERVER-INF";

   // Web Application Descriptors
   public static final String WEB_XML = "web.xml";
   public static final String JRUN_WEB_XML = "jrun-web.xml";
   public static final String DEFAULT_WEB_XML = "default-web.xml";

   public static final String WEB_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
   public static final String WEB_SYSTEM_ID = "http://java.sun.com/dtd/web-app_2_3.dtd";
   public static final String JRUN_WEB_PUBLIC_ID = "-//Macromedia, Inc.//DTD jrun-web 4.0//EN";
   public static final String JRUN_WEB_SYSTEM_ID = "http://jrun.macromedia.com/dtds/jrun-web.dtd";

   private static int BUFFER_SIZE = 2048;
   /**
    * This name gets the empty context path "" when no context root is configured or passed in.
    */
   private String rootContextAppName = "default-app";

   /**
    * Constructor
    */
   public WebApplicationFactory()
   {
      // A deployable is only recognized as a web module if it contains WEB-INF/web.xml. The Axis
      // config file is optional.
      addMandatoryFingerPrint(WEB_INF + '/' + WEB_XML);
      addOptionalFingerPrint(WEB_INF + '/' + AxisService.getConfigFileLastName());   
   }
      
   /**
    * @jmx:managed-attribute access="read-write"
    */
   public void setRootContextAppName(String name)
   {
      rootContextAppName = name;
   }
   
   /*
    * @jmx:managed-attribute 
    */
   public String getRootContextAppName()
   {
      return rootContextAppName;
   }


   /**
    * Adds the web application service as a service of the ServletEngineService.
    */
   private void addService(WebApplicationService webApplicationService)
   throws DeploymentException
   {
      // This registers the application through an MBean invocation, not a direct call, so failures
      // come back wrapped in MBeanException.
      try
      {
         ObjectName objectName;
         ObjectName serviceLocation;
         String methodName;
         String[] types;
         Object[] params;

         // build the method
         objectName = new ObjectName(":service=ServletEngineService");
         methodName = "addService"; 
         types = new String[] { "solberel.kernel.ServiceMBean", "javax.management.ObjectName" };

         // The object name carries the service name, so the name must be set before this call. Two
         // deployments with the same name collide.
         serviceLocation = new ObjectName("ServletEngineService:service=" + webApplicationService.getName());
         params = new Object[] { webApplicationService, serviceLocation };

         // invoke the method
         this.invokeMethod(objectName, methodName, params, types);
      }
      catch (MBeanException e)
      {
         Exception targetException = e.getTargetException();

         // A name already registered becomes the AlreadyDeployed error, without the underlying
         // cause attached.
         if (targetException instanceof InstanceAlreadyExistsException)
         {
            String message = RB.getString(this,
               "WebApplicationFactory.AlreadyDeployed");
            throw new DeploymentException(message);
         }
         else
         {
            String message = RB.getString(this,
               "WebApplicationFactory.CouldNotDeploy", webApplicationService.getName());
            throw new DeploymentException(message, e);
         }
      }
      catch (Exception e)
      {
         throw new DeploymentException(e);
      }
   }

   /**
    * Creates a new web app service based on the specified resource (i.e. Web Application Archive).
    * @param resource The resource (directory or war file) which contains the web application.
    * @param origin The URL of the original deployment context.
    * @param name The name to assign to the deployed application.
    */
   public Collection create(URL resource, String origin, String name)
      throws DeploymentException
   {
      // This uses no alternate descriptor, no explicit context root and no ear name.
      return create(resource, origin, name, null, null, null);
   }

   /**
    * Creates a new web app service based on the specified resource (i.e. Web Application Archive).
    * @param resource The resource (directory or war file) which contains the web application.
    * @param origin The URL of the original deployment context.
    * @param name The name to assign to the deployed application.
    * @param altDDURL The URL of an alternate web.xml descriptor.
    * @param contextRoot The desired context root which must begin with a leading slash
    * (ex. /myapp).
    * @param earName The optional name of the ear file when deploying an enterprise application unit.
    * @return The collection of services associated with the specified resource.
    */
   public Collection create(URL resource, String origin, String name,
      URL altDDURL, String contextRoot, String earName)
      throws DeploymentException
   {
      // This is kept outside the try so the catch can destroy a partly built service.
      WebApplicationService webApplication = null;

      try
      {
         /* first create a metadata */
         WebAppMetaData webAppMetaData =
            loadWebAppMetaData(resource, origin, name, altDDURL);
         String displayName = webAppMetaData.getDisplayName();

         // When the descriptor has no display name, the origin is used in the log message.
         if (displayName == null) {
           displayName = origin;
         }

         // logging
         String message = RB.getString(this,
            "WebApplicationFactory.Deploying", displayName, origin);
         getLogger().logInfo(message);

         webApplication = new WebApplicationService(webAppMetaData);

         // record the origin of the deployment
         webApplication.setDeploymentOrigin(origin);

         File rootFile = new File(resource.getFile());
         String webAppRoot;
         File webAppRootDir;

         // A directory is used in place. Anything else is treated as a WAR and expanded into a
         // temp directory.
         if (rootFile.isDirectory()) {
           webAppRoot = rootFile.getCanonicalPath();
         } else {
           File warFile = new File(resource.getFile());//this refers to the war 

           // If the resource is not a local file, it is first copied into the temp directory.
           if (!warFile.exists()) {
            warFile = URLUtil.makeLocalCopy(resource, getTemporaryDirectory());
           } 

           // The expansion directory is named after the application without its extension, apart
           // from the deployer's copy of the archive in the same directory; redeploying the same
           // name reuses it.
           webAppRootDir = new File(
              this.getTemporaryDirectory() + File.separator + FileUtils.extractPrefix(name));

           webAppRootDir.mkdirs();
           JarUtils.expandJar(warFile, webAppRootDir);
           webAppRoot = webAppRootDir.getCanonicalPath();
         }

         // Set derived name
         webApplication.setWebAppRoot(webAppRoot);
         webApplication.setWebAppName(name);
         // JRUN META DATA
         /* now set values based on jrun-meta data */
         JRunWebAppMetaData jrunWebAppMetaData = (JRunWebAppMetaData)webAppMetaData.getJRunMetaData();

         // The jrun-web.xml context root takes precedence over the parameter passed in
         String contextRootFromParms = jrunWebAppMetaData.getContextRoot();
         // Precedence is jrun-web.xml context root, then the contextRoot argument, then a value
         // derived from the name.
         if (contextRootFromParms == null)
            contextRootFromParms = contextRoot;
         // If its still null, then we will derive a context root from the name
         if (contextRootFromParms == null)
         {
            contextRootFromParms = jrunWebAppMetaData.getContextRoot();
            if (contextRootFromParms == null)
            {
               // The root context app gets the empty context path, any other app /appname
               String filenameStub = name;
               if (name.equals(rootContextAppName))
                  contextRootFromParms = "" ; // no leading slash for this case
               else
               {
                  // Only the last extension is removed, and only if the dot is not the first
                  // character. "myapp.war" gives "/myapp" and ".war" gives "/.war".
                  int dotPos = filenameStub.lastIndexOf(".");
                  if (dotPos > 0)
                     filenameStub  =  filenameStub.substring(0, dotPos);
                  contextRootFromParms = "/" + filenameStub;
               }
            }
         }

         webApplication.setContextPath(contextRootFromParms);
         // The temp directory is "<temp>/<name>-tmp", next to any expanded WAR directory
         // "<temp>/<name>".
         webApplication.setTempDir(getTemporaryDirectory() + File.separator + name + "-tmp"); 

         // With an ear, the service name becomes "ear#name". The Axis registration below uses this
         // full name.
         if (earName != null)
            webApplication.setName(earName+"#"+name);
         else
            webApplication.setName(name);
         // The name has to be set before addService, since addService builds the object name from
         // it.
         addService(webApplication);

         //support for embedded axis
         ClassLoader loader = new URLClassLoader(new URL[]{resource}, NullClassLoader.getNullClassLoader());
         URL axisConfigUrl = loader.getResource(WEB_INF + '/' + AxisService.getConfigFileLastName());
         // Axis is set up only if the jrun descriptor enables web services and the config file is
         // actually present.
         if (jrunWebAppMetaData.isEnableJRunWebServices() && null != axisConfigUrl)
         {
            cacheResource(resource, axisConfigUrl);
            AxisService axisService = new AxisService();

            // Set the WEB-INF path for this context
            axisService.setParentName(webApplication.getName());
            File webInfFile = new File(webApplication.getWebAppRoot(), WEB_INF);
            axisService.setWebInfPath(webInfFile.toString());

            addAxisService(webApplication.getName(), axisService);
         }
      }
      catch (Exception e)
      {
         // If deployment fails after the service was built, it is destroyed. A failure during
         // destroy is only logged, so the original error still surfaces.
         if (webApplication != null)
         {
            try
            {
               webApplication.destroy();
            }
            catch (Exception ex)
            {
               getLogger().logError(ex);
            }
         }

         String message = RB.getString(this,
            "WebApplicationFactory.CouldNotDeploy", resource.toString());

         // An existing DeploymentException is rethrown with the context message added, which keeps
         // its original cause.
         if (e instanceof DeploymentException)
         {
            DeploymentException deploymentException = (DeploymentException)e;
            deploymentException.addMessage(message);

            throw deploymentException;
         }
         else
            throw new DeploymentException(message, e);
      }

      // build a collection and return it
      Collection resources = new ArrayList();
      resources.add(webApplication);
      return resources;
   }

   /**
    * Extracts the application name out of the deployable path
    * looks for the last "." in the filename and gets the app name
    * out of it (i.e c:/temp/myapp.war is myapp)
    */
   private String extractWebAppName(String origin)
   {
      String webAppName = null;
      try
      {
         URL url = new URL(origin);
         File file = new File(url.getFile());
         String filename = file.getName();
         int dotpos = filename.lastIndexOf(".");
         webAppName = filename.substring(0,dotpos);
      }
      catch (MalformedURLException mue)
      {
         getLogger().logError(mue);
      }

      return(webAppName);
   }


   /**
    * Load the web app metadata object in preparation for a deployment.
    * @param resource The resource (directory or war file) which contains the web application.
    * @param origin The URL of the original deployment context.
    * @param name The name to assign to the deployed application.
    * @param altDDURL The alternate descriptor to be used in place of the standard descriptor.
    * @return The WebAppMetaData suitable for constructing a Web Application Service.
    */
   protected WebAppMetaData loadWebAppMetaData(URL resource,
      String origin, String name, URL altDDURL)
      throws DeploymentException
   {
      WebAppMetaData webAppMetaData = new WebAppMetaData();

      try
      {
         URL resourceDirectory = URLUtil.generateURLDirectory(resource, origin);
         // The lookup checks the resource and its directory form only, with the null parent
         // loader.
         ClassLoader loader = new URLClassLoader(new URL[]{resource, resourceDirectory}, NullClassLoader.getNullClassLoader());

         // if we find a default descriptor, set its metadata
         URL descriptorURL = getResource(resource, Thread.currentThread().getContextClassLoader(), SERVER_INF + '/' + DEFAULT_WEB_XML);
         if (descriptorURL != null)
         {
            WebAppMetaData defaultMetaData = new WebAppMetaData();
            defaultMetaData.importXML(descriptorURL);
            Iterator iter = defaultMetaData.getServletMappings();
            ServletMappingMetaData smap;
            while (iter.hasNext()) {
               smap = (ServletMappingMetaData) iter.next();
               // Every mapping from default-web.xml is flagged as a default so it can be told
               // apart from the application's own mappings.
               smap.setDefault(true);
            }
            webAppMetaData.setDefaultMetaData(defaultMetaData);
         }

         // Strip the leadings path from the name as this is used to find both
         // web descriptor variants
         String filenameStub = FileUtils.extractPrefix(name);

         /* if no alt dd use default locations */
         descriptorURL = getResource(resource, loader, filenameStub + XML_EXTENSION);
         if (descriptorURL == null)
         {
            if (altDDURL == null)
            {
               descriptorURL = getResource(resource, loader, WEB_INF + '/' + WEB_XML);
               if (descriptorURL == null) {
                  throw new DeploymentFileNotFoundException(WEB_INF + '/' + WEB_XML);
               }
            }
            else
            {
               // use the alternate descriptor
               descriptorURL = altDDURL;
            }
         }


         cacheResource(resource, descriptorURL);
         // The standard descriptor has to be imported before the jrun descriptor is loaded, and
         // both before init.
         webAppMetaData.importXML(descriptorURL);
         /* IMPORT the jrun meta data now */

         URL jrunDescriptorURL = loadJRunWebAppMetaData(resource, origin, name, webAppMetaData);

         // Initialize the metadata now that the descriptors have been imported
         webAppMetaData.init();

         PersistenceContext persistenceContext = new PersistenceContext(
            resource, descriptorURL, origin, name, WEB_INF + '/' + WEB_XML,
            XML_EXTENSION);
         webAppMetaData.setPersistenceContext(persistenceContext);

         // set public and system ids
         webAppMetaData.setPublicID(WEB_PUBLIC_ID);
         webAppMetaData.setSystemID(WEB_SYSTEM_ID);

         // create the non-standard jrun meta data object if it doesn't exist
         JRunWebAppMetaData jrunMetaData = (JRunWebAppMetaData)webAppMetaData.getJRunMetaData();
         // loadJRunWebAppMetaData always sets the jrun metadata, so this branch covers subclasses
         // that override it.
         if (jrunMetaData == null) {
            jrunMetaData = new JRunWebAppMetaData();
            webAppMetaData.setJRunMetaData(jrunMetaData);
         }

         // setup a persistence context
         PersistenceContext jrunPersistenceContext = new PersistenceContext(
            resource, jrunDescriptorURL, origin, name, WEB_INF + '/' + JRUN_WEB_XML,
            JRUN_XML_EXTENSION);
         jrunMetaData.setPersistenceContext(jrunPersistenceContext);

         // set public and system ids
         jrunMetaData.setPublicID(JRUN_WEB_PUBLIC_ID);
         jrunMetaData.setSystemID(JRUN_WEB_SYSTEM_ID);

         boolean persistXML = isPersistXML();

         if (persistXML)
         {
            // Persist failures are only logged, so they never fail the deployment. Each context is
            // tried independently.
            try
            {
               persistenceContext.persist();
            }
            catch (Exception e)
            {
               getLogger().logError(e);
            }

            try
            {
               jrunPersistenceContext.persist();
            }
            catch (Exception e)
            {
               getLogger().logError(e);
            }
         }
      }
      catch (Exception e)
      {
         String message = RB.getString(this,
            "WebApplicationFactory.FailedToParse", resource.toString());

         // Any failure here, including a missing web.xml, is reported as a parse failure of the
         // resource.
         throw new DeploymentException(message, e);
      }

      return webAppMetaData;
   }


   /**
    * Loads the jrun meta data for the web app into the existing standard metadata object.
    *
    * @param resource The name of the .war being deployed
    * @param origin The URL to the deployable resource
    * @param name the name of the web app being deployed
    * @param webAppMetaData the webapp standard metadata
    * @return the jrun descriptor
    */
   protected URL loadJRunWebAppMetaData(URL resource, String origin,
      String name, WebAppMetaData webAppMetaData)
      throws Exception
   {
      JRunWebAppMetaData jrunWebAppMetaData =  new JRunWebAppMetaData();

      // The jrun metadata is attached even if no jrun descriptor exists, so callers always get a
      // non-null object.
      webAppMetaData.setJRunMetaData(jrunWebAppMetaData);

      // this descriptor is optional
      URL descriptorURL = null;
      URL resourceDirectory = URLUtil.generateURLDirectory(resource, origin);
      ClassLoader loader = new URLClassLoader(new URL[]{resource, resourceDirectory}, NullClassLoader.getNullClassLoader());

      String filenameStub = FileUtils.extractPrefix(name);
      // "<stub>.web.jrun.xml" beside the deployable overrides WEB-INF/jrun-web.xml.
      descriptorURL = getResource(resource, loader, filenameStub + JRUN_XML_EXTENSION);

      if (descriptorURL == null)
      {
         descriptorURL = getResource(resource, loader, WEB_INF + '/' + JRUN_WEB_XML);
      }

      // parse else it is a NOOP
      if (descriptorURL != null) {
         jrunWebAppMetaData.importXML(descriptorURL);
      }

      // return descriptor url (even if it is null)
      return descriptorURL;
   }


   //BEGIN MBEAN METHODS
   /*
    * @jmx:managed-attribute
    */
   public String getObjectName(){
      return "WebApplicationFactory";
   }

   /**
    * Adds the axis service as a service of the named web application.
    */
   private void addAxisService(String parentName, AxisService anAxisService)
   throws DeploymentException
   {
      try
      {
         ObjectName objectName;
         ObjectName serviceLocation;
         String methodName;
         String[] types;
         Object[] params;

         // build the method
         objectName = new ObjectName("ServletEngineService:service=" + parentName );
         methodName = "addService";
         types = new String[] { "solberel.kernel.ServiceMBean", "javax.management.ObjectName" };

         serviceLocation = new ObjectName("ServletEngineService." + parentName + ":service=" + AxisService.getServiceLastName());
         params = new Object[] { anAxisService, serviceLocation };

         // invoke the method
         this.invokeMethod(objectName, methodName, params, types);
      }
      catch (MBeanException e)
      {
         Exception targetException = e.getTargetException();

         // Unlike addService, neither branch attaches the original exception.
         if (targetException instanceof InstanceAlreadyExistsException)
         {
            String message = RB.getString(this,
               "WebApplicationFactory.AxisAlreadyDeployedOnWebApp", parentName);
            throw new DeploymentException(message);
         }
         else
         {
            String message = RB.getString(this,
               "WebApplicationFactory.CouldNotDeployAxisOnWebApp", parentName);
            throw new DeploymentException(message);
         }
      }
      catch (Exception e)
      {
         throw new DeploymentException(e);
      }
   }

}
