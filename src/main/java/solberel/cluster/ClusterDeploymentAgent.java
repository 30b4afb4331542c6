package solberel.cluster;

import java.net.URL;
import java.util.Iterator;

import jrun.deployment.DeployerServiceRemote;

/**
 * Brings a newly added cluster member up to date with the deployed files.
 */
public class ClusterDeploymentAgent implements Runnable {

  private ClusterDeployerService clusterDeployerService;
  private DeployerServiceRemote deployerServiceRemote;

  public ClusterDeploymentAgent(DeployerServiceRemote deployerServiceRemote, ClusterDeployerService clusterDeployerService) {
    this.deployerServiceRemote = deployerServiceRemote;
    this.clusterDeployerService = clusterDeployerService;
  }

  public void run() {

    try {
      // A missing peer, or one still running its startup deploy, is retried after the same delay.
      if (deployerServiceRemote == null || !deployerServiceRemote.isStartupDeployComplete()) {

        // we are not ready for business yet, let's wait a few seconds before we try
        // again to bring ourselves up to date...
        clusterDeployerService.scheduleRunnable(this, 10000L);
      }
      else {

        // The deployed list stays locked during the remote calls, so deploy() and undeploy() on
        // the service wait for the replay to finish.
        synchronized (clusterDeployerService.getDeployed()) {

          // bring the new cluster member up to date...
          Iterator iterator = clusterDeployerService.getDeployed().iterator();
          while (iterator.hasNext()) {
            URL url = (URL)iterator.next();
            try {
              // URLs the peer already has are skipped. One failed URL does not stop the rest.
              if (!deployerServiceRemote.isDeployed(url)) {
                deployerServiceRemote.deploy(url);
              }
            }
            catch (Exception exception) {
              clusterDeployerService.getLogger().logError(exception);
            }
          }
        }
      }
    }
    catch (Exception exception) {
      clusterDeployerService.getLogger().logError(exception);
    }
  }
}
