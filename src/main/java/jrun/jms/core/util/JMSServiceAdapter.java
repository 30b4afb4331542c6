package jrun.jms.core.util;

import solberel.kernel.ServiceAdapter;

/**
 * Base class of the services of the JMS core (persistence manager, scheduler). They run as
 * children of the JMS core service and share the kernel's service life cycle.
 */
public abstract class JMSServiceAdapter extends ServiceAdapter
{
}
