/*
 * Connects a message-driven bean container to a JMS queue or topic and turns each delivered
 * message into a container call of MessageListener.onMessage. The constructor reads the bean's
 * metadata: destination kind, connection-factory credentials, message selector, and whether a JMS
 * transaction is needed. It then marks the proxy CREATED. setUpProxy obtains a connection factory,
 * a connection and a destination only until the proxy is INITIALIZED, but builds a new server
 * session pool and connection consumer on each call; startProxy and stopProxy then start and tear
 * down delivery. Listeners from getMessageListener call back into invoke, which attaches an active
 * transaction's Xid and an internal security ID before handing the invocation to the container,
 * while linkMessageListener and freeMessageListener track which ServerSession each listener is
 * paired with.
 */
package jrun.ejb.invocation.jms;

import java.lang.reflect.Method;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.Topic;
import javax.naming.NamingException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import jrun.deployment.DeploymentException;
import jrun.ejb.EJBInvocation;
import jrun.ejb.MessageDrivenContainer;
import jrun.ejb.invocation.MessageDrivenInvocationProxy;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.JMSAdminHelper;
import jrun.jms.asf.ASFService;
import jrun.jms.asf.MDBServerSessionPoolImpl;
import jrun.jms.wrapper.JMSWrapper;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;
import jrun.jms.wrapper.enterprise.JRunWrapperFactory;
import jrun.jms.wrapper.enterprise.JRunXAConnectionWrapper;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityManagerService;
import jrun.transaction.TransactionTypes;

import tyrex.tm.TyrexTransaction;
import solberel.util.FastHashtable;
import solberel.util.RB;
import solberel.util.Trace;

public class MDBInvocationProxyJMSImpl extends MessageDrivenInvocationProxy implements ASFService {

    static final String JMS_METHOD = "onMessage";
    static final String JMS_INTERFACE = "javax.jms.MessageListener";
    static final String JMS_ARGUMENT = "javax.jms.Message";
    /**
     * Resolved once in the static block below; every invocation is built around this Method.
     */
    static Method m_jmsMethod;

    /**
     * Status goes UNDEFINED, then CREATED at the end of the constructor, then INITIALIZED once
     * setUpProxy has built the factory, connection and destination.
     */
    static final int INITIALIZED = 2;
    static final int CREATED = 1;
    static final int UNDEFINED = 0;
    /**
     * Maps each listener to its linked ServerSession; every access synchronizes on the table
     * itself.
     */
    private FastHashtable m_msgListenerCache;
    private JRunConnectionFactoryWrapper m_connFactory;
    private boolean m_isQueue = false;    
    private JRunXAConnectionWrapper m_connection;
    private int m_status = UNDEFINED;
    private Destination m_dest;
    private String m_userId = null;
    private String m_password = null;
    private MDBServerSessionPoolImpl m_SSPool;
    private ConnectionConsumer m_connConsumer;
    private String m_msgSelector;  
    /**
     * Set by isJMSTransactionRequired and passed both to connection creation and to the server
     * session pool.
     */
    private boolean m_jmsTransaction = false;
    /**
     * setUpProxy validates metadata only when this is true; it starts false.
     */
    private boolean m_validate = false;

    static {
        // Both types are loaded by name; a RuntimeException thrown here makes the class's static
        // initialization fail.
        try {
            Class _itfClass = Class.forName(JMS_INTERFACE);
            Class _argClass = Class.forName(JMS_ARGUMENT);
            m_jmsMethod = _itfClass.getMethod(JMS_METHOD, new Class[] {_argClass});
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(RB.getString(MDBInvocationProxyJMSImpl.class, 
                                                    "jms.interface.ClassNotFound", JMS_INTERFACE));
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(RB.getString(MDBInvocationProxyJMSImpl.class, 
                                                    "jms.interface.NoSuchMethod", JMS_METHOD));
        }
    }


