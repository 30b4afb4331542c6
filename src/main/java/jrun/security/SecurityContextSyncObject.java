/*
 * Serializable carrier of one cache entry's key, context and timeout, built by peerAddedEvent and
 * unpacked by putAll on the receiving peer.
 */
package jrun.security;

import java.io.Serializable;

public class SecurityContextSyncObject implements Serializable {

    private Object key;
    private SecurityContext context;
    /**
     * peerAddedEvent always passes NO_TIMEOUT, so copied entries get no scheduled expiry.
     */
    private Integer timeout;

    public SecurityContextSyncObject(Object key, SecurityContext context,
            Integer timeout) {

        this.key = key;
        this.context = context;
        this.timeout = timeout;
    }

    public SecurityContext getContext() {
        return this.context;
    }

    public Object getKey() {
        return this.key;
    }

    public Integer getTimeout() {
        return this.timeout;
    }
}
