package jrun.j2ee.metadata.jrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adds the JNDI names of the EJB local references, which only server-side modules have.
 */
public class ServerJ2EEMetaData extends J2EEMetaData {

	private List ejbLocalRefMetaData;

	public ServerJ2EEMetaData() {
		super();
		ejbLocalRefMetaData = new ArrayList();
	}

	public void addEJBLocalRef(EJBLocalRefMetaData ejbLocalRefMetaData) {
		ejbLocalRefMetaData.setParent(this);
	}

	public Iterator getEJBLocalRefs() {
		return ejbLocalRefMetaData.iterator();
	}

	/**
	 * The first local reference with the given ref name, or null if there is none.
	 */
	public EJBLocalRefMetaData getEJBLocalRefByName(String name) {
		Iterator iterator = getEJBLocalRefs();
		while (iterator.hasNext()) {
			EJBLocalRefMetaData ejbLocalRef = (EJBLocalRefMetaData)iterator.next();
			if (name.equals(ejbLocalRef.getEJBRefName()))
				return ejbLocalRef;
		}
		return null;
	}

}
