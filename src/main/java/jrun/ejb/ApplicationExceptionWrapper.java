package jrun.ejb;

import solberel.util.ExceptionWrapper;

/**
 * Carries an application exception, one that the client interface declares, from the bean back
 * through the container to the client, which throws the root cause again.
 */
public class ApplicationExceptionWrapper extends Exception implements ExceptionWrapper {

    private Throwable rootCause;

    public ApplicationExceptionWrapper(Throwable rootCause) {
        // The message is the cause's toString, so a null cause throws NullPointerException here.
        super(rootCause.toString());
        this.rootCause = rootCause;
    }

    /**
     * The exception the client throws again.
     */
    public Throwable getRootCause() {
        return rootCause;
    }
}
