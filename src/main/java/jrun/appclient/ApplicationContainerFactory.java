/*
 * Builds and registers an ApplicationContainer for an application client module. create loads
 * metadata through loadApplicationClientMetaData and wraps it in a container named after the
 * module. It then either adds that container to a parent service partition or registers it in the
 * Default JMX domain. Loading reads the standard or alternate descriptor plus an optional JRun
 * descriptor, and can write both back into an exploded module directory. Loading errors surface as
 * DeploymentException, while export errors are only logged.
 */
package jrun.appclient;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.appclient.metadata.JRunApplicationClientMetaData;
import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.j2ee.J2EEModuleFactory;

import solberel.kernel.ServicePartition;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;

public class ApplicationContainerFactory extends J2EEModuleFactory implements ApplicationContainerFactoryMBean
{
    public static final String APPLICATION_CLIENT_XML = "META-INF/application-client.xml";
    public static final String JRUN_APPLICATION_CLIENT_XML = "META-INF/jrun-application-client.xml";

    /**
     * This domain serves both as the container's domain name and for registration when no parent
     * partition is given.
     */
    private static final String DEFAULT_JMX_DOMAIN = "Default";

    public ApplicationContainerFactory()
    {
        super();
        // Marks the standard descriptor path as required for modules this factory handles.
        addMandatoryFingerPrint(APPLICATION_CLIENT_XML);
    }

    public Collection create(URL url,
                             String deploymentOrigin,
                             String javaModuleName) throws DeploymentException
    {
        // With no parent partition and no alternate descriptor, the container goes to the Default
        // domain.
        return create(url, deploymentOrigin, javaModuleName, null, null);
    }

    public Collection create(URL url,
                             String deploymentOrigin,
                             String javaModuleName,
                             ServicePartition parentService,
                             URL altDDURL)
        throws DeploymentException
    {

        // The result collection
        Collection result = new ArrayList();
        
        getLogger().logInfo(RB.getString(this,
                                         "ApplicationContainerFactory.DeployingAppClient",
                                         deploymentOrigin));
        try
        {
            // Start loading the MetaData
            ApplicationClientMetaData metaData = loadApplicationClientMetaData(url, altDDURL);
            
            // Create an Application Container
            ApplicationContainer container = new ApplicationContainer(url,
                                                                      altDDURL,
                                                                      javaModuleName,
                                                                      metaData);
                                     
            container.setDeploymentOrigin(deploymentOrigin);
            container.setName(javaModuleName);
            // On a normal return the collection holds exactly this one container.
            result.add(container);

            // A failure to add the container to the parent is logged, not thrown, so the container
            // is still returned. Without a parent, it is registered directly under Default with
            // the module name.
            if (parentService != null)
            {
                container.setDomainName(parentService.getName());
                try
                {
                    parentService.addService(container);
                }
                catch (Exception e)
                {
                    String msg =
                        RB.getString(this,
                                     "ApplicationContainerFactory.ServiceAddFailed",
                                     metaData.getDisplayName(), 
                                     parentService.getName());
                    getLogger().logError(msg, e);
                }
            }
            else
            {
                container.setDomainName(DEFAULT_JMX_DOMAIN);
                register(container, DEFAULT_JMX_DOMAIN, javaModuleName);
            }
        }
        catch (DeploymentException e)
        {
            // Deployment errors from metadata loading pass through unchanged, so the collection is
            // returned only when loading succeeded.
            throw e;
        }
        return result;
    }

    // MBean interface
    // ===============
    public String getObjectName()
    {
        // Same value as the OBJECT_NAME constant in the factory MBean interface.
        return "ApplicationContainerFactory";
    }

