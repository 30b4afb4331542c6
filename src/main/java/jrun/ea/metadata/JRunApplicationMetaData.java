package jrun.ea.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The vendor descriptor of an enterprise application (META-INF/jrun-application.xml): the
 * service files deployed with it.
 */
public class JRunApplicationMetaData extends XMLMetaData {

	private List services;

	public JRunApplicationMetaData() {
		super();
		// Made here so getServices never returns null, even when no service is listed.
		services = new ArrayList();
	}

	public Iterator getServices() {
		return services.iterator();
	}

}
