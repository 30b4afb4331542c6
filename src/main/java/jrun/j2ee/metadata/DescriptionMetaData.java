package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * Base of the descriptor elements that may carry a description.
 */
public class DescriptionMetaData extends XMLMetaData {

	/**
	 * Stays null until setDescription is called.
	 */
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
