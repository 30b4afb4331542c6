package jrun.connector.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The vendor descriptor of a resource adapter (jrun-ra.xml): the managed connection factory
 * instances to bind.
 */
public class JRunConnectionfactoryMetaData extends XMLMetaData {

	private List managedconnectionfactoryInstanceMetaData;

	public JRunConnectionfactoryMetaData() {
		super();
		// Made here so the iterator is never null; it is empty when jrun-ra.xml names no instance.
		managedconnectionfactoryInstanceMetaData = new ArrayList();
	}

	/**
	 * The iterator runs over the live list, so removing through it changes this metadata.
	 */
	public Iterator getManagedConnectionFactoryInstances() {
		return managedconnectionfactoryInstanceMetaData.iterator();
	}

}
