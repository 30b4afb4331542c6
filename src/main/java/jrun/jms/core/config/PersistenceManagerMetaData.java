package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * The persistence manager: its adapter, and the server's root folder, under which the file
 * adapter keeps its files by default.
 */
public class PersistenceManagerMetaData extends XMLMetaData
{
    private PersistenceAdapterMetaData persistenceAdapter;
    private String serverRootDirPath;

    public PersistenceManagerMetaData()
    {
    }

    public PersistenceAdapterMetaData getPersistenceAdapterMetaData()
    {
        return persistenceAdapter;
    }

    public String getServerRootDirPath()
    {
        return serverRootDirPath;
    }

    /**
     * The only setting with a setter here; the path is stored as given, with no check that it
     * exists.
     */
    public void setServerRootDirPath(String path)
    {
        serverRootDirPath = path;
    }
}
