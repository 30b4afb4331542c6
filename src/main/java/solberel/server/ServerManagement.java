package solberel.server;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import solberel.kernel.JRun;
import solberel.kernel.agents.JRunAdminService;
import solberel.server.metadata.ServerMetaData;
import solberel.server.metadata.ServersMetaData;
import solberel.util.FileUtils;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.ZipTool;
import solberel.xml.MetaDataException;

/**
 * The ServerManagement class is a convenience wrapper that gets information
 * about servers, including their names, directory paths and properties.
 */
public class ServerManagement {

    /** The $JRUN_HOME/lib/servers.xml file content. */
    private static ServersMetaData serversMetaData;

    /** The $JRUN_HOME/lib/servers.xml last reloaded timestamp. */
    private static long serversMetaDataTimestamp;

    /** Used to ensure thread-safe access to server name list. */
    private static Object serversMetaDataLock = new Object();

    /** The status of the various servers. */
    private static Map serverStatuses = new HashMap();

    /** Used to ensure thread-safe access to the serverStatuses. */
    private static Object serverStatusesLock = new Object();

    /**
     * Get the servers.xml file.
     * 
     * @return The servers.xml file
     */
    public static File getServersFile() throws IOException {
        String serversFileName = JRun.getRootDirectory() + File.separatorChar + "lib" + File.separatorChar + "servers.xml";
        return new File(serversFileName).getCanonicalFile();
    } // end getServersFile

    /**
     * This method should be used to access the $JRUN_HOME/lib/servers.xml file.
     * This method will cause the servers.xml file to be loaded and parsed only
     * once. After the first access, if the servers.xml file has been modified,
     * the caller must invoke <code>refreshServersMetaData</code> in order to assure
     * that the cached metadata structure is current.
     * 
     * @return The servers.xml file content
     * @throws IOException,MetaDataException
     * @see #refreshServersMetaData
     * @see #saveServersMetaData
     */
    public static ServersMetaData getServersMetaData() throws IOException, MetaDataException {
        // Loads servers.xml only once and never checks the timestamp again; callers that need
        // current data use refreshServersMetaData.
        synchronized (serversMetaDataLock) {
            if (serversMetaData == null) {
                File serversFile = getServersFile();
                serversMetaData = new ServersMetaData(serversFile);
                serversMetaDataTimestamp = serversFile.lastModified();
            }
        }
        return serversMetaData;
    } // end getServersMetaData

    /**
     * This method should be used to ensure that the cached representation of
     * the $JRUN_HOME/lib/servers.xml file content is current. As long as the
     * servers.xml file has not been modified since the last access, the cached
     * content will be returned. If the servers.xml file has been modified, the
     * content will be reloaded, the cache refreshed and the new cache returned.
     * 
     * @return ServersMetaData The servers.xml file content
     * @throws IOException,MetaDataException
     * @see #getServersMetaData
     * @see #saveServersMetaData
     */
    public static ServersMetaData refreshServersMetaData() throws IOException, MetaDataException {
        synchronized (serversMetaDataLock) {
            File serversFile = getServersFile();
            // Reparses whenever the modification time differs; the lock keeps two threads from
            // swapping the cached object at the same time.
            if (serversMetaData == null || serversFile.lastModified() != serversMetaDataTimestamp) {
                serversMetaData = new ServersMetaData(serversFile);
                serversMetaDataTimestamp = serversFile.lastModified();
            }
        }
        return serversMetaData;
    }

    /**
     * This method should be used to write the cached content back to the
     * $JRUN_HOME/lib/servers.xml file.
     * 
     * @throws IOException,MetaDataException
     * @see #getServersMetaData
     * @see #refreshServersMetaData
     */
    
    public static void saveServersMetaData() throws IOException, MetaDataException {
        synchronized (serversMetaDataLock) {
            File serversFile = getServersFile();
            // Assumes the cache has already been loaded; if nothing has called get or refresh
            // first, serversMetaData is null here.
            serversMetaData.exportDocument();
            // Storing the timestamp of our own write keeps the next refresh from discarding the
            // object that was just saved.
            serversMetaDataTimestamp = serversFile.lastModified();
        }
    }
  
    /**
     * Retrieves the root directory path for the specified server.
     *
     * @param serverName Name of server
     * @return Root directory path
     * @throws IllegalArgumentException if the server does not exist
     */
    public static String getServerPath(String serverName) {
        String path = getServerRootDirectory(serverName);
        if (path == null) {
            throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerDoesNotExist", serverName));
        }
        return path;
    }

