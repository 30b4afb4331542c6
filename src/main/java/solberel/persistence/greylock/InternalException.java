package solberel.persistence.greylock;

/**
 * Thrown when Greylock encounters an internal error.
 */
public class InternalException extends DBException {

/**
 * Create an instance with the cause of the exception.
 */
public InternalException(Throwable cause) {
    // Wraps the cause; quoteIfString uses it for value types it cannot render.
    super(cause);
}

}
