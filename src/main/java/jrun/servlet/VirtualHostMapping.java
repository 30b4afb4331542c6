package jrun.servlet;

/**
 * Maps a virtual host name onto a host of the engine's web application mappings; an empty host
 * means the default host.
 */
public class VirtualHostMapping
{
    /**
     * Plain bean: both fields stay null until set, and nothing here checks or normalizes the
     * names.
     */
    private String virtualHost;
    private String host;

    public VirtualHostMapping() {
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