    /**
     * getServerMetadataAttribute
     *
     * @param serverName Name of server
     * @param property Name of the server metadata attribute
     * @return Value of the attribute, or null if not set
     * @exception Exception
     */
    public static String getServerMetadataAttribute(String serverName, String property) throws Exception {
        // getServer may return null for an unknown name; the bean getter is then invoked on null
        // and the call fails inside reflection.
        ServerMetaData serverMetaData = ServerManagement.refreshServersMetaData().getServer(serverName);

        BeanInfo beanInfo = Introspector.getBeanInfo(ServerMetaData.class);
        PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();

        for (int i = 0; i < propDescs.length; i++) {
            // Property names are matched against ServerMetaData's bean properties without regard
            // to case, for example "directory" matches getDirectory.
            String propName = propDescs[i].getName().toLowerCase();
            if (propName.equalsIgnoreCase(property)) {
                Object value = propDescs[i].getReadMethod().invoke(serverMetaData, null);
                if (value == null ) {
                    return null;
                } else {
                    return value.toString();
                }
            }
        }

        throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.NoSuchServerMetaDataAttribute", property) );
    }

    /**
     * setServerMetadataAttribute
     *
     * @param serverName Name of server
     * @param property Name of the server metadata attribute
     * @param value New value of the attribute
     * @exception Exception
     */
    public static void setServerMetadataAttribute(String serverName,
            String property, String value) throws Exception {

        refreshServersMetaData();
        // Uses the static field rather than the return value; both refer to the same object while
        // the lock is not held.
        ServerMetaData serverMetaData = serversMetaData.getServer(serverName);
        BeanInfo beanInfo = Introspector.getBeanInfo(ServerMetaData.class);
        PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();

        for (int i = 0; i < propDescs.length; i++) {
            if (propDescs[i].getName().equalsIgnoreCase(property)) {
                // The text value is converted through the JavaBeans editor registered for the
                // property's type, for example "true" becomes Boolean.TRUE for a boolean property.
                PropertyEditor editor = PropertyEditorManager.findEditor(propDescs[i].getPropertyType());
                editor.setAsText(value);
                propDescs[i].getWriteMethod().invoke(serverMetaData, editor.getValue() );
                // Each successful set writes servers.xml at once.
                saveServersMetaData();
                return;
            }
        }

        throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.NoSuchServerMetaDataAttribute", property));
    }

