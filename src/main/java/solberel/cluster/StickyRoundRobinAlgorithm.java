package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.kernel.JRun;
import solberel.util.Trace;

/**
 * Keeps returning the same server while the list still contains it. Once it is gone, the next one
 * is taken round robin from the cursor.
 */
public class StickyRoundRobinAlgorithm extends RoundRobinAlgorithm {

	/** contains a randomly chosen stateful server to begin with,
	 * will continue to be returned until it is either dead
	 * or moved via failover
	 */
	public ClusterableService stickyServer ;
        
	public StickyRoundRobinAlgorithm() {         
    }

    /**
     * A cursor of 0 skips the first-time preference lookup, so losing cs moves straight to round
     * robin from index 0.
     */
    public StickyRoundRobinAlgorithm(ClusterableService cs) {
        this.stickyServer = cs ;
        this.cursor = 0 ;
	}

	/**
	 *  Returns the next sticky service in the sequence each time it is called
	 *
	 *@param  services                the list of stubs (or services) to   choose from
	 *@return                         the service picked by the algorithm
	 *@exception  RemoteException     for remote errors
	 */
	public ClusterableService selectService(ArrayList services) throws RemoteException {
        // always choose the sticky server while it is in the list; the first
        // time through (cursor < 0) prefer this server, afterwards move on
        // round robin from the cursor once the sticky server is lost

        if (Trace.clustertrn)
            Trace.trace("CLUSTER_TRN: StickyRoundRobinClusterAlgorithm.selectService() stickyServer = :"+this.stickyServer+", cursor = "+ this.cursor);

        //if sticky server is null or we have failed over
        if (this.stickyServer == null || !services.contains(this.stickyServer))
        {
            // Only true before any server was chosen. The preferred server is asked for only when
            // JRun reports a server name; otherwise one is picked at random. The cursor then takes
            // the chosen server's index, and stays -1 if none was chosen.
            if (this.cursor < 0) // try to be nice, by finding server == server name
            {
                //first time in, make sure we are actually
                //acting like a server.
                if (JRun.getServerName() != null)
                    this.stickyServer = this.getPrefered();

                if (this.stickyServer == null)
                { 
                    //no preferred server, pick one at random
                    this.stickyServer = (ClusterableService) chooseRandom(services);
                }
                else
                {
                    if (Trace.clustertrn)
                    {
                            try {
                                Trace.trace("CLUSTER_TRN: StickyRoundRobinClusterAlgorithm.selectService() My server: "+
                                                JRun.getServerName() );

                                Trace.trace("CLUSTER_TRN: StickyRoundRobinClusterAlgorithm.selectService() gotPrefered stickyServer = :"+
                                                this.stickyServer.getRemoteServerName());
                            } catch (RemoteException re){
								//we won't be able to get the remote server name if
								//the stub isn't created yet ... just ignore it
                        	}
                    } 
                }

                // Before this cursor == -1, but now we are changing it
                if (this.stickyServer != null)
                    this.cursor = services.indexOf(this.stickyServer);										
            }
            else // we have been failed over, what primary is taking our place?
            {
                // find myself
                if (this.cursor < 0) // ?? this should never happen
                    this.cursor = services.indexOf(this.stickyServer);

                // Cleared first so that an empty list yields null.
                this.stickyServer = null;
                if (services.size() > 0) {
                    // Same wrap as RoundRobinAlgorithm: with three services, cursor 2 becomes 0
                    // and cursor 0 becomes 1.
                    if (this.cursor >= services.size() - 1) {
                        this.cursor = 0;
                    }
                    else {
                        this.cursor++;
                    }
                    this.stickyServer = (ClusterableService) services.get(this.cursor);
                }
            } 
	    }
	    return this.stickyServer;
    }
}
