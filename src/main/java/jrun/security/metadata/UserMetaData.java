package jrun.security.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * One user of the users file: the &lt;user&gt; element with its
 * &lt;user-name&gt; and &lt;password&gt;.
 */
public class UserMetaData extends DescriptionMetaData {

	private String userName;
	private String password;

	public UserMetaData () {

	}

	public UserMetaData (String username, String password) {
		// The fields are set directly, so sync() is not called here as it is in the setters.
		this.userName = username;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String username) {
		userName = username;
		// Each setter calls sync() after the change.
		sync();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		sync();
	}
}