    protected ApplicationClientMetaData loadApplicationClientMetaData(URL url, URL altDDURL)
        throws DeploymentException {
        ApplicationClientMetaData applicationClientMetaData = null;
            // Load the metada
            // Start with application-client.xml
        URL dd;
        try {
            // This loader sees only the module URL and has getNullClassLoader as its parent rather
            // than the caller's loader; it is used for descriptor lookups.
            ClassLoader classLoader = new URLClassLoader(new URL[] {url}, NullClassLoader.getNullClassLoader());

            // An alternate descriptor replaces META-INF/application-client.xml entirely. Only
            // without one is the standard file required, and if it is absent loading fails with
            // DeploymentFileNotFoundException.
            if (altDDURL != null)
                dd = altDDURL;
            else {
                dd = getResource(url, classLoader, APPLICATION_CLIENT_XML);

                        if (dd == null) {
                            throw new DeploymentFileNotFoundException(APPLICATION_CLIENT_XML);
                        }
                    }

                applicationClientMetaData = new ApplicationClientMetaData();
                applicationClientMetaData.importXML(dd);

                // Now load jrun-application-client
                JRunApplicationClientMetaData jrunApplicationClientMetaData = new JRunApplicationClientMetaData();
                // An empty JRun metadata object is attached even when no JRun descriptor exists,
                // so the container's init can still fetch it through
                // getJRunApplicationClientMetaData.
                applicationClientMetaData.setJRunApplicationClientMetaData(jrunApplicationClientMetaData);

                URL jrunDD = getResource(url, classLoader, JRUN_APPLICATION_CLIENT_XML);
                // The JRun descriptor is optional and is always looked up in the module, never
                // beside the alternate descriptor; its init runs only if it was imported.
                if (jrunDD != null) {
                    jrunApplicationClientMetaData.importXML(jrunDD);
                    jrunApplicationClientMetaData.init();
                }

                applicationClientMetaData.init();

                if (isPersistXML()) {
                    persistXML(url, dd, applicationClientMetaData);
                    persistJRunXML(url, dd, jrunDD, applicationClientMetaData);
                }
        } catch (Exception e) {
            String msg =
                RB.getString(this, "ApplicationContainerFactory.CouldNotDeploy", url.toString());
            // A DeploymentException keeps its identity and gains the could-not-deploy message; any
            // other exception is wrapped in a new one carrying that message.
            if (e instanceof DeploymentException) {
                DeploymentException de = (DeploymentException) e;
                de.addMessage(msg);
                throw de;
            } else
                throw new DeploymentException(msg, e);
        }
        return applicationClientMetaData;
    }


    protected void persistJRunXML(URL url, URL dd, URL jrunDD, ApplicationClientMetaData applicationClientMetaData) {
        File deployedDir = new File(url.getFile());
        // Only exploded modules are written back; for an archive URL nothing happens.
        if (deployedDir.exists() && deployedDir.isDirectory()) {
            try {
                // Without a JRun descriptor, its location is derived from dd:
                // file:/apps/c/META-INF/application-client.xml becomes
                // file:/apps/c/META-INF/jrun-application-client.xml. If dd's text lacks
                // application-client.xml, substring throws and the catch only logs it.
                if (jrunDD == null) {
                    String appClientStr = dd.toString();
                    int index = appClientStr.indexOf("application-client.xml");
                    jrunDD = new URL(appClientStr.substring(0, index) + "jrun-application-client.xml");
                } else
                    URLUtil.makeLocalCopy(jrunDD, new File(jrunDD.getFile()).getParent());
                JRunApplicationClientMetaData jrunMetaData = applicationClientMetaData.getJRunApplicationClientMetaData();
                jrunMetaData.setMetaDataSource(jrunDD);
                jrunMetaData.setPublicID("-//Macromedia, Inc.//DTD jrun-application-client 4.0//EN");
                jrunMetaData.setSystemID("http://jrun.macromedia.com/dtds/jrun-application-client.dtd");
                jrunMetaData.exportDocument();

            } catch (Exception ex) {
                // Export failures are only logged, so deployment carries on with the loaded
                // metadata.
                getLogger().logError("Bombed on export", ex);
            }
        }
    }

    protected void persistXML(URL url, URL dd, ApplicationClientMetaData applicationClientMetaData) {
        File deployedDir = new File(url.getFile());
        if (deployedDir.exists() && deployedDir.isDirectory()) {
            try {
                // The standard metadata is exported with dd as its source and the J2EE 1.3
                // application client DTD identifiers.
                URLUtil.makeLocalCopy(dd, new File(dd.getFile()).getParent());
                applicationClientMetaData.setMetaDataSource(dd);
                applicationClientMetaData.setPublicID("-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN");
                applicationClientMetaData.setSystemID("http://java.sun.com/dtd/application-client_1_3.dtd");
                applicationClientMetaData.exportDocument();
            } catch (Exception ex) {
                getLogger().logError("Bombed on export", ex);
            }
        }
    }
}
