package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;
import solberel.xml.XMLMetaData;

/**
 * The settings of a persistent adapter. The file adapter keeps its files in dir-name under
 * dir-path (by default the server's SERVER-INF/jms/db). The database adapter uses the data
 * source named by data-source, creates its tables when asked, and runs the SQL of the four
 * mapping sections.
 */
public class AdapterConfigMetaData extends XMLMetaData
{
    private String dirPath;
    private String dirName;
    /**
     * Each switch is false unless the configuration sets it.
     */
    private boolean cacheIsOn = false;
    private boolean transactIsOn = false;
    private boolean autoCreateTables = false;
    /**
     * Only the database adapter uses this, together with the four SQL sections below.
     */
    private DataSourceMetaData dataSource;
    /**
     * The four sections have their own types but are returned as plain JDBCMappingsMetaData.
     */
    private MessageSqlMetaData messageSql;
    private HandleSqlMetaData handleSql;
    private ConsumerSqlMetaData consumerSql;
    private DestinationSqlMetaData destinationSql;

    public AdapterConfigMetaData()
    {
    }

    public String getDirPath()
    {
        return dirPath;
    }

    public String getDirName()
    {
        return dirName;
    }

    public boolean getCacheIsOn()
    {
        return cacheIsOn;
    }

    public boolean getTransactIsOn()
    {
        return transactIsOn;
    }

    public boolean getAutoCreateTables()
    {
        return autoCreateTables;
    }

    public DataSourceMetaData getDataSourceMetaData()
    {
        return dataSource;
    }

    public JDBCMappingsMetaData getMessageSql()
    {
        return messageSql;
    }

    public JDBCMappingsMetaData getHandleSql()
    {
        return handleSql;
    }

    public JDBCMappingsMetaData getConsumerSql()
    {
        return consumerSql;
    }

    public JDBCMappingsMetaData getDestinationSql()
    {
        return destinationSql;
    }
}
