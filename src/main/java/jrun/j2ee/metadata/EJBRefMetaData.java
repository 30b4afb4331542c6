/*
 * Holds one remote EJB reference: name, type, home and remote interface names and the link are
 * plain strings here. The JNDI name lives in an attached JRun-specific object, so getJNDIName and
 * setJNDIName work only after setEJBRefMetaData has run. J2EEMetaData.init does this for each
 * reference in its list.
 */
package jrun.j2ee.metadata;

public class EJBRefMetaData extends DescriptionMetaData implements EJBLinkMetaData {

	private String ejbRefName;
	private String ejbRefType;
	private String home;
	private String remote;
	private String ejbLink;
	
	// jrun-specific meta data
	private transient jrun.j2ee.metadata.jrun.EJBRefMetaData ejbRefMetaData;

	public EJBRefMetaData() {
		super();
		addAcronym("EJB");
		addAcronym("CMP");
	}


	public String getEJBLink() {
		return ejbLink;
	}

	public String getEJBRefName() {
		return ejbRefName;
	}

	public String getEJBRefType() {
		return ejbRefType;
	}

	public String getHome() {
		return home;
	}

	/**
	 * Delegates to the attached JRun object and throws NullPointerException if none is attached
	 * yet.
	 */
	public String getJNDIName() {
		return ejbRefMetaData.getJNDIName();
	}

	public String getRemote() {
		return remote;
	}

	public void setEJBLink(String ejbLink) {
		this.ejbLink = ejbLink;
	}

	public void setEJBRefName(String ejbRefName) {
		this.ejbRefName = ejbRefName;
	}

	public void setEJBRefType(String ejbRefType) {
		this.ejbRefType = ejbRefType;
	}

	public void setHome(String home) {
		this.home = home;
	}
	
	public void setJNDIName(String jndiName) {
		ejbRefMetaData.setJNDIName(jndiName);
	}
	
	///// J2EE meta data set up /////

	public void setEJBRefMetaData(jrun.j2ee.metadata.jrun.EJBRefMetaData ejbRefMetaData) {
		this.ejbRefMetaData = ejbRefMetaData;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

}
