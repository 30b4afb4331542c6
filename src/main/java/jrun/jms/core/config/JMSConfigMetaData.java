package jrun.jms.core.config;

import java.net.URL;

import solberel.xml.MetaDataException;
import solberel.xml.XMLMetaData;

/**
 * The configuration of the JMS provider, read from jrun-jms.xml: the transports, the
 * persistence manager and the scheduler.
 */
public class JMSConfigMetaData extends XMLMetaData
{
    private ServerMetaData server;
    private PersistenceManagerMetaData persistenceManager;
    private SchedulerMetaData scheduler;

    /**
     * Every section stays null with this constructor.
     */
    public JMSConfigMetaData()
    {
    }

    /**
     * Reads the file. The SQL mappings of the database adapter (jdbc-mapping) are classes of
     * solberel.persistence.
     */
    public JMSConfigMetaData(URL url) throws MetaDataException
    {
        // These must be registered before importXML so the reader maps jdbc-mapping elements to
        // solberel.persistence classes.
        addAcronym("JDBC");
        addPackagePrefix("solberel.persistence");
        importXML(url);
    }

    public ServerMetaData getServerMetaData()
    {
        return server;
    }

    public PersistenceManagerMetaData getPersistenceManagerMetaData()
    {
        return persistenceManager;
    }

    public SchedulerMetaData getSchedulerMetaData()
    {
        return scheduler;
    }
}
