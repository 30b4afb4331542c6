package jrun.j2ee.metadata.jrun;

import solberel.xml.XMLMetaData;

/**
 * The JNDI name that an EJB reference of the same ref name resolves to.
 */
public class EJBRefMetaData extends XMLMetaData {

	/**
	 * The key getEJBRefByName matches on; null never matches.
	 */
	private String ejbRefName;
	private String jndiName;

	public EJBRefMetaData() {
		super();
		// Registers EJB as an acronym with XMLMetaData, in line with the EJBRefName and JNDIName
		// spellings below.
		addAcronym("EJB");
	}

	public String getEJBRefName() {
		return ejbRefName;
	}

	public void setEJBRefName(String ejbRefName) {
		this.ejbRefName = ejbRefName;
	}

	public String getJNDIName() {
		return jndiName;
	}

	public void setJNDIName(String jndiName) {
		this.jndiName = jndiName;
	}

}
