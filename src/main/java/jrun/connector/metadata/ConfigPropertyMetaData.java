package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * A config-property of a resource adapter: the bean property of the managed connection factory,
 * its wrapper type and value.
 */
public class ConfigPropertyMetaData extends DescriptionMetaData {

	/**
	 * The value is held as text; the type names the wrapper class it stands for.
	 */
	private String configPropertyName;
	private String configPropertyType;
	private String configPropertyValue;

	public String getPropName() {
		return configPropertyName;
	}

	public String getPropType() {
		return configPropertyType;
	}

	public String getPropValue() {
		return configPropertyValue;
	}

}
