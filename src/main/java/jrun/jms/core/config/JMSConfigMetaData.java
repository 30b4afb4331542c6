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

    public JMSConfigMetaData()
    {
    }

    /**
     * Reads the file; the SQL mappings of the database adapter are found in solberel.persistence.
     */
    public JMSConfigMetaData(URL url) throws MetaDataException
    {
        super(url, new String[] { "solberel.persistence" });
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
