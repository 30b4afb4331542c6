/*
 * Holds one local EJB reference from a descriptor. Its name, type, local home, local interface and
 * link are kept as plain strings here, while the JNDI name is read from and written to an attached
 * JRun-specific object. That object must be attached through setEJBLocalRefMetaData before
 * getJNDIName or setJNDIName is used. ServerJ2EEMetaData.init attaches one to each local reference
 * it lists.
 */
package jrun.j2ee.metadata;

public class EJBLocalRefMetaData extends DescriptionMetaData implements EJBLinkMetaData {

	private String ejbRefName;
	private String ejbRefType;
	private String localHome;
	private String local;
	private String ejbLink;
	
	// jrun-specific meta data
	private transient jrun.j2ee.metadata.jrun.EJBLocalRefMetaData ejbLocalRefMetaData;

	public EJBLocalRefMetaData() {
		super();
		addAcronym("EJB");
	}


	public String getEJBRefName() {
		return ejbRefName;
	}

	public void setEJBRefName(String ejbRefName) {
		this.ejbRefName = ejbRefName;
	}

	public String getEJBRefType() {
		return ejbRefType;
	}

	public void setEJBRefType(String ejbRefType) {
		this.ejbRefType = ejbRefType;
	}

	/**
	 * Delegates to the attached JRun object, so with none attached this throws
	 * NullPointerException.
	 */
	public String getJNDIName() {
		return ejbLocalRefMetaData.getJNDIName();
	}

	public void setJNDIName(String jndiName) {
		ejbLocalRefMetaData.setJNDIName(jndiName);
	}
	public String getLocalHome() {
		return localHome;
	}

	public void setLocalHome(String localHome) {
		this.localHome = localHome;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getEJBLink() {
		return ejbLink;
	}

	public void setEJBLink(String ejbLink) {
		this.ejbLink = ejbLink;
	}
	
	///// J2EE meta data set up /////
	
	public void setEJBLocalRefMetaData(jrun.j2ee.metadata.jrun.EJBLocalRefMetaData ejbLocalRefMetaData) {
		this.ejbLocalRefMetaData = ejbLocalRefMetaData;
	}

}
