package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * The data source of the database adapter, by its JNDI name.
 */
public class DataSourceMetaData extends XMLMetaData
{
    private String jndiName;

    public DataSourceMetaData()
    {
    }

    /**
     * This is null unless the data-source section sets it.
     */
    public String getJNDIName()
    {
        return jndiName;
    }
}
