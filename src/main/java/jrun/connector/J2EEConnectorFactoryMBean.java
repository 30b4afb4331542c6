/*
 * Management interface of the connector factory: exposes its object name and the create variant
 * that accepts an alternate deployment descriptor URL.
 */
package jrun.connector;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

public interface J2EEConnectorFactoryMBean extends J2EEModuleFactoryMBean {

	/**
	 * Same text as J2EEConnectorFactory.CONNECTOR_FACTORY_NAME, and returned by getObjectName.
	 */
	public static final String OBJECT_NAME = "J2EEConnectorFactory";

	/**
	 * A null altDDURL makes the factory read META-INF/ra.xml from the module itself.
	 */
	public Collection create(URL url, String applicationJarUrl, String name, URL altDDURL) throws DeploymentException;

}
