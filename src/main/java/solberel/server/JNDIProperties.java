package solberel.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import solberel.util.RB;
import solberel.xml.MetaDataException;

/**
 * Reads and writes SERVER-INF/jndi.properties under a server's root directory, which is looked up
 * in servers.xml on every call.
 */
public class JNDIProperties {

    /**
     * Get a JNDI property for an offline server.
     * 
     * @param serverName
     *                        Name of server
     * @param property
     *                        JNDI property
     * @return Value of the property, or null if not set
     * @throws Exception
     *                         The server does not exist in servers.xml, or an
     *                         error occured while reading properties
     */
    public static String getOfflineJNDIProperty(String serverName, String property) throws Exception {
        Properties props = readOfflineJNDIProperties(serverName);
        return props.getProperty(property);
    }

    /**
     * Update the JNDI Properties for a server.
     * 
     * @param serverName
     *                        Name of offline server
     * @param property
     *                        JNDI property
     * @param value
     *                        New value of the property
     * @throws Exception
     *                         The server does not exist in servers.xml, or an
     *                         error occured while reading or writing properties
     */
    public static void setOfflineJNDIProperty(String serverName, String property, String value) throws Exception {
        // A read-modify-write of the whole file: the existing keys are loaded first so that
        // storing rewrites every entry, not just the one being set. A missing file fails here
        // rather than being created.
        Properties props = readOfflineJNDIProperties(serverName);
        props.setProperty(property, value);
        File jndiPropertyFile = getOfflineJNDIPropertyFile(serverName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(jndiPropertyFile);
            // store() rewrites the file in Properties format with a timestamp header, so comments
            // and key order from the original file are not kept.
            props.store(out, null);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Fails with FileNotFoundException when the file is absent, so callers never receive an empty
     * Properties object for a server that has no jndi.properties.
     */
    private static Properties readOfflineJNDIProperties(String serverName) throws IOException, MetaDataException {
        File jndiPropertyFile = getOfflineJNDIPropertyFile(serverName);
        if (!jndiPropertyFile.exists()) {
            throw new FileNotFoundException(RB.getString(ServerManagement.class, "JNDIProperties.JNDIPropertyFileDoesNotExist", serverName));
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(jndiPropertyFile);
            props.load(in);
        } finally {
            if (in != null)
                in.close();
        }
        return props;
    }

    private static File getOfflineJNDIPropertyFile(String serverName) throws IOException, MetaDataException {
        // Null means the server name is not in servers.xml; it is not about whether the directory
        // exists on disk.
        String serverRootPath = ServerManagement.getServerRootDirectory(serverName);
        if (serverRootPath == null) {
            throw new FileNotFoundException(RB.getString(ServerManagement.class, "ServerManagement.ServerDoesNotExist", serverName));
        }
        File serverInfDir = new File(serverRootPath, "SERVER-INF");
        return new File(serverInfDir, "jndi.properties");
    }

}
