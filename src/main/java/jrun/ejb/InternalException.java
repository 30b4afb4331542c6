package jrun.ejb;

import java.rmi.RemoteException;

/**
 * A failure of the server while it handled a remote call, reported to the remote client.
 */
public class InternalException extends RemoteException {

    public InternalException(Throwable cause) {
        super(cause.toString(), cause);
    }
}
