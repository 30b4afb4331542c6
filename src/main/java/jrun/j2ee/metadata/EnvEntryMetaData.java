/*
 * Holds one environment entry as three strings: name, value and type. The value is not converted
 * to the type here, and J2EEMetaData looks entries up by the name.
 */
package jrun.j2ee.metadata;

public class EnvEntryMetaData extends DescriptionMetaData {

	private String envEntryName;
	private String envEntryValue;
	private String envEntryType;
	
	public String getEnvEntryName() {
		return envEntryName;
	}

	public void setEnvEntryName(String name) {
		this.envEntryName = name;
	}

	public String getEnvEntryValue() {
		return envEntryValue;
	}

	public void setEnvEntryValue(String value) {
		this.envEntryValue = value;
	}

	public String getEnvEntryType() {
		return envEntryType;
	}
	
	public void setEnvEntryType(String type) {
		this.envEntryType = type;
	}

}
