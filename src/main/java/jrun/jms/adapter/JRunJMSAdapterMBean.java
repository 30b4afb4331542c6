package jrun.jms.adapter;

import solberel.kernel.ServicePartitionMBean;

/**
 * The attributes of a JMS adapter that its service descriptor sets: where the provider's
 * configuration file is.
 */
public interface JRunJMSAdapterMBean extends ServicePartitionMBean
{
    /**
     * When null, JMSCoreService looks for the configuration file in the server's SERVER-INF.
     */
    public void setHomeDir(String homeDir);

    public String getHomeDir();

    public void setConfigFileName(String conFileName);

    public String getConfigFileName();
}
