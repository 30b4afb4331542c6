package jrun.j2ee.metadata;

/**
 * A security role declared by an application, EJB jar or web application.
 */
public class SecurityRoleMetaData extends DescriptionMetaData {

	/**
	 * Stays null until setRoleName is called.
	 */
	private String roleName;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

}
