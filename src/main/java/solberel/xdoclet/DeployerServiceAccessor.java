/*
 * Looks up the deployer service MBean through JNDI on first use and caches it in a static field,
 * so later calls return the same instance without another lookup.
 */
package solberel.xdoclet;

import javax.naming.Context;
import javax.naming.NamingException;

import jrun.deployment.DeployerServiceMBean;
import jrun.naming.JndiSecurityHelper;

class DeployerServiceAccessor {
    private static final String DEPLOYER_SERVICE_JNDI_NAME  = "jrun:service/DeployerService";
    public static DeployerServiceMBean get() throws NamingException {
	if (m_mbeanDeployerService == null) {
	    Context ctx = JndiSecurityHelper.getInitialContext(null);
	    m_mbeanDeployerService =
		(DeployerServiceMBean)ctx.lookup(DEPLOYER_SERVICE_JNDI_NAME);
	}
	return m_mbeanDeployerService;
    }
    private static DeployerServiceMBean m_mbeanDeployerService = null;
}