    public MDBInvocationProxyJMSImpl(MessageDrivenContainer container)
        throws DeploymentException {

        if (Trace.mdbinvoke) {
            Trace.trace("$$$$$$$$$$$$$$$$$ Entering constructor for MDBInvocationProxyJMSImpl");
        }
        addContainer(container);   

        MessageDrivenMetaData _metaData =
            (MessageDrivenMetaData) m_mdbContainer.getEJBMetaData();
        // The listener table is created before the metadata check, so it exists even if
        // construction then fails.
        m_msgListenerCache = new FastHashtable(1);

        // Checked before any metadata field is read; the destination-kind lookup below would
        // otherwise dereference null.
        if (_metaData == null) {
            throw new DeploymentException(
                RB.getString(
                    MDBInvocationProxyJMSImpl.class, 
                    "MDBInvocationProxy.NoMDBMetaData"));
        }

        if (_metaData.getMessageDrivenDestinationMetaData().isQueue())
            m_isQueue = true;
        else
            m_isQueue = false;

        ResourceRefMetaData _rRef = _metaData.
                getConnectionFactoryResourceRefMetaData();
        // Without a resource ref both credentials stay null, so setUpConnection takes a
        // no-credential branch.
        if (_rRef != null) {
            m_userId = _metaData.getConnectionFactoryResourceRefMetaData().
                getUser();
            m_password = _metaData.getConnectionFactoryResourceRefMetaData().
                getPassword();
        } else {
            m_userId = null;
            m_password = null;
        }

        // The selector may be null; it is passed unchanged to the connection consumer.
        m_msgSelector = _metaData.getMessageSelector();
        m_status = CREATED;

        // Worked case: container-managed transactions with onMessage marked Required give true;
        // bean-managed with Required gives false.
        m_jmsTransaction = isJMSTransactionRequired(_metaData);

        if (Trace.mdbinvoke) {
            Trace.trace("$$$$$$$$$$$$$$$$$$$$$$ Leaving constructor for MDBInvocationProxyJMSImpl");
            Trace.trace("$$$$$$$$$$$$$$$$$$$$$$ m_userId = " + m_userId + ", m_password = " +
                        (m_password != null ? "****" : null) +
                        ", m_msgSelector = " + m_msgSelector + ", m_jmsTransaction = " + m_jmsTransaction);
            Trace.trace("$$$$$$$$$$$$$$$$$$$$$$   ConnectionFactory = " + _rRef);
        }
    }


    /**
     * Any exception while reading the metadata, including failure to load the Message class, is
     * swallowed and yields false.
     */
    private boolean isJMSTransactionRequired(MessageDrivenMetaData metaData) {
        boolean _transacted = false;
        
        try {
            byte _trAttribute = 0;
            boolean _containerTransaction = false;
            // check if the container is marked to use container transactions
            _containerTransaction = metaData.isContainerManagedTx();
            // get transaction attribute for the onMessage method

            _trAttribute = 
                metaData.getMethodTransactionType("onMessage",
                                                  new Class[]
                                                  {Class.forName(JMS_ARGUMENT)},
                                                  false);
            // If the container is marked to use container transactions
            // and the TransactionAttribute for the onMessage method of
            // the MDB is set to required, then we want to start a JMS 
            // transaction.
            if ((_trAttribute == TransactionTypes.TX_REQUIRED) &&
                 _containerTransaction) {
                
                _transacted = true;
            }
        } catch (Exception ex) {
        }
        
        return _transacted;
    }


    /**
     * Called by the MDB message listener when a message arrives.
     */

