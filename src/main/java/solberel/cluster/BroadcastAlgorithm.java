package solberel.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.rmi.Invocation;
import solberel.util.RB;

/**
 * Sticky round robin that also repeats selected methods on the other known services, optionally
 * limited to named servers.
 */
public class BroadcastAlgorithm extends StickyRoundRobinAlgorithm {

    /**
     * A Map where method signatures are keys, and values are collections of
     * server names, which are targets of the broadcast.
     */
    private Map broadcastMethods = new HashMap();

    public void addBroadcastMethod(String methodSignature) {
        addBroadcastMethod(methodSignature, null);
    }

    /**
     * The first registration for a signature wins; later calls never replace its server list.
     */
    public void addBroadcastMethod(String methodSignature, Collection servers) {
        if (!broadcastMethods.containsKey(methodSignature)) {
            broadcastMethods.put(methodSignature, servers);
        }
    }

    protected Invocation invokeService(Invocation inv, ClusterableService svc) throws Throwable {
        inv = super.invokeService(inv,svc);
        // Lookup is by method name, so entries must be keyed by the same string getMethodName
        // returns.
        if (broadcastMethods.containsKey(inv.getMethodName()) && inv.getKnownServices().size() > 1) {
            Collection broadcastTo = (Collection) broadcastMethods.get(inv.getMethodName());
            ArrayList services = inv.getKnownServices();
            synchronized(services) {
                // Begins at one to count the lead service, which already ran the call.
                int broadcastToNum = 1;

                //remove the "lead" svc
                ClusterableService leadSvc = (ClusterableService)services.remove(services.indexOf(svc));

                for (int i = 0; i < services.size(); i++) {
                    svc = (ClusterableService)services.get(i);
                    try {
                        Logger logger;
                        String remoteServer;

                        boolean invoke = true;
                        // A null or empty list means broadcast to every other known service.
                        if (broadcastTo != null && broadcastTo.size() != 0) {
                            // Check whether this target matches an entry in the
                            // broadcastTo collection
                            remoteServer = svc.getRemoteServerName();
                            if (broadcastTo.contains(remoteServer)) {
                                broadcastToNum++;
                            } else {
                                logger = JRun.getLogger();
                                if (logger.isDebugEnabled()) {
                                    logger.logDebug(RB.getString(this, "BroadcastAlgorithm.Skipping", remoteServer));
                                }
                                invoke = false;
                            }
                        }

                        if (invoke) {
                            svc.invoke(inv);
                        }
                    } catch (Exception e) {
                        // Removing a failed target shortens the list under this loop, so the
                        // service after it is skipped.
                        inv.removeService(svc);

                        Logger logger = JRun.getLogger();
                        if (logger.isErrorEnabled()) {
                            logger.logError(RB.getString(this, "BroadcastAlgorithm.broadcastFailure"), e);
                        }
                    }
                }

                //re-insert the "lead" svc
                services.add(leadSvc);
                
                // Example: three named servers but only the lead and one matching target give a
                // count of 2, which warns.
                if (broadcastTo != null && broadcastTo.size() != 0 && broadcastTo.size() != broadcastToNum) {
                    Logger logger = JRun.getLogger();
                    if (logger.isWarningEnabled()) {
                        logger.logWarning(RB.getString(this, "BroadcastAlgorithm.MissingServers", broadcastTo));
                    }
                }
            }
        }
        return inv;
    }

}
