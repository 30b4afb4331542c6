package jrun.jms.wrapper.enterprise;

/**
 * Marks the factory of the JMS wrappers.
 */
public interface WrapperFactory
{
}
