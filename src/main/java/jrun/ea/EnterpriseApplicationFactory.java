/*
 * Deploys an enterprise archive. It reads META-INF/application.xml, plus an optional
 * server-specific descriptor, into an ApplicationMetaData, then builds and registers one
 * EnterpriseApplication. Each listed module is then passed to a separately named sub-factory
 * through invokeMethod on the object instance that findObjectInstance returns. While modules are
 * built, a per-application EARClassLoader is the thread context class loader, and each helper
 * appends its module location to it. The caller's loader is restored afterwards. Resources that
 * each sub-factory reports for a module are moved into this factory's cache under the deployment
 * URL. Any module failure destroys the partly built application and surfaces as a
 * DeploymentException.
 */
package jrun.ea;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.ObjectInstance;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.ea.metadata.JRunApplicationMetaData;
import jrun.ea.metadata.ModuleMetaData;
import jrun.ea.metadata.WebMetaData;
import jrun.j2ee.J2EEModule;
import jrun.j2ee.J2EEModuleFactory;
import jrun.servlet.WebApplicationService;

import solberel.util.CompositeClassLoader;
import solberel.util.FileUtils;
import solberel.util.JarUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;

/**
 * The enterprise application creator.
 *
 */
public class EnterpriseApplicationFactory extends J2EEModuleFactory implements
        EnterpriseApplicationFactoryMBean {
    /**
     * Suffix added to the prefix that FileUtils.extractPrefix takes from the domain name.
     * loadJRunApplicationMetaData tries the resulting per-deployment descriptor before
     * JRUN_APPLICATION_XML.
     */
    protected static final String JRUN_XML = ".jrun.xml";
    /**
     * Required descriptor: loadApplicationMetaData throws DeploymentFileNotFoundException when
     * getResource cannot find it in the deployment.
     */
    public static final String APPLICATION_XML = "META-INF/application.xml";
    /**
     * Fallback server-specific descriptor. It is used only when no per-deployment ".jrun.xml" file
     * is found, and it is the only source of the service list that create reads.
     */
    public static final String JRUN_APPLICATION_XML = "META-INF/jrun-application.xml";

    /**
     * The five factory names are lookup keys passed to findObjectInstance, one per module kind.
     * The constructor sets their defaults, and the setters can replace them before a deployment
     * runs.
     */
    private String applicationContainerFactoryName;
    private String ejbContainerFactoryName;
    private String j2eeConnectorFactoryName;
    private String serviceFactoryName;
    private String webApplicationFactoryName;
    /**
     * When true, createEJBModules sets the "IIOP" attribute to TRUE on the EJB container factory
     * before every create. This class never sets it back to FALSE when the flag is false.
     */
    private boolean iiop=false;

    /**
     * Creates an instance with the default configuration.
     */
    public EnterpriseApplicationFactory() {
        addMandatoryFingerPrint(APPLICATION_XML);
        // Default lookup names. Each must match the name under which findObjectInstance can find
        // the corresponding sub-factory, or that module kind fails to deploy.
        applicationContainerFactoryName="ApplicationContainerFactory";
        ejbContainerFactoryName="EJBContainerFactory";
        j2eeConnectorFactoryName="J2EEConnectorFactory";
        serviceFactoryName="ServiceFactory";
        webApplicationFactoryName="WebApplicationFactory";

    }

    /**
     * Moves the resources that factory `name` recorded for `container` into this factory's cache
     * for `deployment`, then asks that factory to clear them. Every exception is logged and
     * swallowed, so resource bookkeeping never fails a deployment.
     */
    private void addResources(URL deployment,URL container,String name) {
        try {
            //add resource
            ObjectInstance oi = findObjectInstance( name, true);
            Object[] args = new Object[] {container};
            String[] signature = new String[] { "java.net.URL" };

            Collection resource = (Collection)invokeMethod(oi.getObjectName(),
                                                      "getResources",
                                                      args,
                                                      signature);
            // A null result means nothing to move, and clearResources is then skipped as well.
            if(resource!=null) {
                Collection cached=getResources(deployment);
                // When a cache entry already exists, the whole collection is appended to it;
                // otherwise each URL goes through cacheResource one at a time.
                if(cached!=null)
                    cached.addAll(resource);
                else {
                    for(Iterator i=resource.iterator();i.hasNext();) {
                        URL url=(URL)i.next();
                        cacheResource(deployment,url);
                    }
                }
                invokeMethod(oi.getObjectName(),"clearResources",args,signature);
            }

        }catch(Exception e){
            getLogger().logError(e);
        }
    }


    /**
     * @param iiop The iiop to set.
     */
    public void setIIOP(boolean iiop) {
        this.iiop = iiop;
    }


    /**
     * @return Returns the iiop.
     */
    public boolean isIIOP() {
        return iiop;
    }


    /**
     * Creates an enterprise application container instance.
     */
    public Collection create(URL deploymentURL,
                       String deploymentOrigin,
                       String domainName)
        throws DeploymentException {
        // On success this always holds exactly one application, because every failure below throws
        // instead of returning a partial result.
        Collection applications = new ArrayList();

        // Metadata is loaded first. If application.xml is missing, this throws before anything is
        // created or registered.
        ApplicationMetaData md =
            loadApplicationMetaData(deploymentURL,deploymentOrigin,domainName);
        getLogger().logInfo(RB.getString(this,
                                         "EnterpriseApplicationFactory.Deploying",
                                         md.getDisplayName(),
                                         deploymentOrigin));

        EnterpriseApplication application = create(domainName,
                deploymentURL,
                deploymentOrigin,
                md);
        applications.add(application);

        return applications;
    }

    /**
     * Builds the application, registers it, then creates its modules in descriptor order under an
     * EAR class loader. EJB peers are linked before any service modules are added.
     */
    private EnterpriseApplication create(String domainName,
                                         URL deploymentURL,
                                         String deploymentOrigin,
                                         ApplicationMetaData md)
        throws DeploymentException {
        EnterpriseApplication application = new EnterpriseApplication();
        application.setName(md.getDisplayName(), deploymentOrigin);
        application.setDeploymentOrigin(deploymentOrigin);
        application.setApplicationMetaData(md);
        // Precondition: the current context class loader must be a CompositeClassLoader. Otherwise
        // the cast throws ClassCastException here, outside the try, so it is neither wrapped nor
        // followed by destroy.
        CompositeClassLoader parent =(CompositeClassLoader)Thread.
            currentThread().getContextClassLoader();
        // The loader is named after the application and chained to the caller's loader. That
        // caller's loader is also the one restored in finally.
        EARClassLoader loader = new EARClassLoader(application.getName(), parent);
        // The deployment's own classpath entries from JarUtils go onto the loader before any
        // module is added.
        URL[] urls= JarUtils.getClasspathURLs(deploymentURL,getLogger());
        loader.addRegularURLs(urls);
        application.setDomainName(domainName);
        // Registration happens before the modules are built, which is why the failure path must
        // call destroy on an already registered application.
        register(application,domainName,application.getName());
        try {
          // Each create* helper checks getContextClassLoader for an EARClassLoader, so switching
          // the loader here is what lets them add module URLs to it.
          Thread.currentThread().setContextClassLoader(loader);
          //--- modules
          for (Iterator i = md.getModules(); i.hasNext(); ) {
            ModuleMetaData module = (ModuleMetaData) i.next();
            if (module.getConnector() != null) {
                Collection rars = createConnectorModules(deploymentURL,
                        deploymentOrigin,
                        module);
                application.addModules(rars);
            } else if (module.getEJB() != null) {
                Collection ejbs = createEJBModules(deploymentURL,
                        deploymentOrigin,
                        application,
                        module,
                        ejbContainerFactoryName);
                application.addModules(ejbs);
            } else if (module.getJava() != null) {
                Collection clients = createJavaModule(deploymentURL,
                        deploymentOrigin,
                        application,
                        module);
                application.addModules(clients);
            } else if (module.getWebMetaData() != null) {
                Collection wars = createWebModule(deploymentURL,
                        deploymentOrigin,
                        domainName,
                        module);
                application.addModules(wars);
            }
          }
          // Runs after all descriptor modules exist, so every one of them receives the full EJB
          // module collection. Service modules added below are not given peers.
          setEJBPeers(application);
          JRunApplicationMetaData mdJRun = md.getJRunApplicationMetaData();
          // Services come only from the server-specific descriptor. Without one, md carries no
          // JRunApplicationMetaData and no service modules are created.
          if (mdJRun != null) {
            for (Iterator i = mdJRun.getServices(); i.hasNext(); ) {
                 String serviceFile = (String) i.next();
                 Collection services=createServiceModule(deploymentURL, deploymentOrigin, application,serviceFile);
                 application.addModules(services);
            }
          }
        } catch(Exception e) {
           // A failure in destroy is only logged, so the original exception is the one the caller
           // sees.
           try {
              application.destroy();
            } catch (Exception other) {
              getLogger().logError(other.getMessage(), other);
            }
            // A DeploymentException is rethrown unchanged; any other exception is wrapped with its
            // message kept.
            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            }else{
                throw new DeploymentException(e.getMessage(),e);
            }
        } finally {
            // Restores the caller's loader on success and failure alike, so the EARClassLoader
            // never stays on the thread after this returns.
            Thread.currentThread().setContextClassLoader(parent);
        }
        return application;
        }

    /**
     * Creates connector modules contained in the specified enterprise archive.
     *
     */
    protected Collection createConnectorModules(URL ear,
                                                String earName,
                                                ModuleMetaData module)
        throws DeploymentException {
        Collection connectors=null;
        String conName = module.getConnector();
        try {
            URL earEntry = null;
            URL altDD = null;
            String url=ear.toString();

            // A URL ending in ".ear" or ".zip" is treated as an archive, and the module entry is
            // extracted into the temporary directory. Any other URL is treated as an expanded
            // directory, and the module path is resolved against it. For example,
            // "file:/apps/shop/" with "conn/x.rar" gives "file:/apps/shop/conn/x.rar".
            if (url.endsWith(".ear") || url.endsWith(".zip")) {
                earEntry = URLUtil.getNestedFile(ear, conName,getTemporaryDirectory());
                if (module.getAltDD() != null) {
                    altDD = URLUtil.getNestedFile(ear, module.getAltDD(),getTemporaryDirectory());
                }
            }
            else {
                String file = URLUtil.uriSlash(conName);
                // A module that exists as a regular file is replaced by an expanded local copy; a
                // directory is used in place.
                earEntry = makeCopyIfNecessary(new URL(ear,file));
                if (module.getAltDD() != null) {
                    String file1 = module.getAltDD();
                    file1 = URLUtil.uriSlash(file1);
                    // Unlike the module itself, the alternate descriptor is resolved but never
                    // copied.
                    altDD = new URL(ear, file1);
                }
            }

            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The module URL is added to the loader only when the caller installed an
            // EARClassLoader, as the private create does. Here that happens before the
            // sub-factory's create runs.
            if(loader instanceof EARClassLoader){
                EARClassLoader classloader=(EARClassLoader)loader;
                classloader.addRegularURLs(new URL[]{earEntry});
            }
            ObjectInstance oi = findObjectInstance(j2eeConnectorFactoryName, true);
            // These arguments must line up one-for-one with the signature array, whose type names
            // invokeMethod uses to select the factory's "create" operation.
            Object[] args = new Object[] { earEntry, earName, conName, altDD};
            String[] signature = new String[] {
                "java.net.URL",
                "java.lang.String",
                "java.lang.String",
                "java.net.URL" };

            connectors = (Collection)invokeMethod(oi.getObjectName(),
                                                  "create",
                                                  args,
                                                  signature);
            // Resources are moved only after a successful create; if create throws, this line is
            // never reached.
            addResources(ear,earEntry,j2eeConnectorFactoryName);
            return connectors;
        }
        catch(MBeanException e){
            Exception t = e.getTargetException();
            if(t instanceof DeploymentException){
                throw (DeploymentException)t;
            }else{
                throw new DeploymentException(e);
            }
        }
        catch(DeploymentException de){
            throw de;
        }
        catch(Exception e){
            throw new DeploymentException(e);
        }

    }

    /**
     * Creates EJB modules contained in the specified archive.
     *
     */
    protected Collection createEJBModules(URL ear,
                                       String ejbFileName,
                                       EnterpriseApplication application,
                                       ModuleMetaData bmd,
                                       String ejbcontainerFactoryName)
        throws DeploymentException {
        Collection ejbs=null;
        try {
            URL ejbJar = null;
            URL altDD = null;
            String url=ear.toString();

            if (url.endsWith(".ear") || url.endsWith(".zip")) {
                ejbJar = URLUtil.getNestedFile(ear, bmd.getEJB(), getTemporaryDirectory());
                if (bmd.getAltDD() != null) {
                    altDD = URLUtil.getNestedFile(ear,bmd.getAltDD(),getTemporaryDirectory());
                }
            } else {
                String file = URLUtil.uriSlash(bmd.getEJB());
                ejbJar = makeCopyIfNecessary(new URL(ear, file));

                if (bmd.getAltDD() != null) {
                    String file1 = URLUtil.uriSlash(bmd.getAltDD());
                    altDD = new URL(ear, file1);
                }
            }

            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if(loader instanceof EARClassLoader){
                EARClassLoader classloader=(EARClassLoader)loader;
                classloader.addRegularURLs(new URL[]{ejbJar});
            }
            ObjectInstance oi = findObjectInstance(ejbcontainerFactoryName, true);
            // The application is passed under the signature type solberel.kernel.ServicePartition,
            // in the fourth slot.
            Object[] args = new Object[] { ejbJar, ejbFileName, bmd.getEJB(),
                                           application, altDD };
            String[] signature = new String[] {
                "java.net.URL",
                "java.lang.String",
                "java.lang.String",
                "solberel.kernel.ServicePartition",
                "java.net.URL" };

            // The attribute is set on the factory through the inherited server field. It stays
            // TRUE for later deployments even if the flag is cleared.
            if(isIIOP()){
                Attribute attr=new Attribute("IIOP",Boolean.TRUE);
                server.setAttribute(oi.getObjectName(),attr);
            }

            ejbs = (Collection)invokeMethod(oi.getObjectName(),
                                            "create",
                                            args,
                                            signature);
            addResources(ear, ejbJar,ejbcontainerFactoryName);
            return ejbs;
        }
        catch(MBeanException e){
            Exception t = e.getTargetException();
            if(t instanceof DeploymentException){
                throw (DeploymentException) t;
            }else{
                throw new DeploymentException(e);
            }
        }
        catch(DeploymentException de){
            throw de;
        }
        catch(Exception e){
            // Unlike the other helpers, this wrap keeps the cause's message as the
            // DeploymentException message.
            throw new DeploymentException(e.getMessage(),e);
        }

    }

    /**
     * Creates the client application for the deployment.
     */
    protected Collection createJavaModule(URL ear,
                                     String clientFileName,
                                     EnterpriseApplication application,
                                     ModuleMetaData module)
    throws DeploymentException {
        Collection applications=null;
        try {

            URL applicationFile = null;
            URL altDD = null;
            String url=ear.toString();
            if (url.endsWith(".ear") || url.endsWith(".zip")) {
                applicationFile = URLUtil.getNestedFile(ear, module.getJava(), getTemporaryDirectory());
                if (module.getAltDD() != null) {
                    altDD = URLUtil.getNestedFile(ear,module.getAltDD(),getTemporaryDirectory());
                }
            } else {
                String file = URLUtil.uriSlash(module.getJava());
                applicationFile = makeCopyIfNecessary(new URL(ear, file));
                if (module.getAltDD() != null) {
                    String file1 = URLUtil.uriSlash(module.getAltDD());
                    altDD = new URL(ear, file1);
                }
            }

            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if(loader instanceof EARClassLoader){
                EARClassLoader classloader=(EARClassLoader)loader;
                classloader.addRegularURLs(new URL[]{applicationFile});
            }

            // The Java client goes to the application container factory with the same argument
            // layout as EJB modules, including the alternate descriptor.
            ObjectInstance oi = findObjectInstance(applicationContainerFactoryName, true);
            Object[] args = new Object[] {
                               applicationFile,
                               clientFileName,
                               module.getJava(),
                               application,
                               altDD };
            String[] signature = new String[] {
                                "java.net.URL",
                                "java.lang.String",
                                "java.lang.String",
                                "solberel.kernel.ServicePartition",
                                "java.net.URL" };

            applications=(Collection)invokeMethod(oi.getObjectName(),"create",args,signature);
            addResources(ear, applicationFile,applicationContainerFactoryName);
            return applications;
        }
        catch(MBeanException e){
            Exception t = e.getTargetException();
            if(t instanceof DeploymentException){
                throw (DeploymentException) t;
            }else{
                throw new DeploymentException(e);
            }
        }
        catch(DeploymentException de){
            throw de;
        }
        catch(Exception e){
            throw new DeploymentException(e);
        }
    }

    /**
     * Creates the service modules named by a server-specific descriptor entry. No alternate
     * descriptor applies here, and the service URL is added to the EAR loader only after create
     * succeeds, unlike connector, EJB and client modules.
     */
    protected Collection createServiceModule(URL ear, String earName,EnterpriseApplication application,
                                          String serviceFileName)
        throws DeploymentException {
        Collection services=null;
        try {
            String url=ear.toString();
            URL serviceURL = null;
            if (url.endsWith(".ear") || url.endsWith(".zip")) {
                serviceURL= URLUtil.getNestedFile(ear, serviceFileName, getTemporaryDirectory());
            } else {
                String file = URLUtil.uriSlash(serviceFileName);
                serviceURL = makeCopyIfNecessary(new URL(ear, file));
            }
            // The full name has already located the file. Only its prefix is passed to the service
            // factory as the module name.
            serviceFileName=FileUtils.extractPrefix(serviceFileName);
            ObjectInstance oi = findObjectInstance(serviceFactoryName, true);
            Object[] args = new Object[] {serviceURL, earName, serviceFileName,application };
            String[] signature = new String[] { "java.net.URL", "java.lang.String",
                                                "java.lang.String","solberel.kernel.ServicePartition" };

            services=(Collection)invokeMethod(oi.getObjectName(),
                                                  "create",
                                                  args,
                                                  signature);
            addResources(ear, serviceURL,serviceFactoryName);
            ClassLoader loader=Thread.currentThread().getContextClassLoader();
            if(loader instanceof EARClassLoader){
                EARClassLoader earclassloader=(EARClassLoader)loader;
                earclassloader.addRegularURLs(new URL[]{serviceURL});
            }
            return services;
        }
        catch(MBeanException e){
            Exception t = e.getTargetException();
            if(t instanceof DeploymentException){
                throw (DeploymentException)t;
            }else{
                throw new DeploymentException(e);
            }
        }
        catch(DeploymentException de){
            throw de;
        }
        catch(Exception e){
            throw new DeploymentException(e);
        }
    }

    /**
     * Creates a Web module.
     *
     * @param ear The enterprise archive URL.
     * @param warName The deployment origin.
     * @param earName The EAR file name.
     * @param module The module metadata.
     * @return The Web module instance.
     */
    protected Collection createWebModule(URL ear,
                                              String warName,
                                              String earName,
                                              ModuleMetaData module)
        throws DeploymentException {
        Collection webModule=null;
        try {
            WebMetaData wmd =module.getWebMetaData();
            URL warURL = null;
            URL altDD = null;
            String url=ear.toString();
            if (url.endsWith(".ear") || url.endsWith(".zip")) {
                warURL = URLUtil.getNestedFile(ear, wmd.getWebURI(), getTemporaryDirectory());
                if (module.getAltDD() != null) {
                    altDD = URLUtil.getNestedFile(ear, module.getAltDD(), getTemporaryDirectory());
                }
            } else {

                // For an expanded directory, the web URI is forced to end with a separator so that
                // URL resolution treats it as a directory. For example, "shop.war" becomes
                // "shop.war/". Unlike the other module kinds, uriSlash is not applied here.
                String file = wmd.getWebURI();
                if (!file.endsWith("/") && !file.endsWith("\\")) {
                    file += "/";
                }

                warURL = makeCopyIfNecessary(new URL(ear, file));

                if (module.getAltDD() != null) {
                    String file1 = URLUtil.uriSlash(module.getAltDD());
                    altDD = new URL(ear, file1);
                }
            }

            ObjectInstance oi = findObjectInstance(webApplicationFactoryName, true);
            // Here warName holds the deployment origin and earName the domain name, because create
            // passes those values in that order.
            Object[] args = new Object[] {
                                warURL,
                                warName,
                                wmd.getWebURI(),
                                altDD,
                                wmd.getContextRoot(),
                                earName
                                };
            String[] signature = new String[] {
                                "java.net.URL",
                                "java.lang.String",
                                "java.lang.String",
                                "java.net.URL",
                                "java.lang.String",
                                "java.lang.String"
                                };

            webModule = (Collection)invokeMethod(oi.getObjectName(),
                                                         "create",
                                                         args,
                                                         signature);
            addResources(ear, warURL,webApplicationFactoryName);
            // Expects a non-empty result whose first element is a WebApplicationService. An empty
            // collection or another type throws, and the generic catch turns that into a
            // DeploymentException.
            Iterator itr= webModule.iterator();
            WebApplicationService service=(WebApplicationService)itr.next();
            ClassLoader loader=Thread.currentThread().getContextClassLoader();
            if(loader instanceof EARClassLoader){
                EARClassLoader earclassloader=(EARClassLoader)loader;
                // The web application root is known only after create, so it is added to the EAR
                // loader afterwards. Only the first returned module's root is added.
                earclassloader.addRegularURLs(new URL[]{new File(service.getWebAppRoot()).toURL()});
            }
            return webModule;
        }

        catch(MBeanException e){
            Exception t = e.getTargetException();
            if(t instanceof DeploymentException){
                throw (DeploymentException)t;
            }else{
                throw new DeploymentException(e);
            }
        }
        catch(DeploymentException de){
            throw de;
        }
        catch(Exception e){
            throw new DeploymentException(e);
        }
    }

    /**
     * @return The applicationContainerFactoryName
     */
    public String getApplicationContainerFactoryName() {
        return applicationContainerFactoryName;
    }

    /**
     * @return The ejbContainerFactoryName
     */
    public String getEJBContainerFactoryName() {
        return ejbContainerFactoryName;
    }

    /**
     * @return The j2eeConnectorFactoryName
     */
    public String getJ2EEConnectorFactoryName() {
        return j2eeConnectorFactoryName;
    }

    /**
     * @return the object name
     */
    public String getObjectName() {
        // Returns the constant from the MBean interface, whatever name the instance was actually
        // registered under.
        return OBJECT_NAME;
    }

    /**
     * @return The serviceFactoryName
     */
    public String getServiceFactoryName() {
        return serviceFactoryName;
    }

    /**
     * @return The webApplicationFactoryName
     */
    public String getWebApplicationFactoryName() {
        return webApplicationFactoryName;
    }

    /**
     * Loads the application metadata of the deployment.
     */
    public ApplicationMetaData loadApplicationMetaData
        (URL deploymentURL,
         String deploymentOrigin,
         String domainName)
        throws DeploymentException{
        ApplicationMetaData md=new ApplicationMetaData();
        URL applicationXML = getResource(deploymentURL, APPLICATION_XML);
        if (applicationXML == null) {
            // This throw happens before the try, so the "could not deploy" message is not attached
            // to it.
            throw new DeploymentFileNotFoundException(APPLICATION_XML);
        }
        try {
            md.importXML(applicationXML);
            // The server-specific descriptor is optional; a failure while reading it fails the
            // whole metadata load.
            loadJRunApplicationMetaData(deploymentURL,deploymentOrigin,domainName,md);
        }
        catch (Exception e) {
            String message = RB.getString(this,"EnterpriseApplicationFactory.CouldNotDeploy", deploymentURL.toString());
            // An existing DeploymentException keeps its type and gains the "could not deploy"
            // message through addMessage. Anything else is wrapped with that message.
            if (e instanceof DeploymentException) {
                DeploymentException deploymentException = (DeploymentException)e;
                deploymentException.addMessage(message);
                throw deploymentException;
            }
            else {
                throw new DeploymentException(message, e);
            }
        }
    return md;
    }

    protected void loadJRunApplicationMetaData
        (URL deploymentURL,
         String deploymentOrigin,
         String domainName,
         ApplicationMetaData md)throws Exception{
        // The lookup loader searches only the deployment URL and the generated directory URL. Its
        // parent is NullClassLoader's loader, not the context loader.
        URL unjar=URLUtil.generateURLDirectory(deploymentURL, deploymentOrigin);
        ClassLoader classloader=new URLClassLoader(new URL[]{deploymentURL,unjar},NullClassLoader.getNullClassLoader());
        String deploymentName = FileUtils.extractPrefix(domainName);
        // The per-deployment name is tried first. JRUN_APPLICATION_XML is used only when that
        // lookup returns null, and when both miss, md is left without server-specific data.
        URL url = getResource (deploymentURL, classloader,deploymentName + JRUN_XML);
        if ( url == null){
            url = getResource(deploymentURL, classloader,JRUN_APPLICATION_XML);
        }
        if(url!=null){
            JRunApplicationMetaData mdJRun = new JRunApplicationMetaData();
            mdJRun.importXML(url);
            md.setJRunApplicationMetaData(mdJRun);
        }
    }

    /**
     * Treats url.getFile() as a local path. An existing regular file is expanded into the
     * temporary directory and that copy's URL is returned. A directory or a missing path returns
     * the URL unchanged.
     */
    protected URL makeCopyIfNecessary(URL url) throws IOException {
        URL result = url;
        File file  = new File(url.getFile());
        if (file.exists() && !file.isDirectory()) {
            File tmp = URLUtil.makeExpandedLocalCopy(url, getTemporaryDirectory());
            result = tmp.toURL();
        }
        return result;
    }
    /**
     * @param applicationContainerFactoryName The applicationContainerFactoryName to set.
     */
    public void setApplicationContainerFactoryName(String applicationContainerFactoryName) {
        this.applicationContainerFactoryName = applicationContainerFactoryName;
    }

    /**
     * @param ejbContainerFactoryName The ejbContainerFactoryName to set.
     */
    public void setEJBContainerFactoryName(String ejbContainerFactoryName) {
        this.ejbContainerFactoryName = ejbContainerFactoryName;
    }

    /**
     * @param j2eeConnectorFactoryName The j2eeConnectorFactoryName to set.
     */
    public void setJ2EEConnectorFactoryName(String j2eeConnectorFactoryName) {
        this.j2eeConnectorFactoryName = j2eeConnectorFactoryName;
    }

    /**
     * Every module, EJB modules included, receives the same peers collection obtained from
     * getEJBModules.
     */
    private void setEJBPeers(EnterpriseApplication root){
         Collection peers=root.getEJBModules();
         for(Iterator i=root.getModules();i.hasNext();){
             J2EEModule module=(J2EEModule)i.next();
             module.setEJBPeers(peers);
         }
    }

    /**
     * @param serviceFactoryName The serviceFactoryName to set.
     */
    public void setServiceFactoryName(String serviceFactoryName) {
        this.serviceFactoryName = serviceFactoryName;
    }
    /**
     * @param webApplicationFactoryName The webApplicationFactoryName to set.
     */
    public void setWebApplicationFactoryName(String webApplicationFactoryName) {
        this.webApplicationFactoryName = webApplicationFactoryName;
    }
}
