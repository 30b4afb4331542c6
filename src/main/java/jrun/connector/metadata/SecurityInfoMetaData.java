package jrun.connector.metadata;

import solberel.xml.XMLMetaData;

/**
 * The user name and password a connection factory signs on with.
 */
public class SecurityInfoMetaData extends XMLMetaData {

	/**
	 * Either is null when the descriptor leaves it out.
	 */
	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

}
