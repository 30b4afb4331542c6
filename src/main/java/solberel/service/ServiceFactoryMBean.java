package solberel.service;

import jrun.j2ee.J2EEModuleFactoryMBean;

/**
 * The factory that deploys service modules.
 */
public interface ServiceFactoryMBean extends J2EEModuleFactoryMBean
{
}
