package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * The connector element of META-INF/ra.xml (JCA 1.0), with the managed connection factory
 * instances that jrun-ra.xml adds.
 */
public class ConnectorMetaData extends DescriptionMetaData {

	private String displayName;
	private String vendorName;
	private String specVersion;
	private String eisType;
	private String version;
	private ResourceadapterMetaData resourceadapterMetaData;

	// vendor-specific meta data
	private transient JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData;

	public String getDisplayName() {
		return displayName;
	}

	public ResourceadapterMetaData getResourceadapterMetaData() {
		return resourceadapterMetaData;
	}

	/**
	 * Not serialized with the rest; it must be set before init, which passes it on.
	 */
	public void setJRunConnectionfactoryMetaData(JRunConnectionfactoryMetaData jrunConnectionfactoryMetaData) {
		this.jrunConnectionfactoryMetaData = jrunConnectionfactoryMetaData;
	}

	/**
	 * Hands the instances of jrun-ra.xml to the resource adapter, which makes a default one when
	 * there are none.
	 */
	public void init() {
		// The instances go over before init, so the default one is made only when jrun-ra.xml gave
		// none.
		resourceadapterMetaData.setJRunMCFInstances(jrunConnectionfactoryMetaData, displayName);
		resourceadapterMetaData.init();
	}

}
