/*
 * Holds one resource reference. Name, type, authorization and sharing scope are kept here, while
 * the JNDI name, user and password are delegated to an attached JRun-specific object. Those
 * delegated accessors need setResourceRefMetaData to have run first, which J2EEMetaData.init does.
 */
package jrun.j2ee.metadata;

public class ResourceRefMetaData extends DescriptionMetaData {

	/**
	 * Authorization and sharing-scope values that the boolean setters store and the boolean
	 * getters compare against.
	 */
	public static final String APPLICATION = "Application";
	public static final String CONTAINER = "Container";
	public static final String SHAREABLE = "Shareable";
	public static final String UNSHAREABLE = "Unshareable";

	private static String[] resAuth_values = {APPLICATION, CONTAINER};
	private static String[] resSharingScope_values = {SHAREABLE, UNSHAREABLE};

	private String resRefName;
	private String resType;
	
	/**
	 * Holds APPLICATION or CONTAINER once setContainerAuth has run, and null before.
	 */
	private String resAuth;
	/**
	 * Holds SHAREABLE or UNSHAREABLE once setShareableScope has run, and null before.
	 */
	private String resSharingScope;
	
	private transient jrun.j2ee.metadata.jrun.ResourceRefMetaData resourceRefMetaData;

	public String getJNDIName() {
		return resourceRefMetaData.getJNDIName();
	}
	
	/**
	 * Delegates to the JRun object and throws NullPointerException if none is attached.
	 */
	public String getPassword() {
		return resourceRefMetaData.getPassword();
	}
	
	public String getResRefName() {
		return resRefName;
	}
	
	public String getResType() {
		return resType;
	}

	public String getUser() {
		return resourceRefMetaData.getUser();
	}
	
	/**
	 * True only when resAuth equals "Container". It requires setContainerAuth to have run, since a
	 * null resAuth throws NullPointerException.
	 */
	public boolean isContainerAuth() {
		return resAuth.equals(CONTAINER);
	}
	
	/**
	 * True only when resSharingScope equals "Shareable", and it requires setShareableScope to have
	 * run first.
	 */
	public boolean isShareableScope() {
		return resSharingScope.equals(SHAREABLE);
	}

	/**
	 * Maps true to "Container" and false to "Application".
	 */
	public void setContainerAuth(boolean containerAuth) {
		if (containerAuth)
			resAuth = CONTAINER;
		 else
			resAuth = APPLICATION;
	}
	
	public void setJNDIName(String jndiName) {
		resourceRefMetaData.setJNDIName(jndiName);
	}
	
	///// J2EE meta data set up /////
	
	public void setResourceRefMetaData(jrun.j2ee.metadata.jrun.ResourceRefMetaData resourceRefMetaData) {
		this.resourceRefMetaData = resourceRefMetaData;
	}

	public void setPassword(String password) {
		resourceRefMetaData.setPassword(password);
	}

	public void setResRefName(String resRefName) {
		this.resRefName = resRefName;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}
	
	/**
	 * Maps true to "Shareable" and false to "Unshareable".
	 */
	public void setShareableScope(boolean shareableScope) {
		if (shareableScope)
			resSharingScope = SHAREABLE;
		 else
			resSharingScope = UNSHAREABLE;
	}

	public void setUser(String user) {
		resourceRefMetaData.setUser(user);
	}
}
