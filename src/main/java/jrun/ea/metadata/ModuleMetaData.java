package jrun.ea.metadata;

import solberel.xml.XMLMetaData;

/**
 * One module element of application.xml: exactly one of connector, ejb, java or web is set, with
 * an optional alternate deployment descriptor.
 */
public class ModuleMetaData extends XMLMetaData {

	private String connector;
	private String ejb;
	private String java;
	/**
	 * Web is an element with its own fields; the other kinds are a single string each.
	 */
	private WebMetaData webMetaData;
	private String altDd;

	public String getConnector() {
		return connector;
	}

	public String getEJB() {
		return ejb;
	}

	public String getJava() {
		return java;
	}

	public WebMetaData getWebMetaData() {
		return webMetaData;
	}

	/**
	 * Null when the module names no alternate descriptor.
	 */
	public String getAltDD() {
		return altDd;
	}

}
