/*
 * Declares the management interface of an authorization provider service: its registered object
 * name and paired setters and getters for the policy configuration factory name, policy store and
 * cache-loading flag.
 */
package jrun.security.authorization;

import jrun.security.authorization.spi.AuthorizationProviderItfc;

import solberel.kernel.ServiceMBean;

public interface JRunAuthorizationProviderMBean
     extends ServiceMBean, AuthorizationProviderItfc
{
  public static final String OBJECT_NAME =  "JRunAuthorizationProvider";

  public void setPolicyConfigurationFactoryName(String name);
  public String getPolicyConfigurationFactoryName();
  public void setAuthorizationPolicyStore(String policy);
  public String getAuthorizationPolicyStore();
  public void setLoadCache(boolean flag);
  public boolean getLoadCache();
}
