package solberel.cluster;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;

/**
 * Sorts the failures of a clustered invocation: those that mean the
 * service could not be reached, so another peer may be tried, and those
 * worth reporting.
 */
public class ClusterException {

    /**
     * True when the call never reached the service, so that the same
     * invocation can be sent to another peer.
     */
    public static boolean isReinvokable(Throwable t) {
        // Null gives false. An UnmarshalException counts only when its detail is an EOFException;
        // other unmarshalling failures are not resent.
        return (t instanceof ConnectException ||
                t instanceof ConnectIOException ||
                t instanceof NoSuchObjectException ||
                t instanceof UnknownHostException ||
                (t instanceof UnmarshalException &&
                 ((UnmarshalException)t).detail instanceof java.io.EOFException));
    }

    /**
     * True for failures of the server itself rather than exceptions the
     * called method declares.
     */
    public static boolean isReportable(Throwable t) {
        // Checked exceptions, RemoteException among them, give false, and so does null.
        return (t instanceof RuntimeException || t instanceof Error);
    }
}
