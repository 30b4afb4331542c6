/*
 * Exposes a module's running state and deployment origin for management.
 */
package jrun.j2ee;

import solberel.kernel.ServicePartitionMBean;

public interface J2EEModuleMBean extends ServicePartitionMBean {

    public boolean isRunning();
    public void setDeploymentOrigin(String path);
    public String getDeploymentOrigin();

}
