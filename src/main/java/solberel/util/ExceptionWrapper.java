package solberel.util;

/**
 * An exception that carries another one as its cause.
 */
public interface ExceptionWrapper
{
    /**
     * ExceptionUtil reads this directly rather than looking the method up by reflection.
     */
    public Throwable getRootCause();
}
