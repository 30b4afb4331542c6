package jrun.security.authorization.spi;

/**
 * Gives a caller both the policy configuration factory and the authorization agent from a single
 * provider.
 */
public interface AuthorizationProviderItfc {

	/**
	 * Returns the factory to get the policy configuration.
	 * 
	 * @return the policy configuration factory
	 */
	public PolicyConfigurationFactoryItfc getPolicyConfigurationFactory();

	/**
	 * Returns the authorization agent associated to the factory.
	 * 
	 * @return the authorization agent
	 */
	public AuthorizationItfc getAuthorizationAgent();
}
