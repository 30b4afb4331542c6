package jrun.ejb;

import java.rmi.RemoteException;

import solberel.util.ExceptionWrapper;

/**
 * A failure of the server while it handled a remote call, reported to the remote client. A
 * RemoteException, such as the NoSuchObjectException of a removed bean, reaches the client as it
 * is; any other failure as this RemoteException.
 */
public class InternalException extends RemoteException implements ExceptionWrapper {

    public InternalException(Throwable cause) {
        // The cause is kept as detail, which getRootCause reads.
        super(cause.toString(), cause);
    }

    public Throwable getRootCause() {
        // A RemoteException cause is returned unchanged; for any other the root cause is this
        // wrapper, so the client still gets a RemoteException.
        return detail instanceof RemoteException ? detail : this;
    }
}
