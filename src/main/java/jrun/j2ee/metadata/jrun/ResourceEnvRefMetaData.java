package jrun.j2ee.metadata.jrun;

import solberel.xml.XMLMetaData;

/**
 * The JNDI name of the resource environment reference of the same ref name, and whether it is
 * the destination a message-driven bean listens on.
 */
public class ResourceEnvRefMetaData extends XMLMetaData {

	/**
	 * The key getResourceEnvRefByName matches on.
	 */
	private String resourceEnvRefName;
	private String jndiName;
	/**
	 * False unless set; true marks the destination a message-driven bean listens on.
	 */
	private boolean mdbDestination;

	public String getResourceEnvRefName() {
		return resourceEnvRefName;
	}

	public void setResourceEnvRefName(String resourceEnvRefName) {
		this.resourceEnvRefName = resourceEnvRefName;
	}

	public String getJNDIName() {
		return jndiName;
	}

	public void setJNDIName(String jndiName) {
		this.jndiName = jndiName;
	}

	public boolean getMdbDestination() {
		return mdbDestination;
	}

	public void setMdbDestination(boolean mdbDestination) {
		this.mdbDestination = mdbDestination;
	}

}
