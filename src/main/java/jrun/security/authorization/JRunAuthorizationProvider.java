/*
 * Decides whether a principal holds a permission. init builds a JRunPolicyConfigurationFactory
 * from the LoadCache flag and the policy store, and makes this provider its own agent. start then
 * fetches the JRunSecurityManager that role checks rely on, so both must run before
 * checkAuthorization. Permissions other than JRunSecurityPermission go to the Java access
 * controller. JRun permissions are resolved against the policy configuration for their context,
 * first through the principal's own permission collection and, when none exists, through role
 * membership.
 */
package jrun.security.authorization;

import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;

import javax.management.ObjectInstance;

import jrun.security.JRunSecurityException;
import jrun.security.JRunSecurityManager;
import jrun.security.SimplePrincipal;
import jrun.security.authorization.spi.AuthorizationItfc;
import jrun.security.authorization.spi.PolicyConfigurationFactoryItfc;
import jrun.security.authorization.spi.PolicyConfigurationItfc;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * @jmx:mbean description="JRun Authorization Provider uses Policy Configuration
 * Factory to retrieve the Policy Configuration"
 * extends="solberel.kernel.ServiceMBean"
 */

public class JRunAuthorizationProvider extends ServiceAdapter
                                       implements JRunAuthorizationProviderMBean ,
									   AuthorizationItfc
{

  private String AuthorizationPolicyStore;
  private String  PolicyConfigurationFactoryName;
  /**
   * Defaults to true and is read only in init, so changing it afterwards does not affect the
   * factory already built.
   */
  private boolean LoadCache = true;
  private PolicyConfigurationFactoryItfc  m_factory;
  private AuthorizationItfc m_agent;
  private JRunSecurityManager m_securityManager;


  public void setAuthorizationPolicyStore(String policy) {AuthorizationPolicyStore = policy;}

  public String getAuthorizationPolicyStore() {return AuthorizationPolicyStore ;}

  public void setPolicyConfigurationFactoryName(String name){PolicyConfigurationFactoryName = name;}

  public String getPolicyConfigurationFactoryName(){return PolicyConfigurationFactoryName;}

  public void setLoadCache(boolean flag){LoadCache = flag;}

  public boolean getLoadCache()
  {
 	return LoadCache;
  }

  public PolicyConfigurationFactoryItfc getPolicyConfigurationFactory()
  {
	 return m_factory;
  }

  public AuthorizationItfc getAuthorizationAgent()
  {
	 return m_agent;
  }

  public void init() throws Exception
  {
	 m_factory = new JRunPolicyConfigurationFactory(
					 this.getLoadCache(),
					 this.getAuthorizationPolicyStore()
				 );
	 // The provider acts as its own agent, so getAuthorizationAgent returns this instance.
	 m_agent   = this;
  }

  public void start() throws Exception
  {
	 m_securityManager = getSecurityManager();
  }

  public boolean checkAuthorization( Principal principal, Permission permission)
	 throws JRunSecurityException
  {
	 boolean _retVal = false;
	 if(permission instanceof JRunSecurityPermission)
		_retVal = doJRunAuthorization(principal,(JRunSecurityPermission)permission);
	 else
	 {
		// A denial surfaces as an AccessControlException thrown from this call rather than a false
		// return, so reaching the next line means the permission was granted.
		AccessController.checkPermission(permission);
		_retVal = true;
	 }
	 return _retVal;
  }

 /**
   * doJRunAuthorization method. It retrieves PermissionCollection
   * from PolicyConfigurationFactory for correspondent identity and verifies if
   * the <b>JRunSecurityPermission</b> is granted
   * @param principal - <b>Principal</b>
   * @param p - <b>JRunSecurityPermission<b>
   * @return boolean. True if the entity has permission
   */
 protected boolean doJRunAuthorization(Principal principal,JRunSecurityPermission p) throws JRunSecurityException
  {
	 // Starts true so that an unchecked permission in an existing configuration is granted without
	 // looking at the principal at all.
	 boolean _retVal = true;
	 String  _policyContextId = p.getPolicyContextId();
	 // A missing context id, or "UNKNOWN" in any letter case, falls back to the global policy
	 // context.
	 if(_policyContextId == null || _policyContextId.equalsIgnoreCase("UNKNOWN")  )
		 _policyContextId = "JRUN_GLOBAL_POLICY";

	 PolicyConfigurationItfc _pcfg = m_factory.getPolicyConfiguration(_policyContextId);
	 if(_pcfg == null)
		 _retVal = false;  // a context without a policy grants nothing

	 if(_pcfg != null && !_pcfg.isUnckeckedPermission(p))
	 {
		 // identity type: 1 = role, 2 = user
		 int _identityType = PolicyConfigurationItfc.USER_IDENTITY;
		 // This test comes after the unchecked-permission test, so a null principal is rejected
		 // only for permissions that are actually checked.
		 if(principal == null)
			throw new JRunSecurityException(
		    RB.getString(this, "JRunSecurityManagerService.PrincipalNull"));

		 // A SimplePrincipal whose type is "ROLE", in any case, is looked up as a role; every
		 // other principal is looked up as a user.
		 if(principal instanceof SimplePrincipal &&
			((SimplePrincipal)principal).getType().equalsIgnoreCase("ROLE"))
			_identityType = PolicyConfigurationItfc.ROLE_IDENTITY;

		 PermissionCollection _pc = _pcfg.getPermissions(principal.getName(),_identityType);
		 if(_pc == null) // NO policy has been created by Admin
		 {
			// With no collection for the identity, a user whose name is not "anonymus-guest" is
			// granted only if the security manager places it in one of the roles the configuration
			// lists for this permission; roles and that guest name are denied.
			if(_identityType == PolicyConfigurationItfc.USER_IDENTITY &&
			   !"anonymus-guest".equalsIgnoreCase(principal.getName())  )
			{
				 ArrayList _allowedRolews = _pcfg.getRoles(p);
				 if(_allowedRolews != null && _allowedRolews.size() > 0 )
				 {
					_retVal = m_securityManager.isPrincipalInRole(principal, _allowedRolews, null );
				 }
				 else
				 {
					_retVal = false;  // by default unassigned Principal has no n permission
				 }
			}
			else
			{
			 _retVal = false;  // by default unassigned ANONIMUS Principal has no n permission
			}
		 }
		 else
		 {
			// Once a collection exists, its implies result alone decides, and the role fallback is
			// not consulted.
			_retVal = _pc.implies(p);
		 }
	 }
   return _retVal;
  }

 /**
	  * Get the JRunSecurityManager reference.
	  */
private final JRunSecurityManager getSecurityManager() throws JRunSecurityException
 {
	 JRunSecurityManager result = null;
	 try
	   {
		// retrieve security manager from service
		ObjectInstance objectInstance = findObjectInstance("JRunSecurityManager", true);

		// Calls getJRunSecurityManager on the found MBean with no arguments and casts the returned
		// value.
		result = (JRunSecurityManager) invokeMethod(objectInstance.getObjectName(),
					"getJRunSecurityManager", null, null
		);

		// A null result is logged rather than thrown, and it is still returned to start.
		if (result == null)
		 {
		   getLogger().logError(
			  RB.getString(this, "JRunAuthorizationProvider.LookupFailed", "JRunSecurityManager")
		   );
		 }
	   }
	  catch (Exception exception)
	   {
		// Any exception from the lookup or the invocation is rewrapped with only its message, so
		// start fails with a JRunSecurityException.
		throw new JRunSecurityException(exception.getMessage());
	   }

	 return result;
 }

}
