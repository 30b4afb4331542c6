/*
 * Holds three lists of reference entries (EJB, resource and resource environment), and each lookup
 * searches its list linearly by ref name. The add methods make this object the entry's parent. The
 * constructor registers the EJB acronym and this package's prefix with the XMLMetaData base.
 */
package jrun.j2ee.metadata.jrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * JRun-specific deployment descriptor data: the JNDI names that the standard references point at.
 * Entries are paired with the standard ones by their ref names.
 */
public class J2EEMetaData extends XMLMetaData {

	private List ejbRefMetaData;
	private List resourceRefMetaData;
	private List resourceEnvRefMetaData;

	public J2EEMetaData() {
		super();
		// The lists start empty, so before any entry exists the getters return empty iterators and
		// the lookups return null rather than failing.
		ejbRefMetaData = new ArrayList();
		resourceRefMetaData = new ArrayList();
		resourceEnvRefMetaData = new ArrayList();
		addAcronym("EJB");
		addPackagePrefix("jrun.j2ee.metadata.jrun");
	}

	public void addEJBRef(EJBRefMetaData ejbRefMetaData) {
		ejbRefMetaData.setParent(this);
	}

	public void addResourceRef(ResourceRefMetaData resourceRefMetaData) {
		resourceRefMetaData.setParent(this);
	}

	public void addResourceEnvRef(ResourceEnvRefMetaData resourceEnvRefMetaData) {
		resourceEnvRefMetaData.setParent(this);
	}

	public Iterator getEJBRefs() {
		return ejbRefMetaData.iterator();
	}

	public Iterator getResourceRefs() {
		return resourceRefMetaData.iterator();
	}

	public Iterator getResourceEnvRefs() {
		return resourceEnvRefMetaData.iterator();
	}

	/**
	 * The first entry with the given ref name, or null if there is none.
	 */
	public EJBRefMetaData getEJBRefByName(String name) {
		// The name must not be null, because equals is called on it, and entries whose ref name is
		// null never match. Among duplicates, the earliest in list order wins.
		Iterator iterator = getEJBRefs();
		while (iterator.hasNext()) {
			EJBRefMetaData ejbRef = (EJBRefMetaData)iterator.next();
			if (name.equals(ejbRef.getEJBRefName()))
				return ejbRef;
		}
		return null;
	}

	/**
	 * This is the same first-match search over resource refs by res-ref name, and a null name
	 * throws NullPointerException.
	 */
	public ResourceRefMetaData getResourceRefByName(String name) {
		Iterator iterator = getResourceRefs();
		while (iterator.hasNext()) {
			ResourceRefMetaData resourceRef = (ResourceRefMetaData)iterator.next();
			if (name.equals(resourceRef.getResRefName()))
				return resourceRef;
		}
		return null;
	}

	public ResourceEnvRefMetaData getResourceEnvRefByName(String name) {
		Iterator iterator = getResourceEnvRefs();
		while (iterator.hasNext()) {
			ResourceEnvRefMetaData resourceEnvRef = (ResourceEnvRefMetaData)iterator.next();
			if (name.equals(resourceEnvRef.getResourceEnvRefName()))
				return resourceEnvRef;
		}
		return null;
	}

}
