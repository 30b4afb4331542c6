package solberel.rmi;

/**
 * Marker shared by the remote invocation classes.
 */
public interface RemoteConstants {
}
