package jrun.jms.wrapper;

import jrun.jms.core.config.ConfigurationManagerService;

/**
 * The transports of the JMS provider are those its configuration declares.
 */
public class JMSTransport
{
    /**
     * False for an unknown name, and also when reading the configuration throws a
     * RuntimeException.
     */
    public static boolean validTransport(String name)
    {
        try {
            return ConfigurationManagerService.instance().getConfig().getServerMetaData().getTransport(name) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
