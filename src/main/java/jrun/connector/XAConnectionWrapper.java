package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Wrapper for adapters that support XA transactions: the managed connection's own XA resource is
 * enlisted in the transaction, which then commits or rolls it back.
 */
public class XAConnectionWrapper extends LocalTxConnectionWrapper {

    public XAConnectionWrapper(ManagedConnection mc, Subject s, ConnectionRequestInfo cxRequestInfo) {
        super(mc, s, cxRequestInfo);
    }

    /**
     * The XA resource is the managed connection's own; a ResourceException from the adapter
     * reaches the caller.
     */
    protected XAResource getXAResource() throws ResourceException {
        return this.manConn.getXAResource();
    }
}
