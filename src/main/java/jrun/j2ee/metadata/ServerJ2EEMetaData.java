/*
 * Adds local EJB references to the J2EE reference lists of its parent class. init runs the
 * parent's pairing first, then pairs each local reference with a JRun local-ref entry of the same
 * name, creating missing ones. The JRun metadata supplied through setJRunMetaData must be a JRun
 * ServerJ2EEMetaData for that step.
 */
package jrun.j2ee.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.deployment.DeploymentException;

public class ServerJ2EEMetaData extends J2EEMetaData {

	/**
	 * Raw list of local references; reads cast each element.
	 */
	private List ejbLocalRefMetaData;
	
	public ServerJ2EEMetaData() {
		super();
		ejbLocalRefMetaData = new ArrayList();
	}

	public void addEJBLocalRef(EJBLocalRefMetaData ejbLocalRef) {
		ejbLocalRef.setParent(this);
	}
	
	public void clearEJBLocalRefs() {
		ejbLocalRefMetaData.clear();
	}
	
	/**
	 * Linear scan returning the first local reference whose name matches, or null if none does.
	 */
	public EJBLocalRefMetaData getEJBLocalRefByName(String name) {
		EJBLocalRefMetaData result = null;
		EJBLocalRefMetaData ejbLocalRefMetaData = null;
		Iterator iterator = getEJBLocalRefs();
		while (iterator.hasNext()) {
			ejbLocalRefMetaData = (EJBLocalRefMetaData)iterator.next();
			if (ejbLocalRefMetaData.getEJBRefName().equals(name)) {
				result = ejbLocalRefMetaData;
				break;
			}
		}
		return result;
	}

	public Iterator getEJBLocalRefs() {
		return ejbLocalRefMetaData.iterator();
	}
	
	/**
	 * The parent's init runs first and needs the JRun metadata set, so a missing one fails there
	 * before local references are reached.
	 */
	public void init() throws DeploymentException {
		super.init();
		initEJBLocalRefs();
	}
	
	private void initEJBLocalRefs() {
		// The cast throws ClassCastException if the supplied JRun metadata is not a JRun
		// ServerJ2EEMetaData.
		jrun.j2ee.metadata.jrun.ServerJ2EEMetaData jrunServerJ2EEMetaData = (jrun.j2ee.metadata.jrun.ServerJ2EEMetaData)getJRunMetaData();
		EJBLocalRefMetaData ejbLocalRefMetaData = null;
		jrun.j2ee.metadata.jrun.EJBLocalRefMetaData jrunEJBLocalRefMetaData = null;
		Iterator iterator = getEJBLocalRefs();
		while (iterator.hasNext()) {
			ejbLocalRefMetaData = (EJBLocalRefMetaData)iterator.next();
			// A local reference named "ejb/LocalCart" with no JRun entry gets a new JRun
			// EJBLocalRefMetaData of that name, which is added and attached.
			jrunEJBLocalRefMetaData = jrunServerJ2EEMetaData.getEJBLocalRefByName(ejbLocalRefMetaData.getEJBRefName());
			if (jrunEJBLocalRefMetaData == null) {
				jrunEJBLocalRefMetaData = new jrun.j2ee.metadata.jrun.EJBLocalRefMetaData();
				jrunEJBLocalRefMetaData.setEJBRefName(ejbLocalRefMetaData.getEJBRefName());
				jrunServerJ2EEMetaData.addEJBLocalRef(jrunEJBLocalRefMetaData);
			}
			ejbLocalRefMetaData.setEJBLocalRefMetaData(jrunEJBLocalRefMetaData);
		}
	}

	/**
	 * Removes by list position, unlike the by-name removals of the parent. An index outside the
	 * list throws IndexOutOfBoundsException.
	 */
	public EJBLocalRefMetaData removeEJBLocalRef(int index) {
		return (EJBLocalRefMetaData)ejbLocalRefMetaData.remove(index);
	}

}
