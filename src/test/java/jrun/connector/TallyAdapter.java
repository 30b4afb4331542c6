package jrun.connector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * A resource adapter for the tests (JCA 1.0, local transactions): a connection adds words to a
 * tally, which keeps them only when the transaction commits.
 */
public class TallyAdapter {

    /** The words of the committed transactions. */
    public static final List tally = new ArrayList();

    /**
     * Hands out connection factories only through a container's connection manager, so every
     * connection it serves can take part in the container's transactions.
     */
    public static class ManagedFactory implements ManagedConnectionFactory {
        public Object createConnectionFactory(ConnectionManager manager) {
            return new Factory(this, manager);
        }

        /**
         * Use without a connection manager is refused.
         */
        public Object createConnectionFactory() throws ResourceException {
            throw new NotSupportedException("managed use only");
        }

        public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) {
            return new Managed();
        }

        /**
         * Any pooled connection fits, since none holds state beyond its pending words. The first
         * one offered is returned, and an empty set gives null, so the manager has to create a new
         * one.
         */
        public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info) {
            Iterator iterator = connections.iterator();
            return iterator.hasNext() ? (ManagedConnection) iterator.next() : null;
        }

        public void setLogWriter(PrintWriter out) {
        }

        public PrintWriter getLogWriter() {
            return null;
        }
    }

    /**
     * Serializable and Referenceable so that it can be bound in JNDI. The manager is transient, so
     * a copy restored by serialization has no manager and cannot hand out connections.
     */
    public static class Factory implements Serializable, javax.resource.Referenceable {
        private ManagedConnectionFactory factory;
        private transient ConnectionManager manager;
        private Reference reference;

        Factory(ManagedConnectionFactory factory, ConnectionManager manager) {
            this.factory = factory;
            this.manager = manager;
        }

        /**
         * Each connection goes through the container's manager, with no request info, so the
         * container can tie its managed connection to the current transaction.
         */
        public Connection getConnection() throws ResourceException {
            return (Connection) manager.allocateConnection(factory, null);
        }

        public void setReference(Reference reference) {
            this.reference = reference;
        }

        public Reference getReference() {
            return reference;
        }
    }

    /**
     * A handle whose words go straight into its managed connection's pending list.
     */
    public static class Connection {
        private Managed managed;

        Connection(Managed managed) {
            this.managed = managed;
        }

        public void add(String word) {
            managed.pending.add(word);
        }

        /**
         * Closing only tells the listeners. The words stay pending until the transaction commits
         * or rolls back.
         */
        public void close() {
            managed.send(new ConnectionEvent(managed, ConnectionEvent.CONNECTION_CLOSED));
        }
    }

    /**
     * Is its own local transaction. The pending list holds the words of the open transaction.
     */
    public static class Managed implements ManagedConnection, LocalTransaction {
        List pending = new ArrayList();
        private List listeners = new ArrayList();

        /**
         * Iterates over a copy, so a listener that removes itself during the event does not
         * disturb the loop. Every event is delivered as connectionClosed, whatever its type.
         */
        void send(ConnectionEvent event) {
            Object[] targets = listeners.toArray();
            for (int i = 0; i < targets.length; i++)
                ((ConnectionEventListener) targets[i]).connectionClosed(event);
        }

        public Object getConnection(Subject subject, ConnectionRequestInfo info) {
            return new Connection(this);
        }

        public void addConnectionEventListener(ConnectionEventListener listener) {
            listeners.add(listener);
        }

        public void removeConnectionEventListener(ConnectionEventListener listener) {
            listeners.remove(listener);
        }

        public LocalTransaction getLocalTransaction() {
            return this;
        }

        /**
         * Drops words left over from earlier use, so each transaction starts empty.
         */
        public void begin() {
            pending.clear();
        }

        public void commit() {
            // The tally is static and shared by every connection, so committed words from all
            // tests build up in it.
            tally.addAll(pending);
            pending.clear();
        }

        public void rollback() {
            pending.clear();
        }

        public XAResource getXAResource() throws ResourceException {
            throw new NotSupportedException("local transactions only");
        }

        public void associateConnection(Object connection) {
        }

        public void cleanup() {
        }

        public void destroy() {
        }

        public ManagedConnectionMetaData getMetaData() {
            return null;
        }

        public void setLogWriter(PrintWriter out) {
        }

        public PrintWriter getLogWriter() {
            return null;
        }
    }
}
