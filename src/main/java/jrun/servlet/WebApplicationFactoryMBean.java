/*
 * Exposes the web application factory's full create call and its root context app name for
 * management.
 */
package jrun.servlet;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

public interface WebApplicationFactoryMBean extends J2EEModuleFactoryMBean
{
  /**
   * Matches the name that WebApplicationFactory.getObjectName returns.
   */
  public static final String OBJECT_NAME = "WebApplicationFactory";
  
  /**
   * In WebApplicationFactory, a null contextRoot with no jrun-web.xml root gives "" for the root
   * context app name, otherwise a slash plus the name without its last extension.
   */
  public Collection create(URL resource, String origin, String name,
      URL altDDURL, String contextRoot, String earName)
      throws DeploymentException;
  
  /**
   * @jmx:managed-attribute access="read-write"
   */
  public void setRootContextAppName(String name);
  
  /**
   * @jmx:managed-attribute 
   */
  public String getRootContextAppName();
}
