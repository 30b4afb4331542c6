package jrun.jms.asf;

/**
 * Makes server session pools, and gives their sizes.
 */
public interface ServerSessionPoolFactory
{
    /**
     * Same getter names as JRunServerSessionPoolServiceMBean.
     */
    public int get_minPoolSize();

    public int get_maxPoolSize();
}
