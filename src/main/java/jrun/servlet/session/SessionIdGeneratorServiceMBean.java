/*
 * Management interface of a service that issues session ids, optionally per server and cluster,
 * releases them, and takes settings for verification, a secret and id reuse.
 */
package jrun.servlet.session;

import solberel.kernel.ServiceMBean;

public interface SessionIdGeneratorServiceMBean extends ServiceMBean {
    public String generateSessionId();
    public String generateSessionId(String serverName, String clusterName);
    public void removeSessionId(String sessionId);
    public SessionIdGenerator getSessionIdGenerator();
    public void setVerifySessionId(boolean verify);
    public void setSessionSecret(String secret);
    public void setReuseInvalidatedIds(boolean reutilizeIds);
}