    public void invoke(Message message, MDBMessageListener msgListener) {

        EJBInvocation _InvCtx = null;
        Object _securityContextId = null;
        Transaction _transaction = null;

        if (Trace.mdbinvoke) {
            Trace.trace("$$$$$$$$$$$$$$$$$$$$$$ Entering invoke() method for MDB container: " + m_mdbContainer.getName());
        }

        try {
            // The calling thread's current transaction is captured before the invocation is built.
            _transaction =
                m_mdbContainer.getTransactionManager().getTransaction();
        } catch (SystemException se) {
            throw new RuntimeException(RB.getString(this, "jms.transaction.SystemException", se));
        }

        // The invocation carries the onMessage method and the message as its only argument.
        _InvCtx = new EJBInvocation(m_jmsMethod,new Object[] { message }, false);

        // Let's see if we have global transaction.If so,sub
        // sequent process must be in context
        try {
            // The Xid is attached only for an active transaction, and through a static setter on
            // EJBInvocation rather than on _InvCtx.
            if ((_transaction != null) &&
                (_transaction.getStatus() == javax.transaction.Status.
                 STATUS_ACTIVE)) {
                EJBInvocation.setXid(((TyrexTransaction) _transaction).getXid());
            }
        } catch (SystemException se) {
            if (Trace.mdbinvoke) {
                Trace.trace(
                        "$MDBINVOKE Got exception, upon transaction processing - " +
                        se);
            }
        }

        // Authenticates with null credentials; on failure the security ID is left unset and
        // delivery continues.
        try {
            // If we enforce authentication by system user
            // The following will work, but not otherwise
            _InvCtx.setSecurityID(
                ((JRunSecurityManagerService) m_mdbContainer.
                 getSecurityManager()).
                authenticateInternalSecurityContext(null, null));
            _securityContextId = _InvCtx.getSecurityID();
        } catch (Exception ex) {
            // this exception will be thrown if the authentication
            // by JRun system user is not used. Just ignore it.
        }

        try {
            if (Trace.mdbinvoke) {
                Trace.trace("$MDBINVOKE Before container invoke() method");
	    }
            // Dispatches by container name; any failure is rethrown as RuntimeException and so
            // leaves through the listener's onMessage.
            invokeContainer(m_mdbContainer.getName(), _InvCtx, false);
            if (Trace.mdbinvoke) {
                Trace.trace("$MDBINVOKE After container invoke() method");
            }
        } catch(Exception e) {

            if (Trace.mdbinvoke) {
                Trace.trace("$MDBINVOKE Got exception upon message-driven bean invokation: " + e);
                e.printStackTrace();
            }
            // Only the exception's text is kept, appended directly to the message; the original is
            // not attached as a cause.
            throw new RuntimeException("Got exception upon message-driven bean invokation" + e);

        } catch(Throwable th) {

            if (Trace.mdbinvoke) {
                Trace.trace("$MDBINVOKE Got Throwable upon message-driven bean invokation: " + th);
                th.printStackTrace();
            }
            throw new RuntimeException("Got Throwable upon message-driven bean invokation" + th);

        }
        if (Trace.mdbinvoke) {
            Trace.trace("$MDBINVOKE Leaving invoke() method");
        }
    }

    /**
     * Each call creates a new listener that holds this proxy; nothing is cached until
     * linkMessageListener pairs it with a session.
     */
    public MessageListener getMessageListener() throws JMSException {

        MessageListener _ml = null;
        _ml = new MDBMessageListener(this);
        return _ml;

    }

    /**
     * Drops the listener's pairing from the table; the removed session is not closed or handed
     * back here.
     */
    public void freeMessageListener(MessageListener msgListener) throws JMSException {

        ServerSession _ssession = null;
        synchronized(m_msgListenerCache) {
            _ssession =  (ServerSession) m_msgListenerCache.remove(msgListener);
        }

        if(_ssession != null) {
            _ssession = null;
        }
    }

    /**
     * An MDBMessageListener also keeps its own reference to the session; any listener type is
     * recorded in the table, and relinking replaces the earlier session.
     */
    public void linkMessageListener(MessageListener ml, ServerSession ss) throws JMSException {

        if(ml instanceof MDBMessageListener) {
             ((MDBMessageListener) ml).setSession(ss);
        }

        synchronized(m_msgListenerCache) {
            m_msgListenerCache.put(ml, ss);
        }

    }

    /**
     * Example: a queue bean whose resource ref has type QueueConnectionFactory is looked up as
     * java:comp/env plus the res-ref name; a type that does not match the destination kind leaves
     * m_connFactory null for the fallback below.
     */
    private void setUpConnectionFactory(MessageDrivenMetaData  metaData) throws JMSException  {
	if (Trace.mdbinvoke) {
            Trace.trace("$MDBINVOKE   in setUpConnectionFactory(..)");
	}

        ResourceRefMetaData _rRef =
            metaData.getConnectionFactoryResourceRefMetaData();

        if (_rRef != null) {
            // there is an mdb descriptor
            // use the info specified in the resourceRef element
            try {
                if (m_isQueue &&
                    _rRef.getResType().equals("javax.jms.QueueConnectionFactory")) {
                    m_connFactory = (JRunConnectionFactoryWrapper)
                        JRunWrapperFactory.getQueueConnectionFactoryWrapper
                        ("java:comp/env/" + _rRef.getResRefName());

                } else if (!m_isQueue &&
                           _rRef.getResType().equals("javax.jms.TopicConnectionFactory")) {
                    m_connFactory = (JRunConnectionFactoryWrapper)
                        JRunWrapperFactory.getTopicConnectionFactoryWrapper
                        ("java:comp/env/" + _rRef.getResRefName());
                }
        	if (Trace.mdbinvoke) {
		    Trace.trace("$MDBINVOKE Got connection factory: " + m_connFactory);
		}
            } catch (JMSException jmse) { // try one more time
		if (Trace.mdbinvoke) {
		    Trace.trace("$MDBINVOKE fail to get connection factory, due to: " + jmse);
		    jmse.printStackTrace();
		}
            }
        }

        // Fallback: with a resource ref the server's JMS wrapper builds a factory from it,
        // otherwise the default queue or topic factory is used.
        if (m_connFactory == null) {

            JMSWrapper _wrapper =
                JRunWrapperFactory.getJMSWrapper(m_mdbContainer.getServerName());

            if (_rRef != null)  {
                m_connFactory = (JRunConnectionFactoryWrapper)
                    _wrapper.setupJMSConnectionFactoryResource(_rRef);
            } else {
		if (Trace.mdbinvoke) {
		    Trace.trace("$MDBINVOKE Trying to get default connection factory; isQueue = " + m_isQueue);
		}
                if (m_isQueue) {
                    m_connFactory = (JRunConnectionFactoryWrapper)
                        _wrapper.getDefaultQueueConnectionFactory();
                } else {
                    m_connFactory = (JRunConnectionFactoryWrapper)
                        _wrapper.getDefaultTopicConnectionFactory();
                }
            }
        }
    }

