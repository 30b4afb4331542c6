package jrun.ejb.beans;

/** Test bean: an application exception. */
public class HelloException extends Exception {
    /**
     * A checked application exception: the container passes it to the client unchanged.
     */
    public HelloException(String message) {
        super(message);
    }
}
