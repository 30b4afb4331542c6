package solberel.persistence;

/**
 * Checked exception for a failure of the persistence layer, with its cause.
 */
public class PersistenceException extends Exception {

    /**
     * Keeps the cause for getCause, so the underlying failure stays reachable.
     */
    public PersistenceException(String s, Throwable cause) {
        super(s, cause);
    }
}
