package jrun.servlet.security;

import java.security.Principal;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpSession;

import jrun.servlet.WebApplication;
import jrun.servlet.metadata.WebAppMetaData;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * Management view of the web application's security service.
 */
public interface WebAppSecurityServiceMBean
    extends ConfigurableServicePartitionMBean
{
	public WebAppSecurity getWebAppSecurity();
	public WebApplication getWebApp();

	public String getLoginPage();
	public String getErrorPage();
	public void logoff(HttpSession session, Object contextId);

    public AuthenticatedUser authenticate (String username, String password, HttpSession session)
        throws Exception;
	public AuthenticatedUser authenticate (String username, HttpSession session)
        throws Exception;
	public boolean isAuthorized(Principal user, Collection roleNames);

	/**
	 * Checks a single role name by wrapping it in a one-element set.
	 */
	public boolean isPrincipalInRole(Principal user,String principalRoleName);

	/**
	 * Get the servlet role references. <p>
	 * Map of servlet name to a Map of role name to role link.
	 */
	public Map getServletRoleRefs ();

	/**
	 *  Get object containing security metadata.
	 */
	public WebAppMetaData getWebAppMetaData ();
}
