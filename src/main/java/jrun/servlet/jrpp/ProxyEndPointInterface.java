package jrun.servlet.jrpp;

/**
 * Gives access to the session id of a proxy endpoint.
 */
public interface ProxyEndPointInterface
{
    /**
     * Session id of the request on this endpoint.
     */
    String getSessionId();
}
