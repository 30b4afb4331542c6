/*
 * Management view of a deployed application client: its description and display name.
 */
package jrun.appclient;

import jrun.j2ee.J2EEModuleMBean;

public interface ApplicationContainerMBean extends J2EEModuleMBean
{
    public static final String OBJECT_NAME = "ApplicationContainer";

    public String getDescription();

    public String getDisplayName();
}
