package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * The icon element: small and large image file names.
 */
public class IconMetaData extends XMLMetaData {

	/**
	 * Image file names, small and large; either may be null.
	 */
	private String smallIcon;
	private String largeIcon;

}
