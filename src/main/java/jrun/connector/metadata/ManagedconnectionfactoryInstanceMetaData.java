package jrun.connector.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.pool.PoolMetaData;
import solberel.xml.XMLMetaData;

/**
 * One connection factory of a resource adapter, bound at its JNDI name, with its own config
 * properties, sign-on and connection pool.
 */
public class ManagedconnectionfactoryInstanceMetaData extends XMLMetaData {

	private String jndiName;
	private List configPropertyMetaData;
	private SecurityInfoMetaData securityInfoMetaData;
	private ConnectionPoolMetaData connectionPoolMetaData;

	/** True for the instance made when jrun-ra.xml names none. */
	private transient boolean defaultInstance;

	public ManagedconnectionfactoryInstanceMetaData() {
		super();
		// Made here so getConfigProperties never returns null.
		configPropertyMetaData = new ArrayList();
	}

	/**
	 * Gives the instance a pool, named after its JNDI name, when jrun-ra.xml set none.
	 */
	public void init() {
		// Making the pool first means a pool given without a name also takes the JNDI name; a null
		// JNDI name leaves the name null.
		if (connectionPoolMetaData == null)
			connectionPoolMetaData = new ConnectionPoolMetaData();
		if (connectionPoolMetaData.getName() == null)
			connectionPoolMetaData.setName(jndiName);
	}

	public String getJNDIName() {
		return jndiName;
	}

	/**
	 * A name set after init does not rename a pool that init already named.
	 */
	public void setJNDIName(String jndiName) {
		this.jndiName = jndiName;
	}

	public boolean isDefaultInstance() {
		return defaultInstance;
	}

	public void setDefaultInstance(boolean defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	public Iterator getConfigProperties() {
		return configPropertyMetaData.iterator();
	}

	public SecurityInfoMetaData getSecurityInfoMetaData() {
		return securityInfoMetaData;
	}

	/**
	 * Null until init has run.
	 */
	public PoolMetaData getConnectionPoolMetaData() {
		return connectionPoolMetaData;
	}

}
