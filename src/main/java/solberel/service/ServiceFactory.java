/*
 * Deploys a service archive. create adds the archive URL and its jar classpath to a child of the
 * composite class loader and makes that child the thread context loader; loadServiceMetaData then
 * finds and parses the service descriptor. The class named in the descriptor is instantiated and
 * named, then either added to a parent partition or registered and bound in the "Default" domain.
 * buildAttributes and buildObject turn the descriptor attributes into name/value holders,
 * recursing for typed ones, and initService applies them. The original context loader is restored
 * on every path, and failures surface as DeploymentException with a "could not deploy" message
 * added.
 */
package solberel.service;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.j2ee.J2EEModuleFactory;

import solberel.kernel.AttributeHolder;
import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.ServiceException;
import solberel.kernel.ServiceMBean;
import solberel.kernel.ServicePartition;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.util.CompositeClassLoader;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.FileUtils;
import solberel.util.JarUtils;
import solberel.util.NullClassLoader;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.URLUtil;

/**
 * This class is responsible for creating and deploying jrun-services.
 */
public class ServiceFactory
    extends J2EEModuleFactory
    implements ServiceFactoryMBean
{
  /**
   * Per-module descriptor name, tried first after the prefix of the display name; for a prefix
   * "mail" the lookup is "mail.service.jrun.xml".
   */
  private static final String SERVICE_JRUN_XML=".service.jrun.xml";
  /**
   * Fallback descriptor path, also the file reported as missing when neither descriptor is found.
   */
  private static final String JRUN_SERVICE_XML="META-INF/jrun-service.xml";

  public ServiceFactory()
  {
    // Registers the fallback descriptor path with the J2EEModuleFactory base as a mandatory
    // fingerprint.
    addMandatoryFingerPrint(JRUN_SERVICE_XML);
  }

  /**
   * Attributes without a name are skipped. Typed attributes become objects via buildObject, and
   * untyped ones use their text after dynamic-variable expansion against the server properties.
   * Null results are dropped, and names are lowercased, so "PortNumber" is stored as "portnumber".
   */
  private static List buildAttributes(Iterator attributes, Properties jrunProps, MBeanServer server)
      throws Exception
  {
    List list = new ArrayList();
    AttributeMetaData attributeMetaData;

    while (attributes.hasNext()) {
      attributeMetaData = (AttributeMetaData )attributes.next();
      if (attributeMetaData.getName() != null) {
        Object val = null;

        if (attributeMetaData.getType() != null) {
          val = buildObject(attributeMetaData, jrunProps, server);
        } else {
          val = PropertiesUtil.expandDynamicVariables(attributeMetaData.getText(),
                                                      null,
                                                      jrunProps);
        }
        if (val != null) {
          list.add(new AttributeHolder(attributeMetaData.getName().toLowerCase(), val));
        }
      }
    }
    return list;
  }

  /**
   * Instantiates the attribute's type through the MBean server, then builds its nested attributes
   * by the same typed/untyped rule, recursing as deep as the descriptor nests. Properties are set
   * only when at least one nested value was produced.
   */
  private static Object buildObject(AttributeMetaData attributeMetaData, Properties jrunProps, MBeanServer server)
      throws Exception
  {
    String className = attributeMetaData.getType();
    Object obj = null;

    try {
      obj = server.instantiate(className);
    } catch (Exception e) {
      // Instantiation failures carry the class name so the deployment error shows which type could
      // not be created.
      throw new ServiceException(className, e);
    }
    Object val;

    List list = new ArrayList();

    for (Iterator attributes = attributeMetaData.getAttributes(); attributes.hasNext(); ) {
      AttributeMetaData attribute = (AttributeMetaData )attributes.next();

      if (attribute.getType() != null) {
        val = buildObject(attribute, jrunProps, server);
      } else {
        val = PropertiesUtil.expandDynamicVariables(attribute.getText(),
                                                    null,
                                                    jrunProps);
      }
      if (val != null) {
        list.add(new AttributeHolder(attribute.getName().toLowerCase(), val));
      }
    }
    if (list.size()>0) {
      JRunServiceDeployer.setProperties(obj, list);
    }
    return obj;
  }

  /**
   * Passes no parent, so the service takes the registration branch under the "Default" domain.
   */
  public Collection create(URL url, String is, String displayURL)
      throws DeploymentException
  {
    return create(url, is, displayURL, null);
  }

  public Collection create(URL url, String is, String displayURL, ServicePartition parent)
      throws DeploymentException
  {
    if (getLogger().isInfoEnabled()) {
      getLogger().logInfo(RB.getString(this,"ServiceFactory.DeployingService",displayURL,is));
    }
    List returnValue = new ArrayList();

    // We use JRun's CompositeClassLoader.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      CompositeClassLoader compLoader = null;
      // Uses the context loader when it is composite; otherwise its parent is cast to the
      // composite type.
      if (loader instanceof CompositeClassLoader) {
        compLoader = (CompositeClassLoader)loader;
      } else {
        compLoader = (CompositeClassLoader)loader.getParent();
      }
      CompositeClassLoaderChild ccloader = compLoader.addURLs(new URL[] {url});
      // Classes loaded for the service must resolve through the new child loader; the finally
      // block puts the previous loader back.
      Thread.currentThread().setContextClassLoader(ccloader);

      // Add the jar's classpath URLs.
      URL[] tmpURLs = JarUtils.getClasspathURLs(url, getLogger());
      ccloader.addURLs(tmpURLs);

      // Read the jrun service descriptor
      ServiceMetaData serviceMetaData = loadServiceMetaData(url, is, displayURL);

      // Load the class and create the instance
      Class clazz = ccloader.loadClass(serviceMetaData.getClassName());
      ServiceMBean serviceMBean = (ServiceMBean) clazz.newInstance();

      // Set the service name
      serviceMBean.setName(serviceMetaData.getName());

      // Create any attributes in the service
      Properties jrunProps = getServerProperties();
      // Attributes are built before the service is added or registered, but they are applied only
      // after the ObjectInstance lookup below.
      List listAttributes = buildAttributes(serviceMetaData.getAttributes(), jrunProps, server);

      // If a parent is available, add the service to it,
      if (parent != null) {
        // A failure to add to the parent is only logged, and deployment continues with the lookup
        // and initialization.
        try {
          parent.addService(serviceMBean);
        } catch (Exception e) {
	  String errorString = RB.getString(this,
					    "ServiceFactory.ServiceAddFailed",
					    serviceMetaData.getName(),
					    parent.getName());
          getLogger().logError(errorString, e);
        }
      }
      // else register it
      else {
        serviceMBean.setDomainName("Default");
        // Registration happens before bind, using the name already set from the descriptor.
        this.register(serviceMBean, "Default", serviceMBean.getName());
        serviceMBean.bind();
      }

      // Initialize the service with its attributes
      ObjectInstance instance = findObjectInstance( serviceMBean.getName(), 
						    serviceMBean.getDomainName() );
      solberel.kernel.ServiceFactory.initService(server, instance, listAttributes);

      // We're done.
      returnValue.add(serviceMBean);

    } catch (Exception e) {
      String text = RB.getString(this,"ServiceFactory.CouldNotDeploy", url.toString());
      // An existing DeploymentException keeps its type, for example
      // DeploymentFileNotFoundException, and gains the message. Any other exception is wrapped.
      if (e instanceof DeploymentException) {
        DeploymentException lAppDeploymentException=(DeploymentException)e;
        lAppDeploymentException.addMessage(text);
        throw lAppDeploymentException;
      } else {
        throw new DeploymentException(text, e);
      }
    } finally {
      // Runs on success and on failure, so a failed deployment never leaves the child loader as
      // the thread's context loader.
      Thread.currentThread().setContextClassLoader(loader);
    }
    return returnValue;
  }

  public String getObjectName() { return "ServiceFactory"; }

  /**
   * Load the service's metadata
   * @param url the URL of the service jar.
   * @param is the deployment origin of the service.
   * @param displayURL the service module name.
   * @throws DeploymentException
   * @return ServiceMetaData
   */
  private ServiceMetaData loadServiceMetaData(URL url, String is, String displayURL)
      throws DeploymentException
  {
    ServiceMetaData serviceMetaData = null;
    try {
      serviceMetaData = new ServiceMetaData();

      // Create a classloader
      URL extractDir = URLUtil.generateURLDirectory(url, is);
      // A throwaway loader over only the archive and its generated extract directory, with its
      // parent taken from NullClassLoader, used just to locate the descriptor.
      ClassLoader tmpCL = new URLClassLoader(new URL[]{url, extractDir}, NullClassLoader.getNullClassLoader());

      // Look for the jrun.xml file
      // Start with <servicename>.service.jrun.xml
      String path = FileUtils.extractPrefix( displayURL );
      URL jrunXmlURL = getResource(url, tmpCL, path+SERVICE_JRUN_XML);

      // Then META-INF/jrun-service.xml
      if (jrunXmlURL == null) {
        jrunXmlURL = getResource(url, tmpCL, JRUN_SERVICE_XML);
      }

      // Neither descriptor was found
      if (jrunXmlURL == null) {
        // Thrown only after both descriptor names have failed, and it always names the fallback
        // path.
        throw new DeploymentFileNotFoundException(JRUN_SERVICE_XML);
      }

      // Parse the XML file which creates a new object model
      serviceMetaData.importXML(jrunXmlURL);
    } catch (Exception e) {
      String text = RB.getString(this,"ServiceFactory.CouldNotDeploy", url.toString());
      // Same handling as in create: DeploymentException is rethrown with the message added, and
      // other exceptions are wrapped.
      if (e instanceof DeploymentException) {
        DeploymentException lAppDeploymentException=(DeploymentException)e;
        lAppDeploymentException.addMessage(text);
        throw lAppDeploymentException;
      } else {
        throw new DeploymentException(text, e);
      }
    }

    return serviceMetaData;
  }
}
