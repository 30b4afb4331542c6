/*
 * Deploys a resource adapter module by reading its standard descriptor and the optional JRun
 * descriptor into metadata objects, then building one J2EEConnector for each managed connection
 * factory instance the metadata lists. parseDescriptor fills both metadata objects, and create
 * merges and initialises them before it walks the instances. For each instance, create collects
 * the module URL plus any nested jar URLs, builds a connector, and registers it with the MBean
 * server. The JRun descriptor is optional: if it is missing or fails to import, a message is
 * logged and deployment goes on.
 */
package jrun.connector;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.management.ObjectName;

import jrun.connector.metadata.ConnectorMetaData;
import jrun.connector.metadata.JRunConnectionfactoryMetaData;
import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;
import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.j2ee.J2EEModuleFactory;

import solberel.util.FileUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;

/**
 * Deploys resource adapter archives and registers one J2EEConnector
 * for each managed connection factory instance that is found.
 */
public class J2EEConnectorFactory extends J2EEModuleFactory implements J2EEConnectorFactoryMBean {

	/**
	 * Domain of every ObjectName that create registers, paired with the key "service" and the
	 * connector's name.
	 */
	public static final String CONNECTOR_DOMAIN = "CONNECTOR";
	public static final String J2EE_CONNECTOR = "jrun.connector.J2EEConnector";
	public static final String CONNECTOR_FACTORY_NAME = "J2EEConnectorFactory";
	/**
	 * Only this descriptor is a mandatory fingerprint; the JRun descriptor is searched for but not
	 * required.
	 */
	public static final String RAR_DESCRIPTOR = "META-INF/ra.xml";
	public static final String JRUN_RAR_DESCRIPTOR = "META-INF/jrun-ra.xml";

	public J2EEConnectorFactory() {
		// Registers the standard descriptor as the entry a module must contain for this factory to
		// handle it.
		addMandatoryFingerPrint(RAR_DESCRIPTOR); //Required
	}

	public String getName() {
		return CONNECTOR_FACTORY_NAME;
	}

	/**
	 * Deploy the connector module at the given URL, creating and registering
	 * a J2EEConnector for each managed connection factory instance.
	 */
	public Collection create(URL url, String applicationJarUrl, String name) throws DeploymentException {
		return create(url, applicationJarUrl, name, null);
	}
	/**
	 * A null altDDURL means the descriptor is read from inside the module. The returned list holds
	 * one connector per managed connection factory instance, and it is empty if the adapter
	 * declares none.
	 */
	public Collection create(URL url, String applicationJarUrl, String name, URL altDDURL) throws DeploymentException {
		ArrayList deployedConnectors = new ArrayList();
		try {
			ConnectorMetaData connectionMetaData = new ConnectorMetaData();
			JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData = new JRunConnectionfactoryMetaData();
			// parseDescriptor must fill both metadata objects before the JRun metadata is attached
			// and init runs, because init sees only what has been imported by then.
			parseDescriptor(url, altDDURL, connectionMetaData, jrunConnectionfactoryMetaData, applicationJarUrl);
			connectionMetaData.setJRunConnectionfactoryMetaData(jrunConnectionfactoryMetaData);
			connectionMetaData.init();
			ResourceadapterMetaData raMetaData = connectionMetaData.getResourceadapterMetaData();
			Iterator mcfInstanceIter = raMetaData.getManagedConnectionFactoryInstanceMetaData();
			while (mcfInstanceIter.hasNext()) {
				ManagedconnectionfactoryInstanceMetaData mcfInstanceMeta = (ManagedconnectionfactoryInstanceMetaData) mcfInstanceIter.next();
				// This runs inside the loop, so the nested jars are looked up again for each
				// instance. Each connector gets its own array, and that array always starts with
				// the module URL.
				URL[] nestedURLs = getNestedJarUrls(url, getTemporaryDirectory());
				if (getLogger().isDebugEnabled()) {
					getLogger().logDebug(RB.getString(J2EEConnectorFactory.class, "J2EEConnectorFactory.connectorDescriptorRead", connectionMetaData.getDisplayName()));
				}
				J2EEConnector connector = new J2EEConnector(url, connectionMetaData.getDisplayName(), connectionMetaData.getDescription(), raMetaData,
					mcfInstanceMeta.getJNDIName(), nestedURLs);
				connector.setDeploymentOrigin(applicationJarUrl);
				deployedConnectors.add(connector);
				connector.setDomainName(CONNECTOR_DOMAIN);
				// Registration needs the domain set first, since the ObjectName is built from
				// getDomainName.
				server.registerMBean(connector, new ObjectName(connector.getDomainName(), "service", connector.getName()));
				getLogger().logInfo(RB.getString(J2EEConnectorFactory.class, "J2EEConnectorFactory.deployedConnector", connector.getName(), applicationJarUrl));
			}
		} catch (DeploymentException de) {
			throw de;
		} catch (Exception e) {
			getLogger().logError(RB.getString(this, "J2EEConnector.deployError", url, e.getMessage()));
			throw new DeploymentException(e);
		}
		return deployedConnectors;
	}

