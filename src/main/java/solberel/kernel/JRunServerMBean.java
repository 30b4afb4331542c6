/*
 * Management interface of the top-level server partition, covering stop and restart, root
 * directories, product identity strings and a timeout.
 */
package solberel.kernel;

/**
 * The top level partition of a server.
 */
public interface JRunServerMBean extends ConfigurableServicePartitionMBean {

    public void stopServer() throws Exception;
    public void restartServer() throws Exception;

    public String getServerRootDirectory();
    public String getRootDirectory();

    public String getProductName();
    public String getProductVersion();
    public String getProductBuildNumber();
    public String getProductVendorName();
    public String getProductVendorUrl();

    /**
     * The timeout is read and written as a String, not a number.
     */
    public String getTimeOut();
    public void setTimeOut(String timeOut);
}
