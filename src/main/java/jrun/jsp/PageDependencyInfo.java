package jrun.jsp;

import java.io.Serializable;

/*
 * Contains the dependency information of a particular Page.
 *
 */
public class PageDependencyInfo implements Serializable{


	// The "dependencies" and "times" arrays are parallel arrays and MUST be
	// of same length.  Their contents are the dependent pages and their
	// corresponding last modified time respectively.  The page's name in
	// dependencies[] must be the same as used by the JSP Engine.
	String[] dependencies;
	/**
	 * Modification times parallel to dependencies; -1 when the time could not be read.
	 */
	long[] times;
    String[] jsts;

    /**
     * Format marker; Translator.needsTranslating retranslates any page whose info has a version
     * other than 7.
     */
    int version;

	PageDependencyInfo(String[] dependencies, long[] times, String[] jsts){
		this.dependencies = dependencies;
		this.times = times;
		this.jsts = jsts;
		// Always 7 for objects built here, matching the check in Translator.needsTranslating.
		this.version = 7;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		String nl = System.getProperty("line.separator");
		sb.append("Page Dependencies: ").append(nl);
		sb.append("Page URI - Last Modified Time ").append(nl);
		for(int i=0; i<dependencies.length; i++){
			sb.append(dependencies[i]);
			sb.append(" - ");
			sb.append(times[i]).append(nl);
		}
		return sb.toString();
	}
}
