package jrun.jms.wrapper;

import java.util.Iterator;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.jms.JMSAdminHelper;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.messagemgr.MessageMgr;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;

import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * The server's JMS service over the server's own JMS provider. Started, it binds the default
 * connection factories of the default transport, and the provider's destinations, in the JMS
 * context (jrun:jms).
 */
public class JRunMQServiceWrapper extends JMSServiceWrapper implements JRunMQServiceWrapperMBean
{
    /**
     * The connection factories are bound before the destinations. A failure in bindDefaults leaves
     * the destinations unbound.
     */
    public void start() throws Exception
    {
        bindDefaults();
        bindDestinations();
    }

    /**
     * Binds each destination of the provider at queue/NAME or topic/NAME.
     */
    public void bindDestinations() throws JMSException
    {
        // The context is fetched once and used for every destination.
        Context _ctx = getJMSContext();
        Iterator _destinations = MessageMgr.instance().getDestinations().iterator();
        while (_destinations.hasNext()) {
            JmsDestination _destination = (JmsDestination)_destinations.next();
            // Only a JmsQueue is bound as a queue. Any other destination is bound under the topic
            // name.
            bind(_ctx, JMSAdminHelper.getDestJndiName(_destination.getName(), _destination instanceof JmsQueue,
                                                      null), _destination);
        }
    }

    /**
     * Binds the default queue and topic connection factories, wrapped for the server's
     * components.
     */
    public void bindDefaults() throws JMSException
    {
        Context _ctx = getJMSContext();
        bindDefault(_ctx, getDefaultQCFName(), "javax.jms.QueueConnectionFactory");
        bindDefault(_ctx, getDefaultTCFName(), "javax.jms.TopicConnectionFactory");
    }

    private void bindDefault(Context ctx, String name, String type) throws JMSException
    {
        // A null name means no default factory is configured, and nothing is bound.
        if (name == null)
            return;
        // The factory is created for the configured default transport.
        ConnectionFactory _factory = getJMSAdapter().getConnectionFactory(type, getDefaultTransport());
        // Server components receive the wrapper, not the provider's factory. The wrapper keeps its
        // bound name and this service.
        bind(ctx, name, new JRunConnectionFactoryWrapper(name, _factory, this));
    }

    private void bind(Context ctx, String name, Object object) throws JMSException
    {
        try {
            ContextUtil.rebind(ctx, name, object);
        } catch (NamingException e) {
            // Only the naming error's message is carried over into the JMSException.
            throw new JMSException(RB.getString(this, "JMSWrapper.FailedToBind", e.getLocalizedMessage()));
        }
    }
}