	/**
	 * Return array of nested URL's for specified JAR  
	 */
	public URL[] getNestedJarUrls(URL jarUrl, String tempDir) throws Exception {
		List nestedJarUrlList = new ArrayList();
		// The module URL always comes first, so the resulting class path searches it before any
		// nested jar.
		nestedJarUrlList.add(jarUrl);
		// When the URL path is not a local file, an expanded copy is made under tempDir and
		// scanned in its place.
		File file = new File(jarUrl.getFile());
		if (!file.exists()) {
			file = URLUtil.makeExpandedLocalCopy(jarUrl, tempDir);
		}
		// listFiles does not recurse, so only jars directly inside the directory are added.
		if (file.isDirectory()) {
			// It is a directory, we need to add all the nested jars
			File[] jarFiles = file.listFiles(
				new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".jar");
					}
				}
			);
			for (int ii = 0; ii < jarFiles.length; ii++) {
				nestedJarUrlList.add(jarFiles[ii].toURL());
			}
		} else {
			// A packed archive is read entry by entry, and each name ending in ".jar" at any depth
			// is resolved through URLUtil.getNestedFile against tempDir.
			JarFile rarFile = new JarFile(file);
			try {
				Enumeration enumeration = rarFile.entries();
				ZipEntry zipEntry = null;
				URL nestedURL = null;
				while (enumeration.hasMoreElements()) {
					zipEntry = (ZipEntry) enumeration.nextElement();
					if (zipEntry.getName().endsWith(".jar")) {
						nestedURL = URLUtil.getNestedFile(jarUrl, zipEntry.getName(), tempDir);
						nestedJarUrlList.add(nestedURL);
					}
				}
			} finally {
				// The archive is closed even when resolving an entry throws.
				rarFile.close();
			}
		}
		URL[] nestedJarUrls = new URL[nestedJarUrlList.size()];
		nestedJarUrlList.toArray(nestedJarUrls);
		return nestedJarUrls;
	}

	/**
	 * Returns: 'J2EEConnectorFactory'.
	 */
	public String getObjectName() {
		// Returns the constant from J2EEConnectorFactoryMBean, which has the same text as
		// CONNECTOR_FACTORY_NAME.
		return OBJECT_NAME;
	}

	public void parseDescriptor(
			URL url,
			URL altDDURL,
			ConnectorMetaData connectionMetaData,
			JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData,
			String applicationJarUrl) throws DeploymentException {

		URL descriptorURL = null;
		URL jrunDescriptorURL = null;
		try {
			// Load the descriptors only from the module itself, without a parent class loader.
			URL[] thisUrls = new URL[] {url};
			// With a loader that has no real parent, a descriptor from the server's own class path
			// cannot be picked up by mistake.
			ClassLoader descriptorLoader = new URLClassLoader(thisUrls, NullClassLoader.getNullClassLoader());

			if (altDDURL == null) {
				// When ra.xml is missing, the exception thrown here is caught below and rethrown
				// as a plain DeploymentException carrying its message.
				descriptorURL = getResource(url, descriptorLoader, RAR_DESCRIPTOR);
				if (descriptorURL == null) {
					throw new DeploymentFileNotFoundException(RAR_DESCRIPTOR);
				}
			} else {
				descriptorURL = altDDURL;
				// An alternate descriptor replaces the module's ra.xml and is passed to
				// cacheResource along with the module URL.
				cacheResource(url, descriptorURL);
			}

			// The JRun descriptor is looked up the same way whether or not an alternate standard
			// descriptor was given.
			jrunDescriptorURL = getJRunDescriptorURL(descriptorLoader, applicationJarUrl);
		} catch (Exception e) {
			throw new DeploymentException(RB.getString(J2EEConnectorFactory.class, "J2EEConnectorFactory.descriptorUrlError", e.getMessage()));
		}
		if (descriptorURL == null) {
			throw new DeploymentFileNotFoundException(RAR_DESCRIPTOR);
		}
		// A missing JRun descriptor only logs a warning, and the JRun metadata stays as it was
		// created.
		if (jrunDescriptorURL == null) {
			getLogger().logWarning(RB.getString(J2EEConnectorFactory.class, "J2EEConnectorFactory.JRunRaXmlNotFound", JRUN_RAR_DESCRIPTOR, url));
		}

		try {
			// Errors importing the standard descriptor are fatal.
			connectionMetaData.importXML(descriptorURL);
		} catch (Exception e) {
			getLogger().logError(e);
			throw new DeploymentException(e);
		}
		
		if (jrunDescriptorURL != null) {
			try {
				// Errors importing the JRun descriptor are logged and swallowed, so deployment
				// goes on with whatever that metadata holds.
				jrunConnectionfactoryMetaData.importXML(jrunDescriptorURL);
			} catch (Exception e) {
				getLogger().logError(RB.getString(J2EEConnectorFactory.class, "J2EEConnectorFactory.errorImportingJRunRaXml", e.getMessage()));
			}
		}
	}

	/**
	 * Get jrun-ra.xml
	 * First look in META-INF
	 * Then try get jrun-ra-%name%.xml file from same directory as RAR file
	 */
	private URL getJRunDescriptorURL(ClassLoader descLoader, String urlStr) throws Exception {
		// The first place searched is META-INF inside the module, through the module-only loader.
		URL jrunDescriptorURL = descLoader.getResource(JRUN_RAR_DESCRIPTOR);
		if (jrunDescriptorURL == null) {
			// The fallback works from applicationJarUrl, not the module URL. For a file whose
			// prefix per FileUtils.extractPrefix is p, the file checked is jrun-ra-p.xml in the
			// same directory. If the string is not a valid URL, the exception reaches
			// parseDescriptor's catch.
			URL url = new URL(urlStr);
			File rarFile = new File(url.getFile());
			String dir = rarFile.getParent();
			String fileName = rarFile.getName();
			String jrunDescriptor = "jrun-ra-" + FileUtils.extractPrefix(fileName) + ".xml";
			File descFile = new File(dir + File.separatorChar + jrunDescriptor);
			if (descFile.exists()) {
				jrunDescriptorURL = descFile.toURL();
			}
		}
		return jrunDescriptorURL;
	}
}
