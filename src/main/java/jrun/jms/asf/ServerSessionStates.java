package jrun.jms.asf;

/**
 * A server session is "Created", "Polled" when taken from its pool, "Ready" when started and
 * after a run that succeeded, "Aborted" after one that failed.
 */
public interface ServerSessionStates
{
}
