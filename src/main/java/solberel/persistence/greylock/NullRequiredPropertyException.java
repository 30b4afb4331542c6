package solberel.persistence.greylock;

/**
 * A required or array property was given no value.
 */
public class NullRequiredPropertyException extends InvalidPropertyException {

    /**
     * No message; the exception type alone tells what was wrong.
     */
    public NullRequiredPropertyException() {
        super();
    }
}
