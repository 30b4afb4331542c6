package jrun.jms.core;

/**
 * Constants of the JMS core.
 */
public interface JRunJMSCoreConstants
{
}