    /**
     * Credential choice: container auth uses the no-credential call even when a user is
     * configured; otherwise both user and password must be non-null to be used.
     */
    private void setUpConnection(MessageDrivenMetaData metaData) throws JMSException {

        ResourceRefMetaData _rRef =
            metaData.getConnectionFactoryResourceRefMetaData();

        if(m_isQueue) {
            if (_rRef != null && _rRef.isContainerAuth())
                m_connection = (JRunXAConnectionWrapper) m_connFactory.
                    createQueueConnection(m_jmsTransaction);
            else if (m_userId != null && m_password != null)
                m_connection = (JRunXAConnectionWrapper) m_connFactory.
                    createQueueConnection(m_jmsTransaction, m_userId, m_password);
            else
                m_connection = (JRunXAConnectionWrapper) m_connFactory.
                    createQueueConnection(m_jmsTransaction);

            if(m_connection != null) {
                // A temperary solution to prevent client from closing
                // the mdb connection.
                String _id = "MDB_NO_CLOSE" + m_mdbContainer.hashCode();
                // For example, a container hash code of 42 gives the client ID "MDB_NO_CLOSE42".
                m_connection.setClientID(_id);

            }
        } else {
            if (_rRef != null && _rRef.isContainerAuth())
                m_connection = (JRunXAConnectionWrapper) m_connFactory.
                    createTopicConnection(m_jmsTransaction);
            else if (m_userId != null && m_password != null)
                m_connection = (JRunXAConnectionWrapper) m_connFactory.
                    createTopicConnection(m_jmsTransaction, m_userId, m_password);
            else
                m_connection = (JRunXAConnectionWrapper) m_connFactory.
                    createTopicConnection(m_jmsTransaction);

            // Durable handling needs both the durable flag and a non-null client ID, the same
            // condition that selects the durable consumer in setUpProxy.
            if (metaData.getMessageDrivenDestinationMetaData().isDurable() &&
                metaData.getClientID() != null) {
                    m_connection.setClientID(metaData.getClientID());
            } else {
                    // Same solution as it is for Queue
                    String _id = "MDB_NO_CLOSE" + m_mdbContainer.hashCode();
                    m_connection.setClientID(_id);
            }
        }
    }

