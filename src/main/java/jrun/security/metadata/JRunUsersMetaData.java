/*
 * Holds users, roles and an encryption flag as XMLMetaData. addUser and addRole set this object as
 * the child's parent and then call the child's sync. Removal takes the child out of its list and
 * then calls its remove. Name lookups scan the lists linearly, and the map getters build a new
 * name-keyed HashMap on each call.
 */
package jrun.security.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.xml.XMLMetaData;

public class JRunUsersMetaData extends XMLMetaData {

	private boolean encryption = false;
	/**
	 * Both lists stay null until setUserMetaData or setRoleMetaData is called; the getters,
	 * lookups and removals iterate them, so they must be set first.
	 */
	private List userMetaData;
	private List roleMetaData;

	public void addRole(RoleMetaData roleMetaData) {
		roleMetaData.setParent(this);
		roleMetaData.sync();
	}

	public void addUser(UserMetaData userMetaData) {
		userMetaData.setParent(this);
		userMetaData.sync();
	}
	
	public void removeUser(String username) {
		UserMetaData um = getUser(username);
		if (um != null) {
			// The list entry is removed first, then the user's own remove; an unknown name is
			// ignored.
			userMetaData.remove(um);
			um.remove();
		}
	}
	
	public void removeRole(String rolename) {
		RoleMetaData rm = getRole(rolename);
		if (rm != null) {
			roleMetaData.remove(rm);
			rm.remove();
		}
	}
	
	public boolean isEncryption() {
		return encryption;
	}

	public void setEncryption(boolean encryption) {
		this.encryption = encryption;
		// The flag setter syncs at once, unlike the list setters, which only replace the
		// reference.
		sync();
	}

	public Iterator getUserMetaData() {
		return userMetaData.iterator();
	}

	public Map getUserMetaDataMap() {
		// The map gets twice the list size as its initial capacity; if two users share a name, the
		// later one in the list wins.
		Map map = new HashMap(userMetaData.size() * 2);
		for (Iterator iterator = userMetaData.iterator(); iterator.hasNext();) {
			UserMetaData data = (UserMetaData) iterator.next();
			map.put(data.getUserName(), data);
		}
		return map;
	}

	public UserMetaData getUser(String username) {
		UserMetaData um = null;
		for (Iterator iter = userMetaData.iterator(); iter.hasNext();) {
			um = (UserMetaData) iter.next();
			// Calling equals on the argument means a null username throws NullPointerException,
			// while a stored user with a null name simply does not match.
			if (username.equals(um.getUserName())) {
				return um;
			}
		}
		return null;
	}
	
	public void setUserMetaData(List userMetaData) {
		this.userMetaData = userMetaData;
	}

	public Iterator getRoleMetaData() {
		return roleMetaData.iterator();
	}	
	
	public void setRoleMetaData(List roleMetaData) {
		this.roleMetaData = roleMetaData;
	}

	public Map getRoleMetaDataMap() {
		Map map = new HashMap(roleMetaData.size() * 2);
		for (Iterator iterator = roleMetaData.iterator(); iterator.hasNext();) {
			RoleMetaData data = (RoleMetaData) iterator.next();
			map.put(data.getRoleName(), data);
		}
		return map;
	}

	public RoleMetaData getRole (String rolename) {
		RoleMetaData rm = null;
		for (Iterator iter = roleMetaData.iterator(); iter.hasNext();) {
			rm = (RoleMetaData) iter.next();
			if (rolename.equals(rm.getRoleName())) {
				return rm;
			}
		}
		return null;
	}
}
