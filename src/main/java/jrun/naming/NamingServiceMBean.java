package jrun.naming;

import solberel.kernel.ServiceMBean;

/**
 * Setters take effect at different times. setOrbPort restarts the ORB at once, while setPort and
 * setJRMPPort apply at the next start or restartJNDI, where a set jrun.naming.rmi.port replaces a
 * setJRMPPort value.
 */
public interface NamingServiceMBean extends ServiceMBean {
    int CLUSTER = 0;
    int AUTH = 1;

    /**
     * Sets the JRMP port that that the JNDI tree will be
     * exported on.
     * @param port       the port number
     */
    public void setPort(int port);

    /**
     * Gets the JRMP port that the JNDI tree is being
     * exported on.
     * @return the current port number
     */
    public int getPort();

    /**
     * Set the RMI port that all RMI objects will be
     * exported on. The default is anon.
     * @param port the RMI port
     */
    public void setJRMPPort(int port);

    /**
     * Gets the RMI port for all RMI objects, returns
     * 0 if an anonymous port is being used.
     * @return the current RMI port
     */
    public int getJRMPPort();

    /**
     * Sets the bootstrap ORB port that is used to provide
     * JNDI Interoperability with COS Naming
     * @param port       the port number
     */
    public void setOrbPort(int port);

    /**
     * Gets the bootstrap ORB port that is used to provide
     * JNDI Interoperability with COS Naming
     * @return the current port number
     */
    public int getOrbPort();

    /**
     * Returns whether CORBA is installed in the server namespace
     */
    public boolean isUsingCORBA();

    /**
     * Enables or disables COS Naming Interoperability
     * @param enabled   true to install CORBA into the server namespace, false otherwise
     */
    public void setUsingCORBA(boolean enabled);

    /**
     *  Restarts the JNDI service, which allows for configuration
     * changes to take effect.
     */
   public void restartJNDI()
      throws Exception;

}