    /**
     * Looks the destination up in two stages: first java:comp/env plus the destination name, then
     * on any failure the server's JMS context under a name JMSAdminHelper derives from the
     * destination JNDI name.
     */
    public void setUpDestination(MessageDrivenMetaData metaData) throws JMSException {

        String _destName = metaData.getDestinationName();
        String _jndiName = metaData.getMessageDrivenDestinationMetaData().
            getDestinationJndiName();
        String _finalName = null;
        // Failure text accumulates across both stages; if the JNDI name is missing _finalName
        // stays null and the message reads jms/null.
        String _error="";

        if(_destName == null) {
            throw new JMSException("No Destination Name found in MDB descriptor");
        }

        JMSWrapper _wrapper =
            JRunWrapperFactory.getJMSWrapper(m_mdbContainer.getServerName());

        try {
            Object _dest = JndiSecurityHelper.getInitialContext(null)
                .lookup("java:comp/env/" + _destName);
            // A null lookup result is turned into a NamingException so it takes the fallback path
            // with the naming text recorded.
            if (_dest == null) {
                throw new NamingException("Got null object upon jms dest lookup");
            }
            if(m_isQueue) {
                m_dest = (Queue) _dest;
            } else {
                m_dest = (Topic) _dest;
            }
        } catch (Throwable th) {
	    // Only a naming failure adds first-stage text; any other throwable, such as a failed Queue
	    // or Topic cast, goes to the fallback without a note.
	    if (th instanceof NamingException) {
		_error += "fail to lookup JMSDestination: java:comp/env/" +
		    _destName + ". Trying to locate in JMS  subcontext by jndi name.";
	    }
                try {
                    if (_jndiName == null) {
			throw new NamingException("No jndi name specified");
		    }
                    _finalName = JMSAdminHelper.getDestJndiName(_jndiName,m_isQueue, null);
                    if(m_isQueue) {
                        m_dest = (Queue) _wrapper.getJMSContext().lookup(_finalName);
                    } else {
                        m_dest = (Topic) _wrapper.getJMSContext().lookup(_finalName);
                    }
                } catch (javax.naming.NamingException ne) {
                    _error += ", fail to lookup JMSDestination: jms/" + _finalName;
                    if (Trace.mdbinvoke) {
                        Trace.trace("$MDBINVOKE  destination setup: " + _error);
                    }
                    JMSException _jmse = new JMSException(_error);
                    _jmse.setLinkedException(ne);
                    throw _jmse;
		} catch (Throwable th1) {
                    _error += "fail to lookup JMSDestination: jms/" + _finalName +
			"(got throwable: " + th1 + ").";
                    if (Trace.mdbinvoke) {
                        Trace.trace("$MDBINVOKE  destination setup: " + _error);
                    }
                    JMSException _jmse = new JMSException(_error);
                    throw _jmse;
		}
        }
        // Guards against a second-stage lookup that returned null rather than throwing.
        if (m_dest == null) {
            throw new JMSException("Null destination: " + _error);
        }
    }

    /**
     * The status check makes factory, connection and destination setup one-time, while the pool
     * and consumer below are rebuilt and replace earlier ones on every call.
     */
    public void setUpProxy(MessageDrivenMetaData metaData) throws JMSException,
                                                                  DeploymentException{

        if(m_status != INITIALIZED) {
            // only validate when requested
            if (metaData != null && m_validate) {
                metaData.validate(true);
            }
            setUpConnectionFactory(metaData);
            setUpConnection(metaData);
            setUpDestination(metaData);
            m_status = INITIALIZED;
        }

        int _maxPoolSize = metaData.getMaxPoolSize();
        int _minPoolSize = metaData.getMinPoolSize();
        // The pool is given this proxy as its ASFService along with the bean's acknowledge mode
        // and pool bounds.
        m_SSPool = new MDBServerSessionPoolImpl(m_connection,
                                                this,
                                                m_jmsTransaction,
                                                metaData.getAcknowledgeMode(),
                                                _maxPoolSize,
                                                _minPoolSize);

        // The final argument 1 is the JMS maxMessages value: at most one message is assigned to a
        // server session at a time.
        if(m_isQueue) {
            m_connConsumer =  m_connection.
                createConnectionConsumer((Queue) m_dest,
                                         m_msgSelector,
                                         m_SSPool,
                                         1);


        } else if (metaData.getMessageDrivenDestinationMetaData().isDurable() &&
                   metaData.getClientID() != null) {
            // The subscription is named after the bean, under the client ID set in setUpConnection.
            m_connConsumer =  m_connection.
                createDurableConnectionConsumer((Topic) m_dest,
                                                metaData.getEJBName(),
                                                m_msgSelector,
                                                m_SSPool,
                                                1);
        } else {
            // A non-durable topic consumer, used when the durable flag or the client ID is
            // missing.
            m_connConsumer =  m_connection.
                createConnectionConsumer((Topic) m_dest,
                                         m_msgSelector,
                                         m_SSPool,
                                         1);


        }

    }                                           

    /**
     * Starts message delivery; setUpProxy must have run first to create the connection.
     */
    public void startProxy() throws JMSException {
        m_connection.start();
    }
    
    /**
     * Delivery is stopped on the connection before the pool is stopped and the consumer and
     * connection are closed.
     */
    public void stopProxy() throws JMSException {
        m_connection.stop();
	m_SSPool.stopPool();
        m_connConsumer.close();
        m_connection.close();
    }
    
}
