/*
 * Keeps the reference lists of a J2EE descriptor: EJB refs, environment entries, resource
 * environment refs and resource refs. Callers read them through iterators and name lookups. Once
 * setJRunMetaData has supplied the JRun-specific counterpart, init pairs each EJB ref, resource
 * env ref and resource ref with a JRun entry of the same name, creating missing ones. The JNDI and
 * other accessors on those references depend on that pairing, so init must run before them.
 */
package jrun.j2ee.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.deployment.DeploymentException;

public class J2EEMetaData extends DescriptionMetaData {

	protected static final String TRUE = "True";
	protected static final String FALSE = "False";

	private IconMetaData iconMetaData;
	private String displayName;
	/**
	 * The lists are raw, so every read casts each element to the expected metadata type.
	 */
	private List ejbRefMetaData;
	private List envEntryMetaData;
	private List resourceEnvRefMetaData;
	private List resourceRefMetaData;
	
	// jrun-specific meta data
	private transient jrun.j2ee.metadata.jrun.J2EEMetaData jrunMetaData;

	public J2EEMetaData() {
		super();
		ejbRefMetaData = new ArrayList();
		envEntryMetaData = new ArrayList();
		resourceEnvRefMetaData = new ArrayList();
		resourceRefMetaData = new ArrayList();
		// Registers the package prefix and acronyms with the base class.
		addPackagePrefix("jrun.j2ee.metadata");
		addAcronym("EJB");
		addAcronym("J2EE");
	}

	/**
	 * Sets this object as the given reference's parent.
	 */
	public void addEJBRef(EJBRefMetaData ejbRefMetaData) {
		ejbRefMetaData.setParent(this);
	}
	
	public void addEnvEntry(EnvEntryMetaData envEntryMetaData) {
		envEntryMetaData.setParent(this);
	}

	public void addResourceEnvRef(ResourceEnvRefMetaData resourceEnvRefMetaData) {
		resourceEnvRefMetaData.setParent(this);
	}

	public void addResourceRef(ResourceRefMetaData resourceRefMetaData) {
		resourceRefMetaData.setParent(this);
	}
	
	public void clearEJBRefs() {
		ejbRefMetaData.clear();
	}
	
	public void clearEnvEntries() {
		envEntryMetaData.clear();
	}
	
	public void clearResourceEnvRefs() {
		resourceEnvRefMetaData.clear();
	}
	
	public void clearResourceRefs() {
		resourceRefMetaData.clear();
	}

	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Linear scan that returns the first reference whose name equals the given one, or null if
	 * there is none. With duplicates, the earlier list entry wins. An element whose own name is
	 * null makes the equals call throw NullPointerException.
	 */
	public EJBRefMetaData getEJBRefByName(String name) {
		EJBRefMetaData result = null;
		EJBRefMetaData ejbRefMetaData = null;
		Iterator iterator = getEJBRefs();
		while (iterator.hasNext()) {
			ejbRefMetaData = (EJBRefMetaData)iterator.next();
			if (ejbRefMetaData.getEJBRefName().equals(name)) {
				result = ejbRefMetaData;
				break;
			}
		}
		return result;
	}

	/**
	 * The iterator is over the live list, so changing the list during iteration makes the iterator
	 * fail.
	 */
	public Iterator getEJBRefs() {
		return ejbRefMetaData.iterator();
	}
	
	public Iterator getEnvEntries() {
		return envEntryMetaData.iterator();
	}
	
	/**
	 * Same first-match scan as getEJBRefByName, keyed on the environment entry name.
	 */
	public EnvEntryMetaData getEnvEntryByName(String name) {
		EnvEntryMetaData result = null;
		EnvEntryMetaData envEntryMetaData = null;
		Iterator iterator = getEnvEntries();
		while (iterator.hasNext()) {
			envEntryMetaData = (EnvEntryMetaData)iterator.next();
			if (envEntryMetaData.getEnvEntryName().equals(name)) {
				result = envEntryMetaData;
				break;
			}
		}
		return result;
	}
	
	public IconMetaData getIconMetaData() {
		return iconMetaData;
	}

	public jrun.j2ee.metadata.jrun.J2EEMetaData getJRunMetaData() {
		return jrunMetaData;
	}
	
	public Iterator getResourceEnvRefs() {
		return resourceEnvRefMetaData.iterator();
	}
	
	public ResourceEnvRefMetaData getResourceEnvRefByName(String name) {
		ResourceEnvRefMetaData result = null;
		ResourceEnvRefMetaData resourceEnvRefMetaData = null;
		Iterator iterator = getResourceEnvRefs();
		while (iterator.hasNext()) {
			resourceEnvRefMetaData = (ResourceEnvRefMetaData)iterator.next();
			if (resourceEnvRefMetaData.getResourceEnvRefName().equals(name)) {
				result = resourceEnvRefMetaData;
				break;
			}
		}
		return result;
	}
	
	public ResourceRefMetaData getResourceRefByName(String name) {
		ResourceRefMetaData result = null;
		ResourceRefMetaData resourceRefMetaData = null;
		Iterator iterator = getResourceRefs();
		while (iterator.hasNext()) {
			resourceRefMetaData = (ResourceRefMetaData)iterator.next();
			if (resourceRefMetaData.getResRefName().equals(name)) {
				result = resourceRefMetaData;
				break;
			}
		}
		return result;
	}
	
	public Iterator getResourceRefs() {
		return resourceRefMetaData.iterator();
	}
	
