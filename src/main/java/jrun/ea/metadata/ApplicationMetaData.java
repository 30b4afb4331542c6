/*
 * Holds the parsed application descriptor: the display name, the icon, the lists of modules and
 * security roles, and the vendor descriptor attached later through its setter.
 */
package jrun.ea.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;
import jrun.j2ee.metadata.IconMetaData;

/**
 * The application element of META-INF/application.xml: the modules of an enterprise application
 * and the security roles it declares.
 */
public class ApplicationMetaData extends DescriptionMetaData {

	private IconMetaData iconMetaData;
	private String displayName;
	/**
	 * Both lists are created in the constructor, so getModules yields an empty iterator, never
	 * null, when no module is declared.
	 */
	private List moduleMetaData;
	private List securityRoleMetaData;

	// vendor-specific meta data
	private transient JRunApplicationMetaData jrunApplicationMetaData;

	public ApplicationMetaData() {
		super();
		moduleMetaData = new ArrayList();
		securityRoleMetaData = new ArrayList();
		addPackagePrefix("jrun.j2ee.metadata");
	}

	public String getDisplayName() {
		return displayName;
	}

	public Iterator getModules() {
		return moduleMetaData.iterator();
	}

	/**
	 * Null until setJRunApplicationMetaData has been called.
	 */
	public JRunApplicationMetaData getJRunApplicationMetaData() {
		return jrunApplicationMetaData;
	}

	public void setJRunApplicationMetaData(JRunApplicationMetaData jrunApplicationMetaData) {
		this.jrunApplicationMetaData = jrunApplicationMetaData;
	}

}
