/*
 * Checked exception for service failures that can carry a root cause alongside or instead of a
 * message, and appends that cause when printed.
 */
package solberel.kernel;

import solberel.util.ExceptionWrapper;

/**
 * This is the general service exception type. Where necessary its root cause is
 * included.
 *
 */
public class ServiceException extends Exception implements ExceptionWrapper {

    private Throwable rootCause;

    public ServiceException(String msg) {
        super(msg) ;
    }

    /**
     * With only a cause, the message stays null.
     */
    public ServiceException(Throwable root) {
        this.rootCause = root;
    }

    public ServiceException(String msg, Throwable root) {
        super(msg) ;
        this.rootCause = root;
    }

    public Throwable getRootCause() {
        return this.rootCause;
    }

    public String toString() {

        return rootCause == null ?
               super.toString() :
               super.toString() + ": Root Cause: " + rootCause.toString() ;
    }
}