	/**
	 * Requires setJRunMetaData to have been called, because each step dereferences jrunMetaData.
	 * The three pairing passes touch separate lists, so their order does not affect one another.
	 */
	public void init() throws DeploymentException {
		initEJBRefs();
		initResourceEnvRefs();
		initResourceRefs();
	}
	
	/**
	 * Pairs each EJB ref with its JRun counterpart by reference name. For a ref named "ejb/Cart"
	 * with no JRun entry, a new JRun EJBRefMetaData named "ejb/Cart" is created, added to
	 * jrunMetaData and attached. After this, getJNDIName on that ref reads from it.
	 */
	private void initEJBRefs() {
		EJBRefMetaData ejbRefMetaData = null;
		jrun.j2ee.metadata.jrun.EJBRefMetaData jrunEJBRefMetaData = null;
		Iterator iterator = getEJBRefs();
		while (iterator.hasNext()) {
			ejbRefMetaData = (EJBRefMetaData)iterator.next();
			jrunEJBRefMetaData = jrunMetaData.getEJBRefByName(ejbRefMetaData.getEJBRefName());
			// A missing counterpart is created under the same name so that every ref has one, and
			// the name keeps later lookups consistent.
			if (jrunEJBRefMetaData == null) {
				jrunEJBRefMetaData = new jrun.j2ee.metadata.jrun.EJBRefMetaData();
				jrunEJBRefMetaData.setEJBRefName(ejbRefMetaData.getEJBRefName());
				jrunMetaData.addEJBRef(jrunEJBRefMetaData);
			}
			// Attaches the counterpart whether it was found or created.
			ejbRefMetaData.setEJBRefMetaData(jrunEJBRefMetaData);
		}
	}
	
	/**
	 * Same pairing as initEJBRefs, keyed on the resource ref name.
	 */
	private void initResourceRefs() {
		ResourceRefMetaData resourceRefMetaData = null;
		jrun.j2ee.metadata.jrun.ResourceRefMetaData jrunResourceRefMetaData = null;
		Iterator iterator = getResourceRefs();
		while (iterator.hasNext()) {
			resourceRefMetaData = (ResourceRefMetaData)iterator.next();
			jrunResourceRefMetaData = jrunMetaData.getResourceRefByName(resourceRefMetaData.getResRefName());
			if (jrunResourceRefMetaData == null) {
				jrunResourceRefMetaData = new jrun.j2ee.metadata.jrun.ResourceRefMetaData();
				jrunResourceRefMetaData.setResRefName(resourceRefMetaData.getResRefName());
				jrunMetaData.addResourceRef(jrunResourceRefMetaData);
			}
			resourceRefMetaData.setResourceRefMetaData(jrunResourceRefMetaData);
		}
	}
	
	/**
	 * Same pairing as initEJBRefs, keyed on the resource environment ref name.
	 */
	private void initResourceEnvRefs() {
		ResourceEnvRefMetaData resourceEnvRefMetaData = null;
		jrun.j2ee.metadata.jrun.ResourceEnvRefMetaData jrunResourceEnvRefMetaData = null;
		Iterator iterator = getResourceEnvRefs();
		while (iterator.hasNext()) {
			resourceEnvRefMetaData = (ResourceEnvRefMetaData)iterator.next();
			jrunResourceEnvRefMetaData = jrunMetaData.getResourceEnvRefByName(resourceEnvRefMetaData.getResourceEnvRefName());
			if (jrunResourceEnvRefMetaData == null) {
				jrunResourceEnvRefMetaData = new jrun.j2ee.metadata.jrun.ResourceEnvRefMetaData();
				jrunResourceEnvRefMetaData.setResourceEnvRefName(resourceEnvRefMetaData.getResourceEnvRefName());
				jrunMetaData.addResourceEnvRef(jrunResourceEnvRefMetaData);
			}
			resourceEnvRefMetaData.setResourceEnvRefMetaData(jrunResourceEnvRefMetaData);
		}
	}
	
	/**
	 * Finds the entry by name, takes its position with List.indexOf and removes at that position,
	 * returning the removed entry. An unknown name yields index -1, so List.remove throws
	 * IndexOutOfBoundsException.
	 */
	public EJBRefMetaData removeEJBRef(String ejbRefName) {
		int index = ejbRefMetaData.indexOf(getEJBRefByName(ejbRefName));
		return (EJBRefMetaData)ejbRefMetaData.remove(index);
	}
	
	/**
	 * Same find-then-remove steps as removeEJBRef, by environment entry name.
	 */
	public EnvEntryMetaData removeEnvEntry(String envEntryName) {
		int index = envEntryMetaData.indexOf(getEnvEntryByName(envEntryName));
		return (EnvEntryMetaData)envEntryMetaData.remove(index);
	}

	public ResourceEnvRefMetaData removeResourceEnvRef(String resourceEnvRefName) {
		int index = resourceEnvRefMetaData.indexOf(getResourceEnvRefByName(resourceEnvRefName));
		return (ResourceEnvRefMetaData)resourceEnvRefMetaData.remove(index);
	}

	public ResourceRefMetaData removeResourceRef(String resourceRefName) {
		int index = resourceRefMetaData.indexOf(getResourceRefByName(resourceRefName));
		return (ResourceRefMetaData)resourceRefMetaData.remove(index);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setIconMetaData(IconMetaData iconMetaData) {
		iconMetaData.setParent(this);
	}

	/**
	 * Must be called before init, which reads and adds to this object.
	 */
	public void setJRunMetaData(jrun.j2ee.metadata.jrun.J2EEMetaData jrunMetaData) {
		this.jrunMetaData = jrunMetaData;
	}

}
