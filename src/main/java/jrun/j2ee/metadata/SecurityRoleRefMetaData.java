package jrun.j2ee.metadata;

/**
 * A role name used in code, linked to a declared security role.
 */
public class SecurityRoleRefMetaData extends DescriptionMetaData {

	private String roleName;
	/**
	 * The name of the declared role that roleName stands for.
	 */
	private String roleLink;

	public String getRoleName() {
		return roleName;
	}

	public String getRoleLink() {
		return roleLink;
	}

}
