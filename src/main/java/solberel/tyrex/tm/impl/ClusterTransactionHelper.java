package solberel.tyrex.tm.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.Xid;

import jrun.transaction.TransactionContext;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.otid_t;

/**
 * Runs on one server the part of a transaction that another server of the
 * cluster began: the local transaction is created under the Xid of the
 * originator, and its completion is driven from there.
 */
public class ClusterTransactionHelper {

    private TransactionDomainImpl domain;

    /** The resource by which each recreated transaction is completed, by Xid. */
    private Map resources = Collections.synchronizedMap(new HashMap());

    public ClusterTransactionHelper(TransactionDomainImpl domain) {
        this.domain = domain;
    }

    /**
     * The local transaction is created under ctx's Xid with the domain's timeout. Its resource
     * becomes known only when the domain registers it with the proxy coordinator below.
     */
    public void createLocalTransaction(TransactionContext ctx) throws SystemException {
        final Xid xid = ctx.getXid();
        byte[] gtrid = xid.getGlobalTransactionId();
        // The originator's coordinator: it keeps the resource that the local
        // transaction registers, and answers nothing else.
        Coordinator coord = (Coordinator) Proxy.newProxyInstance(Coordinator.class.getClassLoader(),
            new Class[] { Coordinator.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("register_resource")) {
                        // The resource is keyed by the Xid, so commit, rollback and forget for the
                        // same Xid find it. A second registration for the Xid replaces the first.
                        resources.put(xid, args[0]);
                    }
                    else if (method.getName().equals("equals")) {
                        // equals and hashCode work by identity. Without this, the proxy would
                        // answer false and 0 as below and would not even equal itself.
                        return Boolean.valueOf(proxy == args[0]);
                    }
                    else if (method.getName().equals("hashCode")) {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }
                    // Every other call answers false, 0 or null, according to its return type.
                    if (method.getReturnType() == Boolean.TYPE) {
                        return Boolean.FALSE;
                    }
                    if (method.getReturnType() == Integer.TYPE) {
                        return Integer.valueOf(0);
                    }
                    return null;
                }
            });
        // the served domain reads the length of the global id from bqual_length
        domain.recreate(new PropagationContext(domain.getTransactionTimeout(),
            new TransIdentity(coord, null, new otid_t(xid.getFormatId(), gtrid.length, gtrid)),
            new TransIdentity[0], null));
    }

    public void commit(Xid xid) throws Exception {
        // The resource is removed before completion, so a repeated commit or rollback for the Xid
        // does nothing.
        Resource resource = (Resource) resources.remove(xid);
        if (resource != null) {
            Vote vote = resource.prepare();
            if (vote.value() == Vote._VoteRollback) {
                throw new RollbackException();
            }
            // after a read-only vote the served resource completes and forgets its transaction
            // only in commit, so commit is called for it too
            resource.commit();
        }
    }

    public void rollback(Xid xid) throws SystemException {
        Resource resource = (Resource) resources.remove(xid);
        if (resource != null) {
            try {
                resource.rollback();
            } catch (Exception e) {
                // Any failure of the resource reaches the caller as a SystemException carrying its
                // text.
                throw new SystemException(e.toString());
            }
        }
    }

    public void forget(Xid xid) {
        // Both the registered resource and the domain's transaction are dropped.
        resources.remove(xid);
        domain.forget(xid);
    }
}
