package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * The persistent adapter: its type, "file" or "rdbm", and its settings.
 */
public class PersistenceAdapterMetaData extends XMLMetaData
{
    /**
     * Kept as read; nothing in this class checks it against "file" or "rdbm".
     */
    private String type;
    private AdapterConfigMetaData adapterConfig;

    public PersistenceAdapterMetaData()
    {
    }

    public String getType()
    {
        return type;
    }

    public AdapterConfigMetaData getAdapterConfigMetaData()
    {
        return adapterConfig;
    }
}
