package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * A security permission a resource adapter asks for.
 */
public class SecurityPermissionMetaData extends DescriptionMetaData {

	/**
	 * The permission is kept as written; nothing here parses it.
	 */
	private String securityPermissionSpec;

}
