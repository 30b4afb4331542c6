package jrun.jms.core.config;

import java.io.File;

import solberel.kernel.JRun;
import solberel.xml.MetaDataException;

/**
 * Holds the configuration of the JMS provider, read from jrun-jms.xml. Unless another file is
 * loaded, the server's SERVER-INF/jrun-jms.xml is read on first use.
 */
public class ConfigurationManagerService
{
    public static final String DEFAULT_FILE_NAME = "jrun-jms.xml";

    /**
     * The instance is created when the class loads, so instance() never returns null.
     */
    private static ConfigurationManagerService m_instance = new ConfigurationManagerService();

    public static ConfigurationManagerService instance()
    {
        return m_instance;
    }

    private JMSConfigMetaData m_config = null;

    private ConfigurationManagerService()
    {
    }

    /**
     * Reads the configuration from the file. In a server, the file adapter's root folder is the
     * server's, unless the file names one.
     */
    public synchronized void load(File file) throws MetaDataException
    {
        try {
            m_config = new JMSConfigMetaData(file.toURI().toURL());
        } catch (java.net.MalformedURLException e) {
            // The checked URL exception is rethrown unchecked.
            throw new IllegalArgumentException(e.toString());
        }
        PersistenceManagerMetaData _persistence = m_config.getPersistenceManagerMetaData();
        // The server's root is filled in only when running in a server (the server name is set)
        // and the file names no root folder.
        if (_persistence != null && _persistence.getServerRootDirPath() == null && JRun.getServerName() != null)
            _persistence.setServerRootDirPath(JRun.getServerRootDirectory());
    }

    public synchronized JMSConfigMetaData getConfig()
    {
        // Loads once on first use. If loading fails, m_config stays null, so the next call tries
        // again.
        if (m_config == null) {
            try {
                load(new File(new File(JRun.getServerRootDirectory(), "SERVER-INF"), DEFAULT_FILE_NAME));
            } catch (MetaDataException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return m_config;
    }
}
