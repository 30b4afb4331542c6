/*
 * Management interface of a deployed connector, adding its descriptor description.
 */
package jrun.connector;

import jrun.j2ee.J2EEModuleMBean;

public interface J2EEConnectorMBean extends J2EEModuleMBean {

	public String getDescription();

}
