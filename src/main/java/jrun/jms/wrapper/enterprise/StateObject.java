package jrun.jms.wrapper.enterprise;

/**
 * Marks the wrappers that keep state for the objects they wrap.
 */
public interface StateObject
{
}
