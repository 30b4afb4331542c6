/*
 * Holds the grants of one policy context, tagged with the context id and scope given at
 * construction, and routes role or user statements to the inherited per-role and per-user helpers
 * by identity type. Unchecked permissions sit in a collection locked on itself, so adds, clears
 * and lookups do not interleave. Only grants are accepted: any add or remove with a false grant
 * flag throws before touching state.
 */
package jrun.security.authorization;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Iterator;

import jrun.security.authorization.spi.PolicyConfigurationItfc;

public class JRunPolicyConfiguration extends PolicyConfigurationBase implements PolicyConfigurationItfc
{

  public JRunPolicyConfiguration(String policyContextId,String scope)
  {
	 m_policyContextId = policyContextId;
	 m_scope = scope;
  }

  public String getPolicyContextId()
  {
	 return m_policyContextId;
  }

  public String getPolicyScope()
  {
	 return m_scope;
  }

  public void removeUncheckedPolicy()
   {
	 synchronized(m_uncheckedPolicy)
	 {
		m_uncheckedPolicy.clear();
	 }
   }

  /**
   * Skips a permission already present by equality, so repeated adds leave one copy; a permission
   * merely implied by an existing entry is still added.
   */
  public void addToUncheckedPolicy(Permission p)
  {
	 synchronized(m_uncheckedPolicy)
	 {
		if(!m_uncheckedPolicy.contains(p))
	      m_uncheckedPolicy.add(p);
	 }
  }

  public void addToUncheckedPolicy(PermissionCollection pc)
  {
	 synchronized(m_uncheckedPolicy)
	 {
		// Only a JRunSecurityPermissionCollection is read; null or any other collection type is
		// ignored without error, and nothing is added.
		if(pc != null && pc instanceof JRunSecurityPermissionCollection)
		{
		  for(Iterator _iter = ((JRunSecurityPermissionCollection)pc).iterator();_iter.hasNext();)
		  {
			Permission _p = (Permission)_iter.next();
			if(!m_uncheckedPolicy.contains(_p))m_uncheckedPolicy.add(_p);
		  }
		}
	 }
  }

  /**
	* Return a flag indicateng is permission is inside uncheckedPolicy.
	* @return - True  if permission is inside unchecked permission
	* @return - False if permission is not inside UncheckedPolicy
	*/
  public boolean isUnckeckedPermission(Permission p)
  {
	boolean _retVal = false;
	synchronized(m_uncheckedPolicy)
	{
	   // Matching uses implies rather than equality, so a broader stored permission also covers a
	   // narrower p; the first match ends the scan, and an empty collection yields false.
	   for(Iterator _iter = m_uncheckedPolicy == null ? null : m_uncheckedPolicy.iterator();
		   _iter != null && _iter.hasNext();)
		{
		 Permission _p = (Permission)_iter.next();
		 if(_p.implies(p))
	    	{
		  _retVal = true;
		  break;
	    	}
		}
	}
	return _retVal;
  }




  /**
   * Method adds permission or PermissionCollection to the specified role or user.
   * Note. CurrentLy policy does nt support deny. I.E all objects must have
   * positive flag.
   */
  public void addPolicyStatement(String identity, int identityType,
								 Permission p, boolean grant)
  {
		// Deny statements are rejected with an unchecked exception before the store is touched.
		if (!grant)
			throw new RuntimeException("Revoked policy statements are not supported within this release");

		// identity type: 1 = role, 2 = user
		switch (identityType)
		{
					// An identity type matching neither constant falls through the switch, so the
					// call does nothing.
					case ROLE_IDENTITY: 
						addToRole(identity, p);
					break;
					case USER_IDENTITY:
						addToUser(identity, p);
					break;
		}
  }

  public void addPolicyStatement(String identity, int identityType,
								PermissionCollection pc, boolean grant)
  {
	  	if (!grant)
			throw new RuntimeException("Revoked policy statements are not supported within this release");

  		// Same routing as the single-permission form, handing the whole collection to the role or
  		// user helper.
  		switch (identityType)
		{
			case ROLE_IDENTITY:
				addToRole(identity, pc);
			break;
			case USER_IDENTITY:
				addToUser(identity, pc);
			break;
		}
  }


  /**
   * Method removes {Permission p} from the role or user collection.
   */
  public void removePolicyStatement(String identity, int identityType,
									Permission p, boolean grant)
  {
	  	// Removal also requires grant to be true; false throws instead of removing anything.
	  	if (!grant)
			throw new RuntimeException("Revoked policy statements are not supported within this release");

  		switch (identityType)
		{
			case ROLE_IDENTITY:
				removeRolePolicyStatement(identity, p);
			break;
			case USER_IDENTITY:
				removeUserPolicyStatement(identity, p);
			break;
		}
  }

  public void removePolicyStatement(String identity, int identityType,
	  							    PermissionCollection pc, boolean grant)
  {
	  	if (!grant)
			throw new RuntimeException("Revoked policy statements are not supported within this release");

  		switch (identityType)
		{
			case ROLE_IDENTITY:
				removeRolePolicyStatement(identity, pc);
			break;
			case USER_IDENTITY:
				removeUserPolicyStatement(identity, pc);
			break;
		}
  }

  /**
   * Method remove Identu (user or role) from underlying Policy Store.
   */

  public void removeIdentity(String identity, int identityType)
  {
		switch (identityType)
		 {
		   		case ROLE_IDENTITY:
		    	   removeRole(identity);
		   		break;
		   		case USER_IDENTITY:
					removeUser(identity);
		    	break;
		 }
  }

  public PermissionCollection getPermissions(String identity, int identityType)
  {
	   // Stays null when the identity type matches neither case, so callers must handle a null
	   // result.
	   PermissionCollection _pc = null;
	   switch (identityType)
		 {
		   		case ROLE_IDENTITY:
		    		_pc = getRolePolicy(identity);
		   		break;
		   		case USER_IDENTITY:
		        	_pc =  getUserPolicy(identity);
		    	break;
		 }

      return _pc;
  }

  public ArrayList getRoles(Permission p)
  {
      // Reverse lookup through the inherited helper: given a permission, it returns the roles the
      // store associates with it.
      return getRolesByPermission(p);
  }
}
