/*
 * Declares what a policy configuration exposes, keyed by a policy context id: granting permissions
 * to named roles or to an unchecked set, adding and removing statements for an identity whose kind
 * is passed as an int, removing identities, and queries for an identity's permissions, whether a
 * permission is unchecked, and which roles hold a permission. The two constants are the identity
 * kinds that the int type arguments name.
 */
package jrun.security.authorization.spi;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;

public interface PolicyConfigurationItfc {

	/**
	 * Identity type for a role.
	 */
	public static final int ROLE_IDENTITY = 1;

	/**
	 * Identity type for a user.
	 */
	public static final int USER_IDENTITY = 2;

	public String getPolicyContextId();

	public void addToRole(String roleName, PermissionCollection newPermissions);

	public void addToRole(String roleName, Permission p);

	public void removeRole(String role);

	public void addToUncheckedPolicy(Permission p);

	public void addToUncheckedPolicy(PermissionCollection permissions);

	public void removeUncheckedPolicy();

	public String getPolicyScope();

	public void removePolicyStatement(String name, int type, Permission permission, boolean doAllNew);

	public void removePolicyStatement(String name, int type, PermissionCollection permissions, boolean doAllNew);

	public void addPolicyStatement(String name, int type, Permission permission, boolean doAllNew);

	public void addPolicyStatement(String name, int type, PermissionCollection permissions, boolean doAllNew);

	public void removeIdentity(String name, int type);

	public PermissionCollection getPermissions(String name, int type);

	public boolean isUnckeckedPermission(Permission p);

	public ArrayList getRoles(Permission p);
}
