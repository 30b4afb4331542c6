package solberel.cluster;

/**
 * Told when a peer of a clusterable service joins or leaves the cluster.
 */
public interface PeerListener {

    /**
     * The peer is handed over as its remote service.
     */
    public void peerAddedEvent(ClusterableService peer);

    public void peerRemovedEvent(ClusterableService peer);
}
