/*
 * Declares the management interface of the authorization manager: its registered object name and a
 * lookup of an authorization provider by name, beside the inherited authorization checks.
 */
package jrun.security.authorization;

import jrun.security.authorization.spi.AuthorizationItfc;
import jrun.security.authorization.spi.AuthorizationProviderItfc;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface JRunAuthorizationManagerMBean
     extends ConfigurableServicePartitionMBean , AuthorizationItfc
{
     public static final String OBJECT_NAME =  "JRunAuthorizationManager";
     public AuthorizationProviderItfc getAuthorizationProviderByName(String objName);

}
