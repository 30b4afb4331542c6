/*
 * The calls must come in order: init loads the configuration file, then registers and initialises
 * the persistence and scheduler singletons as child services. start starts persistence, hands its
 * adapter to the message manager, and publishes per-transport factories, the optional RMI server
 * and the destinations in JNDI. stop withdraws the RMI server, resets the message manager and
 * closes the store. The only state kept between start and stop is the single RMI server and the
 * JNDI name it was bound under.
 */
package jrun.jms.core;

import java.io.File;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;

import jrun.jms.adapter.JRunJMSAdapter;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueueConnectionFactory;
import jrun.jms.core.client.JmsTopicConnectionFactory;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.TransportMetaData;
import jrun.jms.core.messagemgr.MessageMgr;
import jrun.jms.core.persistence.PersistenceManagerService;
import jrun.jms.core.scheduler.JMSSchedulerService;
import jrun.jms.core.server.JmsAdmin;
import jrun.jms.core.server.rmi.RmiJmsServer;
import jrun.naming.JndiSecurityHelper;

import solberel.kernel.JRun;
import solberel.kernel.ServicePartition;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * The core of the JMS provider, run by the JMS adapter. It reads the provider's configuration
 * and runs the persistence manager and the scheduler; started, it loads the stored destinations
 * and messages, binds a queue and a topic connection factory for each transport at
 * jms_provider/TRANSPORT/QueueConnectionFactory and .../TopicConnectionFactory, binds the
 * destinations, and exports the RMI server for the transports that name one.
 */
public class JMSCoreService extends ServicePartition
{
    public static final String OBJECT_NAME = "JMSCoreService";

    private RmiJmsServer m_rmiServer = null;
    private String m_rmiServerName = null;

    public void init() throws Exception
    {
        // Configuration is loaded first, and start() later reads the transport list from this same
        // singleton.
        ConfigurationManagerService.instance().load(getConfigFile());
        PersistenceManagerService _persistence = PersistenceManagerService.instance();
        addService(_persistence);
        _persistence.init();
        JMSSchedulerService _scheduler = JMSSchedulerService.instance();
        addService(_scheduler);
        _scheduler.init();
    }

    /**
     * The adapter's configuration file, in its home folder or else in the server's SERVER-INF.
     */
    private File getConfigFile()
    {
        // The parent service must be a JRunJMSAdapter, or the cast throws ClassCastException. With
        // homeDir null and server root /srv, the result is /srv/SERVER-INF/ followed by the config
        // file name.
        JRunJMSAdapter _adapter = (JRunJMSAdapter)getParentService();
        String _home = _adapter.getHomeDir();
        if (_home == null)
            _home = new File(JRun.getServerRootDirectory(), "SERVER-INF").getPath();
        return new File(_home, _adapter.getConfigFileName());
    }

    public void start() throws Exception
    {
        PersistenceManagerService _persistence = PersistenceManagerService.instance();
        _persistence.start();
        // Persistence is started before the message manager, which is handed its persistent
        // adapter.
        MessageMgr.instance().start(_persistence.getPersistentAdapter());

        Context _ctx = JndiSecurityHelper.getInitialContext(null);
        List _transports = ConfigurationManagerService.instance().getConfig().getServerMetaData().getTransports();
        Iterator _iterator = _transports.iterator();
        while (_iterator.hasNext()) {
            TransportMetaData _transport = (TransportMetaData)_iterator.next();
            // For a transport named tcp, the factories are bound at
            // jms_provider/tcp/QueueConnectionFactory and jms_provider/tcp/TopicConnectionFactory.
            String _prefix = "jms_provider/" + _transport.getName() + "/";
            ContextUtil.rebind(_ctx, _prefix + "QueueConnectionFactory",
                               new JmsQueueConnectionFactory(_transport.getServerClass(), _transport.getEnvironment()));
            ContextUtil.rebind(_ctx, _prefix + "TopicConnectionFactory",
                               new JmsTopicConnectionFactory(_transport.getServerClass(), _transport.getEnvironment()));
            String _rmiServerName = _transport.getProperty("rmi-server");
            // Only the first transport that names an rmi-server creates and binds the server, and
            // later rmi-server properties are ignored while m_rmiServer is set. A missing
            // rmi-server-port passes 0, and a non-numeric one throws NumberFormatException, which
            // aborts start.
            if (_rmiServerName != null && m_rmiServer == null) {
                String _port = _transport.getProperty("rmi-server-port");
                m_rmiServer = new RmiJmsServer((_port == null) ? 0 : Integer.parseInt(_port));
                m_rmiServerName = _rmiServerName;
                ContextUtil.rebind(_ctx, _rmiServerName, m_rmiServer);
            }
        }

        // Every destination the message manager holds is bound through JmsAdmin once the
        // transports are done.
        Iterator _destinations = MessageMgr.instance().getDestinations().iterator();
        while (_destinations.hasNext())
            JmsAdmin.instance().bind((JmsDestination)_destinations.next());

        // The logged count is the number of configured transports, not the number of bindings
        // made.
        getLogger().logInfo(RB.getString(this, "jms.core.Started", String.valueOf(_transports.size())));
    }

    public void stop() throws Exception
    {
        // A failing unbind is swallowed so that unexport, reset and the store close still run.
        if (m_rmiServer != null) {
            try {
                JndiSecurityHelper.getInitialContext(null).unbind(m_rmiServerName);
            } catch (Exception e) {
                // already gone
            }
            // Unexport with force set to true drops the object even with calls in progress.
            // Clearing the field lets a later start() create a new server.
            UnicastRemoteObject.unexportObject(m_rmiServer, true);
            m_rmiServer = null;
        }
        MessageMgr.instance().reset();
        // The null check skips closing when persistence has no adapter.
        if (PersistenceManagerService.instance().getPersistentAdapter() != null)
            PersistenceManagerService.instance().getPersistentAdapter().closePersistentStore();
    }
}
