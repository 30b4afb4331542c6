/*
 * Checked exception with an optional message and no state of its own.
 */
package solberel.persistence;

public class LoadingException extends Exception {

    public LoadingException() {
        super();
    }

    public LoadingException(String s) {
        super(s);
    }
}
