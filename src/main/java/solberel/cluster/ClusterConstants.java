package solberel.cluster;

/**
 * Marker shared by the cluster classes.
 */
public interface ClusterConstants {
}
