package jrun.security;

/**
 * MBean interface of the JRun31UserManagerService; adds the settings for the
 * authentication manager and authentication interface classes.
 */

public interface JRun31UserManagerServiceMBean extends JRunUserManagerServiceMBean {

	/**
	 * Take fully qualified class names, which are loaded when the service initialises.
	 */
	public void setAuthenticationManager(String authClass);
	
	public void setAuthenticationInterface(String authClass);

}
