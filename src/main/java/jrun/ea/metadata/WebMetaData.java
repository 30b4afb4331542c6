package jrun.ea.metadata;

import solberel.xml.XMLMetaData;

/**
 * The web element of a module: the web module's URI in the application and its context root.
 */
public class WebMetaData extends XMLMetaData {

	private String webUri;
	private String contextRoot;

	public String getWebURI() {
		return webUri;
	}

	/**
	 * Both are kept as written in application.xml.
	 */
	public String getContextRoot() {
		return contextRoot;
	}

}
