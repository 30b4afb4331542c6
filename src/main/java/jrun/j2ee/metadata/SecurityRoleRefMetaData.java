package jrun.j2ee.metadata;

/**
 * A role name used in code, linked to a declared security role.
 */
public class SecurityRoleRefMetaData extends DescriptionMetaData {

	private String roleName;
	private String roleLink;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleLink() {
		return roleLink;
	}

	public void setRoleLink(String roleLink) {
		this.roleLink = roleLink;
	}

}
