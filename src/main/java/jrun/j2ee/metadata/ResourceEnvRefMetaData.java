/*
 * Holds one resource environment reference. Its name and type are local strings, while the JNDI
 * name and the MDB destination flag are stored in an attached JRun-specific object. Those four
 * accessors therefore need setResourceEnvRefMetaData to have run first, which J2EEMetaData.init
 * does.
 */
package jrun.j2ee.metadata;

public class ResourceEnvRefMetaData extends DescriptionMetaData {

	private String resourceEnvRefName;
	private String resourceEnvRefType;
	
	/**
	 * Transient, so it is absent after Java deserialization until attached again.
	 */
	private transient jrun.j2ee.metadata.jrun.ResourceEnvRefMetaData resourceEnvRefMetaData;

	public String getResourceEnvRefName() {
		return resourceEnvRefName;
	}
	
	public void setResourceEnvRefName(String resourceEnvRefName) {
		this.resourceEnvRefName = resourceEnvRefName;
	}
	
	public String getResourceEnvRefType() {
		return resourceEnvRefType;
	}
	
	public void setResourceEnvRefType(String resourceEnvRefType) {
		this.resourceEnvRefType = resourceEnvRefType;
	}

	public String getJNDIName() {
		return resourceEnvRefMetaData.getJNDIName();
	}
	
	public void setJNDIName(String jndiName) {
		resourceEnvRefMetaData.setJNDIName(jndiName);
	}
	
	/**
	 * Stored only on the JRun object, with no local copy here.
	 */
	public void setMdbDestination(boolean mdbDestination) {
		resourceEnvRefMetaData.setMdbDestination(mdbDestination);
	}
	
	public boolean getMdbDestination() {
		return resourceEnvRefMetaData.getMdbDestination();
	}

	///// J2EE meta data set up /////
	
	public void setResourceEnvRefMetaData(jrun.j2ee.metadata.jrun.ResourceEnvRefMetaData resourceEnvRefMetaData) {
		this.resourceEnvRefMetaData = resourceEnvRefMetaData;
	}

}
