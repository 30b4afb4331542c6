package jrun.jms.core.scheduler;

/**
 * Thrown for an event type the scheduler does not make.
 */
public class IllegalEventDefinedException extends Exception
{
    /**
     * Checked, so a caller asking for an event must handle the refusal.
     */
    public IllegalEventDefinedException(String message)
    {
        super(message);
    }
}
