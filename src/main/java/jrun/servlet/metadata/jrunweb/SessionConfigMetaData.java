/*
 * Groups a web application's session settings into three child objects: persistence, replication
 * and cookie configuration. Each child is linked to this object through setParent. The static
 * helpers walk from a JRunWebAppMetaData down to one child. They first get the session config
 * through JRunWebAppMetaData.getSessionConfig, then read the child. When create is true, each
 * missing level is built and attached, so the caller gets a usable object. When create is false,
 * either step may give null.
 */
package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

public class SessionConfigMetaData extends XMLMetaData
{
    public void setPersistenceConfig(
        PersistenceConfigMetaData persistenceConfig)
    {
        persistenceConfig.setParent(this);
    }

    public void setReplicationConfig(
        ReplicationConfigMetaData replicationConfig)
    {
        replicationConfig.setParent(this);
    }

    public void setCookieConfig(
        CookieConfigMetaData cookieConfig)
    {
        cookieConfig.setParent(this);
    }

    public PersistenceConfigMetaData getPersistenceConfig()
    {
        return persistenceConfigMetaData;
    }

    public ReplicationConfigMetaData getReplicationConfig()
    {
        return replicationConfigMetaData;
    }

    public CookieConfigMetaData getCookieConfig()
    {
        return cookieConfigMetaData;
    }

    /**
     * Example: with create false and no session config, getSessionConfig returns null, so this
     * returns null and builds nothing. With create true and neither level present, a new session
     * config is attached first, then a new replication config under it.
     */
    public static ReplicationConfigMetaData getReplicationConfig(
        JRunWebAppMetaData jrunData, boolean create)
    {
        SessionConfigMetaData sessionData =
            JRunWebAppMetaData.getSessionConfig(jrunData, create);

        ReplicationConfigMetaData replicationData = null;

        if (sessionData != null)
        {
            if (sessionData != null)
            {
                replicationData = sessionData.getReplicationConfig();
            }

            if (replicationData == null && create)
            {
                replicationData = new ReplicationConfigMetaData();
                sessionData.setReplicationConfig(replicationData);
            }
        }
        return replicationData;
    }

    public static PersistenceConfigMetaData getPersistenceConfig(
        JRunWebAppMetaData jrunData, boolean create)
    {
        SessionConfigMetaData sessionData =
            JRunWebAppMetaData.getSessionConfig(jrunData, create);

        PersistenceConfigMetaData persistenceData = null;

        if (sessionData != null)
        {
            persistenceData = sessionData.getPersistenceConfig();
        }

        // This branch sits outside the session null check, but sessionData is non-null here. The
        // branch runs only when create is true, and with create true getSessionConfig always
        // returns a session object.
        if (persistenceData == null && create)
        {
            persistenceData = new PersistenceConfigMetaData();
            sessionData.setPersistenceConfig(persistenceData);
        }
        return persistenceData;
    }

    private PersistenceConfigMetaData persistenceConfigMetaData;

    private ReplicationConfigMetaData replicationConfigMetaData;

    private CookieConfigMetaData cookieConfigMetaData;
}
