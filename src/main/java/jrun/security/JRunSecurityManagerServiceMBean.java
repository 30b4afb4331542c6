/*
 * Defines the management operations of the security manager service as the MBean server exposes
 * them. They cover configuration getters and setters, principal and role checks, the authenticate
 * and close operations that issue and discard context ids, run-as principal helpers, and edits to
 * a domain's login modules.
 */
package jrun.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import solberel.kernel.ServiceMBean;

public interface JRunSecurityManagerServiceMBean extends ServiceMBean {

    public void setSecurityDomain(String domain);
    public String getSecurityDomain();

    public void setRoleMappingDomain(String domain);
    public String getRoleMappingDomain();

    public void setAuthConfig(String configFileName);
    public String getAuthConfig();

    public void setCheckForSharedPrincipals(boolean checkForSharedPrincipals);
    public boolean getCheckForSharedPrincipals();

    public boolean isGuestAccessAllowed();

    public void setGuestAccessAllowed(boolean guestAccessAllowed);

    /**
     * Adds one host per call to the trusted list. "*" trusts every host.
     */
    public void setTrustedHost(String hostName);

    public boolean isPrincipalValid(Principal p, Object credential,
				    String containerSecurityDomain);

    public boolean isPrincipalInRole(Principal principal, Collection roles,
		    String containerRoleMapDomain);

    /**
     * Declared to throw Exception although the implementation's overloads throw only
     * JRunSecurityException, so callers using this interface must handle the broader type.
     */
    public Object authenticateSecurityContext(Object principalname, Object credential) throws Exception;
    public Object authenticateSecurityContext(Object principalname, Object credential, Integer timeout) throws Exception;
    public Object authenticateSecurityContext(Object principalname, Object credential, boolean replicateSecurityContext) throws Exception;
    public Object authenticateSecurityContext(Object principalname, Object credential, Integer timeout, boolean replicateSecurityContext) throws Exception;
    public Object authenticateSecurityContext(Principal principal) throws Exception;

    /**
     * Host-trust variant: returns a context id without checking the credential when hostName
     * matches a trusted host or "*", and otherwise returns null.
     */
    public Object authenticateSecurityContext(Object principalname, Object credential,
					      String hostName) throws Exception;

    public SecurityContext getSecurityContext(Object Id);

    /**
     * Any failure during removal is swallowed by the implementation.
     */
    public void closeSecurityContext(Object securityContextId);

    public boolean checkSharedPrincipals (Collection permissions, SimplePrincipal thisRole);

    public SimplePrincipal getRunAsIdentityPrincipal(SimplePrincipal thisRole);

    public JRunSecurityManager getJRunSecurityManager();

    public ArrayList getLoginModules(String domain);
    public void addLoginModule(String domain, Properties loginModule) throws JRunSecurityException;
    public void removeLoginModule(String domain, Properties loginModule) throws JRunSecurityException;
    public void modifyLoginModule(String domain,Properties originalModule,Properties updateModule) throws JRunSecurityException;

    /**
     * Seconds. The implementation reads it only when the service starts.
     */
    void setUserTimeout(int sec);

    public SecurityContextCache getSecurityContextCache();

}