    /**
    * Retrieves the root directory path for the specified server.
    */
    public static String getServerRootDirectory(String serverName) {
        // Returns null both for an unknown server and for any failure while loading; in the
        // failure case the stack trace is printed.
        String serverRootDirectory = null; // root directory path
        
        try {
            ServerManagement.refreshServersMetaData();
            ServerMetaData serverMetaData = serversMetaData.getServer(serverName);
            if ( serverMetaData == null )
                return null;
            
            // ${...} variables in the stored directory are expanded against system properties, so
            // servers.xml can hold paths that depend on the install location.
            serverRootDirectory = PropertiesUtil.expandDynamicVariables(
                    serverMetaData.getDirectory(), null, System.getProperties());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return serverRootDirectory;
    }

	/**
	 * Returns null for an unknown server: new File(null) throws NullPointerException, which is
	 * caught and reported on standard output.
	 */
	public static File getServerRootDirectoryFile(String serverName) {
		String serverRootDirectory = getServerRootDirectory(serverName);
		File serverRootDirectoryFile = null;
		try {
			serverRootDirectoryFile = new File(serverRootDirectory);
		} catch (NullPointerException fne) {
		    System.out.println();
			String sep = System.getProperty("file.separator", "/");
			System.out.println(
					RB.getString(JRun.class, "JRun.noSuchServer",
									serverName, serverRootDirectory, JRun.getRootDirectory() + sep + "lib" + sep + "servers.xml"
							));
		}
		return serverRootDirectoryFile;
	}

    /**
     * Retrieves properties for server.
     * Properties rely on data in servers.xml.
     * @param serverName
     *            Name of server per servers.xml
     * @return Properties object
     */
    public static Properties getServerProperties(String serverName) {

        Properties serverProperties = new Properties();
        // jrun.server.name is always set; the home and rootdir keys are added only when the server
        // resolves to a directory.
        serverProperties.setProperty("jrun.server.name", serverName);
        String serverDirectory = ServerManagement.getServerRootDirectory(serverName);

        if (serverDirectory != null) {
            serverProperties.setProperty("jrun.server.home", serverDirectory);
            serverProperties.setProperty("jrun.server.rootdir", serverDirectory);
        }

        return serverProperties;
    }

    /**
     * Get system properties adding server dependent properties.  
     * Server-dependent properties rely on servers.xml. If none found,
     * they are not set.
     * 
     * @param serverName
     * @return Property list
     */
    public static Properties getSystemProperties(String serverName) {

        // Read the system properties and add the ${server.dependent.prop}.
        Properties systemProperties = System.getProperties();
        Properties serverProperties = getServerProperties(serverName);

        Enumeration en = serverProperties.propertyNames();
        while (en.hasMoreElements()) {
            String property = (String) en.nextElement();
            systemProperties.setProperty(property, serverProperties.getProperty(property));
        }

        return systemProperties;
    }

    /**
     * Add new server.
     * 
     * @param serverName Server name
     * @param serverPath Server root directory
     * @param templatePath Server template (from filesystem or zip)
     * @throws Exception
     */
    public static void createServer(String serverName, String serverPath, String templatePath) throws Exception {
        /** Ports already used. */
        Set usedPorts = new HashSet();

        /** Server template. */
        File template;

        /** Server directory. */
        File serverDirectory;

        /** Iterator over servers in servers.xml. */
        Iterator it;

        // Read the servers.xml file and make sure we are not already using that server name
        ServerManagement.refreshServersMetaData();
        it = serversMetaData.getServers();
        while (it.hasNext()) {
            String svr = ((ServerMetaData) it.next()).getName();
            if (svr.equals(serverName)) {
                throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerAlreadyExists", serverName));
            }

            // Collects ports from every existing server as strings so they can be compared with
            // the string values checked in assignUniquePortValue.
            int[] portsUsed = ServerManagement.listServerPortsUsed(svr);
            int i = 0;
            while (i < portsUsed.length) {
                usedPorts.add(String.valueOf(portsUsed[i]));
                ++i;
            }

        }

        // Validate the server template path
        template = new File(PropertiesUtil.expandDynamicVariables(templatePath, null, System.getProperties()));

        if (!template.exists()) {
            throw new FileNotFoundException(RB.getString(ServerManagement.class, "ServerManagement.ServerTemplateNotFound", templatePath));
        }

        // Write the server files at the indicated directory
        serverDirectory = new File(PropertiesUtil.expandDynamicVariables(serverPath, null, System.getProperties()));

        if (template.isDirectory()) {
            FileUtils.copyDir(template, serverDirectory);
        } else if (template.isFile()) {
            ZipTool.unZipToPath(template.getAbsolutePath(), serverDirectory.getAbsolutePath());
        } else {
            throw new IOException(RB.getString(ServerManagement.class, "ServerManagement.ServerTemplateInvalid", templatePath));
        }

        // The entry is stored with the unexpanded serverPath, so ${...} variables stay in
        // servers.xml and are expanded again on each lookup.
        new ServerMetaData(serversMetaData, serverName, serverPath);

        // servers.xml must be saved before the port rewrite, because the JNDI and service lookups
        // below resolve the server's directory through servers.xml.
        saveServersMetaData();

        // if the setup is configured to include a jndi.properties, then
        // replace the default port number with unique value
        String port = "";
        String key = "java.naming.provider.url";
        // A template without jndi.properties makes this lookup throw; the JNDI port is then left
        // alone and the Web and Proxy ports are still assigned.
        String prop = null;
        try {
            prop = JNDIProperties.getOfflineJNDIProperty(serverName, key);
        } catch (Exception ex) {
            // ignored: the template may have no readable jndi.properties
        }

        if (prop != null) {
            // Takes the text after the last colon as the port; for example "localhost:2908" gives
            // "2908", and the value is rewritten as "localhost:" plus the chosen port.
            int index = prop.lastIndexOf(":");
            if (index != -1) {
                String jndiPort = prop.substring(index + 1);
                port = ServerManagement.assignUniquePortValue(jndiPort, usedPorts);
                JNDIProperties.setOfflineJNDIProperty(serverName, key, "localhost:" + port);
            }
        }

        JRunAdminService admin = new JRunAdminService();

        prop = admin.getOfflineServiceProperty(serverName, "WebService", "port");
        if (prop != null) {
            // Each assignment adds its port to usedPorts, so the JNDI, Web and Proxy ports of the
            // new server cannot collide with each other.
            port = ServerManagement.assignUniquePortValue(prop, usedPorts);
            admin.setOfflineServiceProperty(serverName, "WebService", "port", port);
        }

        prop = admin.getOfflineServiceProperty(serverName, "ProxyService", "port");
        if (prop != null) {
            port = ServerManagement.assignUniquePortValue(prop, usedPorts);
            admin.setOfflineServiceProperty(serverName, "ProxyService", "port", port);
        }

    }

    /**
     * Add existing server.
     * @param serverName
     * @param serverPath
     * @throws Exception
     */
    public static void addServer(String serverName, String serverPath) throws Exception {
        // Read the servers.xml file and make sure we are not already using that server name
        ServerManagement.refreshServersMetaData();
        Iterator it = serversMetaData.getServers();
        while (it.hasNext()) {
            String svr = ((ServerMetaData) it.next()).getName();
            if (svr.equals(serverName)) {
                throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerAlreadyExists", serverName));
            }
        }

        // Validate the server directory
        File serverDirectory = new File(PropertiesUtil.expandDynamicVariables(serverPath, null, System.getProperties()));
        if (!serverDirectory.exists()) {
            throw new FileNotFoundException(RB.getString(ServerManagement.class, "ServerManagement.ServerDirDoesNotExist", serverPath));
        }

        // update the servers list (using the raw metadata)
        new ServerMetaData(serversMetaData, serverName, serverPath);
        saveServersMetaData();

    } // end addServer

    /**
     * Delete server from servers.xml and optionally remove its root directory tree.
     * @param serverName
     * @param removeDirectory
     * @throws Exception
     */
    public static void deleteServer(String serverName, boolean removeDirectory) throws Exception {
        ServerManagement.refreshServersMetaData();

        if (removeDirectory) {
            // remove the server's root directory
            String rootDirPath = ServerManagement.getServerRootDirectory(serverName);
            // Null here means the name is not in servers.xml, so nothing is deleted.
            if (rootDirPath == null) {
                throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerDoesNotExist", serverName));
            }
            // The directory is removed before the entry; if deletion fails partway through,
            // servers.xml still lists the server.
            FileUtils.deleteDirectory(new File(rootDirPath));
        } // endif recursive

        ServerMetaData serverMetaData = serversMetaData.getServer(serverName);
        // For an unknown name with removeDirectory false, getServer returns null and this call
        // throws NullPointerException.
        serverMetaData.remove();

        saveServersMetaData();
    }

    /** Utility function to help in assigning a unique port to new servers. */
    private static String assignUniquePortValue(String port, Set usedPorts) {

        // Counts upward from the template's port until it finds a free one; for example 8100 with
        // 8100 and 8101 taken gives 8101, then 8102. A non-numeric value throws
        // NumberFormatException.
        int portNum = Integer.parseInt(port);
        while (usedPorts.contains(port)) {
            portNum++;
            port = String.valueOf(portNum);
        }
        usedPorts.add(port);
        return port;
    } // end assignUniquePortValue

    /**
     * listServerPortsUsed
     *
     * @param serverName
     *            Name of server
     * @return int[]
     * @exception Exception
     */
    public static int[] listServerPortsUsed(String serverName) throws Exception {
        Set usedPorts = new HashSet();

        String key = "java.naming.provider.url";
        String prop = null;

        // Each lookup is guarded on its own so a missing file or service on one server does not
        // hide the ports that can still be read.
        try {
            prop = JNDIProperties.getOfflineJNDIProperty(serverName, key);
            if (prop != null) {
                int index = prop.lastIndexOf(":");
                if (index != -1) {
                    String jndiPort = prop.substring(index + 1);
                    usedPorts.add(new Integer(jndiPort));
                }
            }
        } catch (Exception ex) {
            // ignored: the server may have no readable jndi.properties
        }

        JRunAdminService admin = new JRunAdminService();

        try {
            prop = admin.getOfflineServiceProperty(serverName, "WebService", "port");
            if (prop != null) {
                usedPorts.add(new Integer(prop));
            }
        } catch (Exception ex) {
            // ignored: the server may have no WebService port
        }

        try {
            prop = admin.getOfflineServiceProperty(serverName, "ProxyService", "port");
            if (prop != null) {
                usedPorts.add(new Integer(prop));
            }
        } catch (Exception ex) {
            // ignored: the server may have no ProxyService port
        }

        // The ports come from a Set, so duplicates are dropped and the order is not defined.
        Integer[] portInts = (Integer[]) usedPorts.toArray(new Integer[0]);
        int[] ports = new int[portInts.length];
        for (int i = 0; i < ports.length; ++i)
            ports[i] = portInts[i].intValue();
        return ports;

    }

} // end class ServerManagement
