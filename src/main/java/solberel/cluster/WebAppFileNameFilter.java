package solberel.cluster;

import java.io.File;

import jrun.deployment.DeployDirectoryFilter;

/**
 * Accepts the archives and directories that the cluster deployer
 * distributes: the same as the deployer's own filter, less the WEB-INF of
 * the web application through which the deployer serves its folder.
 */
public class WebAppFileNameFilter extends DeployDirectoryFilter {

    public boolean accept(File dir, String name) {
        // The name test runs first, so a name of exactly WEB-INF is refused whatever the parent
        // filter accepts.
        return !name.equals("WEB-INF") && super.accept(dir, name);
    }
}
