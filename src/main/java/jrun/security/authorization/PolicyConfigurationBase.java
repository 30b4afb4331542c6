/*
 * Keeps a role- and user-based authorization policy in memory. addToRole and addToUser merge
 * permissions into one JRunSecurityPermissionCollection per name, the remove methods take them out
 * again, and getRolePolicy and getUserPolicy return the stored collection. Role grants also feed a
 * reverse index, m_rolesByPermissions, from each Permission to the names of the roles granted it;
 * getRolesByPermission reads that index and also runs an implies() scan over all role grants. Each
 * map is guarded by synchronizing on the map itself, and each method releases one map's lock
 * before taking the next, so no two of these locks are held at once. User grants are not indexed.
 */
package jrun.security.authorization;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PolicyConfigurationBase {
	String m_policyContextId;
	String m_scope;
	/**
	 * Maps each role name to the PermissionCollection granted to that role; every read and write
	 * of it synchronizes on this map.
	 */
	HashMap m_policyStatementsByRoles = new HashMap();
	HashMap m_policyStatementsByUsers = new HashMap();
	/**
	 * Reverse index whose Permission keys are matched by equals/hashCode, each mapped to an
	 * ArrayList of role names with no duplicates; it is kept in step by addRoleToPermission and
	 * removeRoleFromPermission.
	 */
	HashMap m_rolesByPermissions = new HashMap();

	HashMap m_revokedPolicyStatementsByRoles = new HashMap();
	HashMap m_revokedPolicyStatementsByUsers = new HashMap();
	HashMap m_revokedRolesByPermissions = new HashMap();
	ArrayList m_uncheckedPolicy = new ArrayList();
	
	public PolicyConfigurationBase()
	{
			
	}
	
	/**
	 * A permission the role's collection already implies is not added again, but it is still
	 * indexed for the role. For example, a role holding FilePermission("/tmp/-","read") that is
	 * given FilePermission("/tmp/a","read") keeps one collection entry, while m_rolesByPermissions
	 * gains a /tmp/a key that lists the role.
	 */
	public void addToRole(java.lang.String roleName, java.security.Permission permission)
	{
		PermissionCollection _pc = null;
		synchronized(m_policyStatementsByRoles)
		{
			Object obj = m_policyStatementsByRoles.get(roleName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				if(!_pc.implies(permission))
				{
					_pc.add(permission);
				}
			}
			else
			{
				_pc = new JRunSecurityPermissionCollection();
				_pc.add(permission);
				m_policyStatementsByRoles.put(roleName, _pc);
			}
		}
		addRoleToPermission(roleName, permission);
	}
	
	
	/**
	 * The permissions argument must be a JRunSecurityPermissionCollection, since it is cast in
	 * order to iterate it. For a new role the caller's collection object itself becomes the stored
	 * grant, so later changes to it show up through getRolePolicy; for an existing role only the
	 * members not already implied are copied in.
	 */
	public void addToRole(java.lang.String roleName, java.security.PermissionCollection permissions)
	{
		PermissionCollection _pc = null;
		
		synchronized(m_policyStatementsByRoles)
		{
			Object obj = m_policyStatementsByRoles.get(roleName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				//merge the two permission collections
				Iterator _iter = ((JRunSecurityPermissionCollection) permissions).iterator();
	
				while(_iter.hasNext())
				{
					Permission _p = (Permission) _iter.next();
	
					if(!_pc.implies(_p))
					{
						_pc.add(_p);
					}
				}
			}
			else
			{
				m_policyStatementsByRoles.put(roleName, permissions);
			}
		}
		
		// Every member is indexed, including the ones the merge skipped because the role already
		// implied them.
		Iterator _iter = ((JRunSecurityPermissionCollection) permissions).iterator();
		
		while(_iter.hasNext())
		{
			addRoleToPermission(roleName, (Permission) _iter.next());
		}
	}
	
	
	/**
	 * Same merge rule as addToRole, but users have no reverse index, so nothing else is updated.
	 */
	public void addToUser(java.lang.String userName, java.security.Permission permission)
	{
		PermissionCollection _pc = null;
		
		synchronized(m_policyStatementsByUsers)
		{
			Object obj = m_policyStatementsByUsers.get(userName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				if(!_pc.implies(permission))
				{
					_pc.add(permission);
				}
			}
			else
			{
				_pc = new JRunSecurityPermissionCollection();
				_pc.add(permission);
				m_policyStatementsByUsers.put(userName, _pc);
			}
		}
	}
	
	
	/**
	 * As in the role variant, a new user stores the caller's collection object itself, and an
	 * existing user gets only the members it does not already imply.
	 */
	public void addToUser(java.lang.String userName, java.security.PermissionCollection permissions)
	{
		PermissionCollection _pc = null;
		
		synchronized(m_policyStatementsByUsers)
		{
			Object obj = m_policyStatementsByUsers.get(userName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				//merge the two permission collections
				Iterator _iter = ((JRunSecurityPermissionCollection) permissions).iterator();
	
				while(_iter.hasNext())
				{
					Permission _p = (Permission) _iter.next();
	
					if(!_pc.implies(_p))
					{
						_pc.add(_p);
					}
				}
			}
			else
			{
				m_policyStatementsByUsers.put(userName, permissions);
			}
		}
	}

	
	public void removeRolePolicyStatement(java.lang.String roleName, java.security.Permission permission)
	{
		PermissionCollection _pc = null;

		synchronized(m_policyStatementsByRoles)
		{
			Object obj = m_policyStatementsByRoles.get(roleName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				//remove permission from collection
				((JRunSecurityPermissionCollection) _pc).remove(permission);
			}
		}
		// The index entry is dropped even when the role had no grant entry; an emptied role list
		// stays in m_rolesByPermissions.
		removeRoleFromPermission(roleName, permission);
	}
	
	
	/**
	 * Removes each member from the role's collection, then unlinks the role from each member's
	 * index entry in a second pass outside the grant lock.
	 */
	public void removeRolePolicyStatement(java.lang.String roleName,
							java.security.PermissionCollection permissions)
	{
		PermissionCollection _pc = null;
		
		synchronized(m_policyStatementsByRoles)
		{
			Object obj = m_policyStatementsByRoles.get(roleName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				//iterate through permissions and remove them from _pc
				Iterator _iter = ((JRunSecurityPermissionCollection) permissions).iterator();
	
				while(_iter.hasNext())
				{
					((JRunSecurityPermissionCollection) _pc).remove((Permission) _iter.next());
				}
			}
		}
		
		Iterator _iter = ((JRunSecurityPermissionCollection) permissions).iterator();
		
		while(_iter.hasNext())
		{
			removeRoleFromPermission(roleName, (Permission) _iter.next());
		}
	}
	
	
	public void removeUserPolicyStatement(java.lang.String userName,
							java.security.Permission permission)
	{
		PermissionCollection _pc = null;
		
		synchronized(m_policyStatementsByUsers)
		{
			Object obj = m_policyStatementsByUsers.get(userName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				//remove permission from collection
				((JRunSecurityPermissionCollection) _pc).remove(permission);
			}
		}
	}

	
	public void removeUserPolicyStatement(java.lang.String userName,
							java.security.PermissionCollection permissions)
	{
		PermissionCollection _pc = null;

		synchronized(m_policyStatementsByUsers)
		{
			Object obj = m_policyStatementsByUsers.get(userName);

			if(obj != null)
			{
				_pc = (JRunSecurityPermissionCollection) obj;
	
				//iterate through permissions and remove them from _pc
				Iterator _iter = ((JRunSecurityPermissionCollection) permissions).iterator();
	
				while(_iter.hasNext())
				{
					((JRunSecurityPermissionCollection)_pc).remove((Permission) _iter.next());
				}
			}
		}
	}

	
	/**
	 * Removes the role's grant entry and its name from every list in m_rolesByPermissions.
	 */
	public void removeRole(java.lang.String roleName)
	{
		synchronized(m_policyStatementsByRoles)
		{
			m_policyStatementsByRoles.remove(roleName);
		}
		// Scans every index list because the index has no per-role lookup; lists left empty remain
		// as keys.
		synchronized(m_rolesByPermissions)
		{
			Iterator _iter = m_rolesByPermissions.values().iterator();
			while(_iter.hasNext())
			{
				((ArrayList) _iter.next()).remove(roleName);
			}
		}
	}


	public void removeUser(java.lang.String userName)
	{
		synchronized(m_policyStatementsByUsers)
		{
			m_policyStatementsByUsers.remove(userName);
		}
	}

	
	/**
	 * Returns the stored collection itself, or null if the user has none, so changes a caller
	 * makes to it change the policy.
	 */
	public PermissionCollection getUserPolicy(java.lang.String user)
	{
		PermissionCollection _pc = null;
		synchronized(m_policyStatementsByUsers)
		{
			_pc = (PermissionCollection) m_policyStatementsByUsers.get(user);
		}
		return _pc;
	}


	public PermissionCollection getRolePolicy(java.lang.String role)
	{
		PermissionCollection _pc = null;
		
		synchronized(m_policyStatementsByRoles)
		{
			_pc = (PermissionCollection) m_policyStatementsByRoles.get(role);
		}
		return _pc;
	}
	

	private void addRoleToPermission(java.lang.String roleName, java.security.Permission permission)
	{
		synchronized(m_rolesByPermissions)
		{
			ArrayList _roles = (ArrayList) m_rolesByPermissions.get(permission);
			
			if(_roles == null)
			{
				_roles = new ArrayList();
				m_rolesByPermissions.put(permission, _roles);
			}
			
			if(!_roles.contains(roleName))
			{
				_roles.add(roleName);
			}
		}
	}
	
	
	private void removeRoleFromPermission(java.lang.String roleName, java.security.Permission permission)
	{
		synchronized(m_rolesByPermissions)
		{
			ArrayList _roles = (ArrayList) m_rolesByPermissions.get(permission);
			
			if(_roles != null)
			{
				//remove role from permission
				_roles.remove(roleName);
			}
		}
	}


	/**
	 * Returns the roles indexed under p plus every role whose grants imply p; never returns null.
	 * The returned list is a copy of the stored index list, so the roles added below are not
	 * written into the index.
	 */
	protected ArrayList getRolesByPermission(java.security.Permission p)
	{
		ArrayList _roles = null;
		
		synchronized(m_rolesByPermissions)
		{
			_roles = (ArrayList) m_rolesByPermissions.get(p);
			if (_roles != null)
			{
				_roles = new ArrayList(_roles);
			}
		}

		if (_roles == null)
		{
			_roles = new ArrayList();
		}
	
		// also collect roles whose granted permissions imply p
		synchronized(m_policyStatementsByRoles)
		{
			// Roles already found through the exact-key index are skipped, so each role appears
			// once; any other role is added only if its whole collection implies p. For example, a
			// role granting FilePermission("/tmp/-","read") matches p =
			// FilePermission("/tmp/a","read") even with no index entry for /tmp/a.
			Iterator _iter = m_policyStatementsByRoles.keySet().iterator();
	
			while (_iter.hasNext())
			{
				Object _role = _iter.next();
	
				if (_roles != null)
				{
					if (!_roles.contains(_role))
					{
						JRunSecurityPermissionCollection _pc = (JRunSecurityPermissionCollection) m_policyStatementsByRoles.get(_role);
						if (_pc.implies(p))
						{
							_roles.add(_role);
						}
					} // if (!_roles.contains(_role))
				} // if (_roles != null)
			} // while (_iter.hasNext())
		}
		return _roles;
	}

}
