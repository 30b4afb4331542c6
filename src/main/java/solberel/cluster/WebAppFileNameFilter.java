package solberel.cluster;

import jrun.deployment.DeployDirectoryFilter;

/**
 * Accepts the archives and directories that the cluster deployer
 * distributes: the same as the deployer's own filter.
 */
public class WebAppFileNameFilter extends DeployDirectoryFilter {
}
