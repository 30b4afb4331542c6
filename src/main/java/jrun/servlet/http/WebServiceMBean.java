package jrun.servlet.http;

import jrun.servlet.network.NetworkServiceMBean;

/**
 * This is the management interface for the Web Service, which handles servlet requests.
 */
public interface WebServiceMBean
    extends NetworkServiceMBean
{
    /**
     * Enable the KeepAlive feature, which allows a connection to be reused for
     * multiple requests.
     */
    public void setKeepAlive(boolean keepAlive);

    /**
     * Reports the flag applied to each newly accepted connection.
     */
    public boolean isKeepAlive();

    /**
     * Only stored and reported here; the setting takes effect where the flag is read.
     */
    public void setChunkedEncoding(boolean enable);

    public boolean isChunkedEncoding();

    /**
     * Header, URL and header-count limits are plain values, with no range check on set.
     */
    public int getMaxHeaderLength();
    public void setMaxHeaderLength(int maxHeaderLength);

    public int getMaxUrlLength();
    public void setMaxUrlLength(int maxUrlLength);

    public int getMaxNoOfHeader();
    public void setMaxNoOfHeader(int maxNoOfHeader);
}
