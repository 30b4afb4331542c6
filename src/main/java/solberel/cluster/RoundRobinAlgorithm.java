package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 *  This is the basic round robin algorithm, it takes a list of
 *  the available stubs and proceeds through them in a round robin
 *  fashion. NOTE: You should be very cautious about using this
 *  algorithm with stateful session beans as it does not insure
 *  that the same stub (or service) will be chosen from invocation
 *  to invocation, so the states of the stateful beans will vary.
 */
public class RoundRobinAlgorithm extends ClusterAlgorithm {

	/** Contains the last place in the succession of beans that was
	    called */
	protected int cursor = -1;

	/**
	 *  Returns the next service in the sequence each time it is called
	 *
	 *@param  services                the list of stubs (or services) to   choose from
	 *@return                         the service picked by the algorithm
	 *@exception  RemoteException     for remote errors
	 */
	public ClusterableService selectService(ArrayList services) throws RemoteException {
		ClusterableService service = null;
		// One service is returned without moving the cursor.
		if (services.size() == 1) {
			service = (ClusterableService) services.get(0);
		}
		else if (services.size() > 0) {
			// Wraps to 0 at or past the last index, also when the list has shrunk. With three
			// services and cursor -1 the picks are 0, 1, 2, 0. An empty list returns null.
			if (cursor >= services.size() - 1) {
				cursor = 0;
			}
			else {
				cursor++;
			}
			service = (ClusterableService) services.get(cursor);
		}
		return service;
	}
}
