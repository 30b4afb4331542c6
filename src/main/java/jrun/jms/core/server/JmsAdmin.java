/*
 * Adds and removes destinations through the message manager and keeps their JNDI bindings in step.
 * One shared instance, made at class load, serves every caller. Adding registers the destination
 * first and binds it only if that succeeded. Removing unbinds both the queue and the topic name,
 * since only the name is given. Failures are logged and reported as false rather than thrown.
 */
package jrun.jms.core.server;

import javax.naming.Context;

import jrun.jms.JMSAdminHelper;
import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.messagemgr.MessageMgr;
import jrun.naming.JndiSecurityHelper;

import solberel.logger.LoggerService;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * Adds and removes the provider's destinations. A destination added is stored, so that it is
 * there again after a restart, and bound in JNDI at jms_provider/queue/name or
 * jms_provider/topic/name.
 */
public class JmsAdmin
{
    private static JmsAdmin m_instance = new JmsAdmin();

    public static JmsAdmin instance()
    {
        return m_instance;
    }

    private JmsAdmin()
    {
    }

    public boolean addDestination(String name, Boolean isQueue)
    {
        // A null isQueue is not allowed: unboxing it throws here, before the try, so it is neither
        // logged nor turned into false.
        JmsDestination _destination = isQueue.booleanValue() ? (JmsDestination)new JmsQueue(name)
            : new JmsTopic(name);
        try {
            MessageMgr.instance().addDestination(_destination, true);
            bind(_destination);
            return true;
        } catch (Exception e) {
            LoggerService.createDefaultLogger().logError(
                RB.getString(this, "jms.admin.AddDestinationFailed", name, e.toString()));
            return false;
        }
    }

    public boolean removeDestination(String name)
    {
        try {
            // The result reports whether the manager had the destination; the JNDI names are
            // cleared either way.
            boolean _found = MessageMgr.instance().removeDestination(name);
            Context _ctx = JndiSecurityHelper.getInitialContext(null);
            unbind(_ctx, JMSAdminHelper.getProviderDestinationName(name, true));
            unbind(_ctx, JMSAdminHelper.getProviderDestinationName(name, false));
            return _found;
        } catch (Exception e) {
            LoggerService.createDefaultLogger().logError(
                RB.getString(this, "jms.admin.RemoveDestinationFailed", name, e.toString()));
            return false;
        }
    }

    /**
     * Binds a destination of the provider in JNDI.
     */
    public void bind(JmsDestination destination) throws Exception
    {
        ContextUtil.rebind(JndiSecurityHelper.getInitialContext(null),
                           JMSAdminHelper.getProviderDestinationName(destination.getName(),
                                                                     destination instanceof JmsQueue),
                           destination);
    }

    /**
     * Swallows any failure, so unbinding a name that was never bound does nothing. An example is
     * the queue name of a topic.
     */
    private void unbind(Context ctx, String name)
    {
        try {
            ctx.unbind(name);
        } catch (Exception e) {
            // not bound
        }
    }
}
