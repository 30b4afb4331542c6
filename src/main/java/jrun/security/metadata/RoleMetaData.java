/*
 * Stores a role name and its list of user names as DescriptionMetaData, calling sync after each
 * change to the name or the list.
 */
package jrun.security.metadata;

import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

public class RoleMetaData extends DescriptionMetaData {

	private String roleName;
	/**
	 * Null after the no-argument constructor until setUserNames is called. The given list is kept
	 * and changed in place, and getUserNameList returns that same list.
	 */
	private List userNames;
	
	public RoleMetaData () {

	}
	
	public RoleMetaData (String rolename, List usernames) {
		roleName = rolename;
		userNames = usernames;
	}

	public void addUserName(String username) {
		userNames.add(username);
		sync();
	}

	public void removeUserName(String username) {
		// List.remove drops only the first matching name, so a name added twice is still present
		// once.
		userNames.remove(username);
		sync();
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String rolename) {
		roleName = rolename;
		sync();
	}

	public Iterator getUserNames() {
		return userNames.iterator();
	}

	public List getUserNameList() {
		return userNames;
	}

	public void setUserNames(List usernames) {
		userNames = usernames;
		sync();
	}
}
