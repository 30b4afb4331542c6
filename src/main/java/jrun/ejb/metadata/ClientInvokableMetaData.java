package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jrun.deployment.DeploymentException;

/**
 * This class describes the metadata for all bean classes that can
 * be invoked on by a client (i.e. All Beans other than MDBs)
 */
public abstract class ClientInvokableMetaData extends EJBMetaData {

	private String home;
	private String remote;
	private String localHome;
	private String local;
	private List securityRoleRefMetaData = new ArrayList();
	/**
	 * Transient and null until setEjbIORDescriptors is called.
	 */
	private transient Set ejbIORDescriptors;

	/**
	 * Returns a String containg the name of the home interface for this ejb
	 */
	public String getHome() {
		return this.home;
	}

	/**
	 * Returns a String containing the name of the local interface for this bean
	 */
	public String getLocal() {
		return this.local;
	}

	/**
	 * Returns a String contining the name of the localhome interface of this bean
	 */
	public String getLocalHome() {
		return this.localHome;
	}

	/**
	 * Returns a String containing the name of the remote interface for this bean
	 */
	public String getRemote() {
		return this.remote;
	}

	/**
	 * Returns an Iterator over the SecurityRoleRef objects describing the
	 * security roles specific to this EJB.
	 */
	public Iterator getSecurityRoleRefs() {
		return this.securityRoleRefMetaData.iterator();
	}

	public Set getEjbIORDescriptors(){
		return ejbIORDescriptors;
	}

	public void setEjbIORDescriptors(Set ejbIORDescriptors){
		this.ejbIORDescriptors = ejbIORDescriptors;
	}

	/**
	 * Adds nothing to the base initialization.
	 */
	@Override
	public void init() throws DeploymentException {
		super.init();
	}

	/**
	 * Decided by localHome alone. A local interface with no localHome still reports false.
	 */
	public boolean isLocalInterfacesSupported(){
		return (localHome != null);
	}

	public boolean isMultiplexing() {
		// The jrun-specific metadata shares this simple class name, so it must be fully qualified.
		// A missing or differently typed object throws NullPointerException or ClassCastException.
		jrun.ejb.metadata.jrun.ClientInvokableMetaData clientInvokableMetaData = (jrun.ejb.metadata.jrun.ClientInvokableMetaData) getJRunMetaData();
		return clientInvokableMetaData.isMultiplexing();
	}

	public boolean isRemoteInterfacesSupported(){
		// Decided by home alone. A remote interface is not checked.
		return (home != null);
	}

	public void setHome(String home) {
		this.home = home;
	}

	/**
	 * Set the local attribute.
	 *
	 * @param local  A String observing the package.classname of this
	 * EJB's local interface.
	 */
	public void setLocal(String local) {
		this.local = local;
	}

	/**
	 * Set the localHome attribute.
	 *
	 * @param localHome  A String observing the package.classname of this
	 * EJB's local home interface.
	 */
	public void setLocalHome(String localHome) {
		this.localHome = localHome;
	}

	/**
	 * The flag is not stored here. It is written to the jrun-specific metadata, with the same
	 * casting rules as isMultiplexing.
	 */
	public void setMultiplexing(boolean multiplexing) {
		jrun.ejb.metadata.jrun.ClientInvokableMetaData clientInvokableMetaData = (jrun.ejb.metadata.jrun.ClientInvokableMetaData) getJRunMetaData();
		clientInvokableMetaData.setMultiplexing(multiplexing);
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

}
