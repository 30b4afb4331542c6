/*
 * Common view of an EJB reference that names a linked EJB and accepts a JNDI name.
 */
package jrun.j2ee.metadata;

public interface EJBLinkMetaData {

	public String getEJBLink();
	public void setJNDIName(String jndiName);
	
}
