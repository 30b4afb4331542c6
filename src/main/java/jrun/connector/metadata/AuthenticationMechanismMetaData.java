package jrun.connector.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * An authentication mechanism a resource adapter supports.
 */
public class AuthenticationMechanismMetaData extends DescriptionMetaData {

	/**
	 * Both are kept as the descriptor names them.
	 */
	private String authenticationMechanismType;
	private String credentialInterface;

}
