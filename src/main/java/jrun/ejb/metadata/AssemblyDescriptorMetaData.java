package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.SecurityRoleMetaData;

import solberel.xml.XMLMetaData;

/**
 * This object is used to store information about the
 * assembly-descriptor elements present in the ejb-jar
 * descriptor file.
 */
public class AssemblyDescriptorMetaData extends XMLMetaData {
	// A List of SecurityRoleMetaData objects.
	private List securityRoleMetaData = new ArrayList();

	// A List of MethodPermissionMetaData objects.
	private List methodPermissionMetaData = new ArrayList();

	// A List of ContainerTransactionMetaData objects.
	private List containerTransactionMetaData = new ArrayList();

	// An ExcludeListMetaData object.
	private ExcludeListMetaData excludeListMetaData;


	/**
	 * SecurityRoleMetaData lives in jrun.j2ee.metadata, not in this package. The prefix is added
	 * as soon as the object is built.
	 */
	public AssemblyDescriptorMetaData() {
		addPackagePrefix("jrun.j2ee.metadata");
	}

	/**
	 * The add methods keep descriptor order and do not remove duplicates.
	 */
	public void addContainerTransaction(ContainerTransactionMetaData containerTransactionMetaData) {
		this.containerTransactionMetaData.add(containerTransactionMetaData);
	}

	public void addMethodPermissions(MethodPermissionMetaData methodPermissionMetaData) {
		this.methodPermissionMetaData.add(methodPermissionMetaData);
	}

	public void addSecurityRole(SecurityRoleMetaData securityRoleMetaData) {
		this.securityRoleMetaData.add(securityRoleMetaData);
	}

	/**
	 * Returns an Iterator object containing ContainerTransactionMetaData
	 * objects indicating the allowed transaction attributes for each method
	 * of the corresponding bean. MethodMetaData objects for a given container
	 * transaction can be acquired by calling the ContainerTransactionMetaData.getMethods
	 * method.
	 */
	public Iterator getContainerTransactions() {
		// The iterator runs over the live list, so removing through it changes this descriptor.
		return containerTransactionMetaData.iterator();
	}

	/**
	 * Returns an ExcludeListMetaData object. This object contains a list of
	 * MethodMetaData objects corrsponding to the items in the exclude list of
	 * the deployment descriptor.
	 */
	public ExcludeListMetaData getExcludeListMetaData() {
		// Null until setExcludeListMetaData is called.
		return this.excludeListMetaData;
	}

	public Iterator getMethodPermissions() {
		return methodPermissionMetaData.iterator();
	}

	/**
	 * Returns an Iterator object containing the list of
	 * SecurityRoleMetaData objects for each of the security roles used
	 * within the contents of the deployment descriptor
	 */
	public Iterator getSecurityRoles() {
		return securityRoleMetaData.iterator();
	}

	public void setExcludeListMetaData(ExcludeListMetaData excludeListMetaData) {
		// The field is assigned before setParent, so a null argument is stored and then throws
		// NullPointerException.
		this.excludeListMetaData = excludeListMetaData;
		excludeListMetaData.setParent(this);
	}

}
