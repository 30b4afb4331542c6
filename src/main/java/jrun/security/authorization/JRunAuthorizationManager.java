package jrun.security.authorization;

import java.security.Permission;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.ObjectInstance;

import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityContext;
import jrun.security.JRunSecurityException;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;
import jrun.security.authorization.spi.AuthorizationItfc;
import jrun.security.authorization.spi.AuthorizationProviderItfc;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.util.RB;
import solberel.util.ReadWriteLock;

/**
 * @jmx:mbean description="JRun Authorization Manager supports JRun
 * security. It checks permissions of principals against the registered
 * authorization providers."
 * extends="solberel.kernel.ConfigurableServicePartitionMBean"
 */
public class JRunAuthorizationManager extends ConfigurableServicePartition
        implements AuthorizationItfc,JRunAuthorizationManagerMBean
{

  /**
   * The provider map and the lock are static, so every manager instance shares them.
   */
  private static HashMap m_providers = new HashMap();
  private static ReadWriteLock m_lock = new ReadWriteLock();
  private JRunSecurityManager m_sm = null;

  public AuthorizationProviderItfc getAuthorizationProviderByName(String objName)
  {
	 AuthorizationProviderItfc _ap = null;
	 // The read lock covers only the lookup; the MBean invoke below runs without it.
	 m_lock.getReadLock();
	 ObjectInstance _objInstance = findObjectInstance(objName);
	 m_lock.releaseLock();
	 if (_objInstance != null)
	 {
		try
		{
   		  // Any failure while invoking getJRunService is swallowed, and the method returns null.
   		  _ap =
		   	  (AuthorizationProviderItfc)server.invoke(_objInstance.getObjectName(),
							    "getJRunService",
							    null,
							    new String[0]
					);
		} catch (Exception ex){}
	 }
	 return _ap;
  }

  /**
   * checkAuthorization method. It validates if the specified
   * <b> Principal</b> is granted correspondent permission.
   * @param principal - <b>Principal<b>
   * @param permission - <b>Permission</b>
   * @return boolean. True if principal has specified permission
   */
  public boolean checkAuthorization(Principal principal,Permission permission) throws JRunSecurityException
  {
	 // Starts as granted: every registered provider's agent must allow the permission, and the
	 // first denial stops the loop. With no providers, every check passes.
	 boolean _retVal = true;
	 m_lock.getReadLock();
	 for(Iterator _iter = getServices();_iter.hasNext();)
	 {
		Object _obj = (AuthorizationProviderItfc)_iter.next();
		if(_obj instanceof AuthorizationProviderItfc)
		{
		   AuthorizationProviderItfc _provider = (AuthorizationProviderItfc)_obj;
		   AuthorizationItfc _agent = _provider.getAuthorizationAgent();
		   if(!_agent.checkAuthorization(principal,permission))
		   {
			  _retVal = false;
			  break;
		   }
		}
	 }
	 m_lock.releaseLock();
	 return _retVal;
  }

  /**
   * checkAuthorization method. It validates if  one of the Principal (in PrincipalSet) is granted
   * the specified Permission
   * @param securityContext - <b>SecurityContext<b>
   * @param permission - <b>Permission</b>
   * @return boolean . True if one of the Principals has specified permission
   */
  public boolean checkAuthorization(SecurityContext securityContext, Permission permission)
	 throws JRunSecurityException
  {
	 // Order: run-as principal, then caller principal, then server identity; whichever grants
	 // first decides.
	 boolean _retVal = false;
	 Principal _principal = securityContext.getRunAsPrincipal();
	 if(_principal != null)
	 {
		//Exlude Runas Principalwith Role = server-admin from Checking Permissions
		// it ensures the adminstrator is granted right access
		if(_principal instanceof SimplePrincipal && ((SimplePrincipal)_principal).getType().equals("ROLE") &&
		   (((SimplePrincipal)_principal).getName().equalsIgnoreCase("server-admin")))
		{
		  _retVal = true;
		}
		else
		{
		  _retVal = checkAuthorization(_principal, permission );
		}
	 }

	 if(!_retVal)
	 {
	  _principal = securityContext.getCallerPrincipal();
	  if(_principal != null)
	  {
		_retVal = checkAuthorization(_principal, permission );
	  }
	   // Only a JRunSecurityContext carries a caller identity that can be checked as the server
	   // identity.
	   if(!_retVal && securityContext instanceof JRunSecurityContext)
   	    _retVal  = checkServerIdentityAuthorization( ((JRunSecurityContext)securityContext).getCallerIdentity()  );
	 }

	 return _retVal;
  }

  /**
   * checkAuthorization method. It validates if one of the Principal (from security context)
   * is granted specified permission
   * @param securityId - <b>Object</b>
   * @param permission - <b>Permission</b>
   * @return boolean. True if one of the Prinicipals has specified permission
   */

  public boolean checkAuthorization(Object securityId, Permission permission)	throws JRunSecurityException
  {
	 boolean _retVal = false;
	 SecurityContext _securityContext = null;
	 // m_sm is assigned in start(), so this overload needs the service to have been started.
	 _securityContext = m_sm.getSecurityContext(securityId);
	 _retVal = checkAuthorization(_securityContext,permission);
	 return _retVal;
  }

  public void start() throws Exception
   {
	super.start();
	// super.start() runs first, before the security manager lookup.
	m_sm = getSecurityManager();
   }

  private final JRunSecurityManager getSecurityManager() throws JRunSecurityException
   {
	 JRunSecurityManager result = null;
	 try
	   {
		// retrieve security manager from service
		ObjectInstance objectInstance = findObjectInstance("JRunSecurityManager", true);

		result = (JRunSecurityManager) invokeMethod(objectInstance.getObjectName(),
					"getJRunSecurityManager", null, null
		);

		if (result == null)
		 {
		   getLogger().logError(
			  RB.getString(this, "JRunAuthorizationProvider.LookupFailed", "JRunSecurityManager")
		   );
		 }
	   }
	  catch (Exception exception)
	   {
		throw new JRunSecurityException(exception.getMessage());
	   }

	 return result;
   }

  private boolean checkServerIdentityAuthorization(SecurityIdentityItfc serverIdentity)
   throws JRunSecurityException
  {
	boolean _retVal = false;
	// A null identity is denied.
	if(serverIdentity != null)
	{
	  _retVal = JndiSecurityHelper.getServerIdentityPriveleged().verifyIdentity(serverIdentity);
	}
	return _retVal;
  }


}
