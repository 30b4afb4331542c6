package jrun.j2ee.metadata.jrun;

import solberel.xml.XMLMetaData;

/**
 * The JNDI name, user and password of the resource reference of the same ref name.
 */
public class ResourceRefMetaData extends XMLMetaData {

	/**
	 * The key getResourceRefByName matches on.
	 */
	private String resRefName;
	private String jndiName;
	private String user;
	/**
	 * Held and returned as a plain String.
	 */
	private String password;

	public String getResRefName() {
		return resRefName;
	}

	public void setResRefName(String resRefName) {
		this.resRefName = resRefName;
	}

	public String getJNDIName() {
		return jndiName;
	}

	public void setJNDIName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
