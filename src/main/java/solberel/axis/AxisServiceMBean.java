/*
 * Management interface of AxisService, adding Axis restart, configuration listing, service listing
 * and per-service start and stop to the inherited service and J2EE module contracts.
 */
package solberel.axis;

import jrun.j2ee.J2EEModuleMBean;

import solberel.kernel.ConfigurableServicePartitionMBean;

import org.apache.axis.AxisFault;

public interface AxisServiceMBean extends ConfigurableServicePartitionMBean, J2EEModuleMBean {

    public void restart( );

    public String listConfiguration() throws AxisFault;

    public String[] getAxisServices( );
    public void startWebService(String name);
    public void stopWebService(String name);

}
