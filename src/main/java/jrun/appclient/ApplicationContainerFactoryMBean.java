/*
 * Management interface of the application client factory. Its create deploys a module, optionally
 * into a parent service partition and with an alternate descriptor, and returns the created
 * containers.
 */
package jrun.appclient;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

import solberel.kernel.ServicePartition;

public interface ApplicationContainerFactoryMBean extends J2EEModuleFactoryMBean{
    public static final String OBJECT_NAME = "ApplicationContainerFactory";
    public Collection create(URL url,
                             String deploymentOrigin,
                             String javaModuleName,
                             ServicePartition parentService,
                             URL altDDURL)
                             throws DeploymentException;
}
