package jrun.j2ee.metadata;

import solberel.xml.XMLMetaData;

/**
 * The icon element: small and large image file names.
 */
public class IconMetaData extends XMLMetaData {

	private String smallIcon;
	private String largeIcon;

	public String getSmallIcon() {
		return smallIcon;
	}

	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	public String getLargeIcon() {
		return largeIcon;
	}

	public void setLargeIcon(String largeIcon) {
		this.largeIcon = largeIcon;
	}

}
