package jrun.security.authorization.spi;

/**
 * A registry of policy configurations keyed by policy context id. Each id maps to at most one
 * configuration, because addPolicy returns false rather than replacing an existing one.
 */
public interface PolicyConfigurationFactoryItfc {

	/**
	 * Adds a new PolicyConfiguration to the authorization provider. Returns
	 * false if a PolicyConfiguration with the same PolicyContextId is defined
	 * already.
	 * 
	 * @param policy the PolicyConfiguration to add
	 * @return true if added with success
	 */
	public boolean addPolicy(PolicyConfigurationItfc policy);

	/**
	 * Returns true if a PolicyConfiguration with the given policyContextId
	 * exists in the provider.
	 * 
	 * @param policyContextId the id of the PolicyConfiguration
	 * @return true if exists
	 */
	public boolean contains(String policyContextId);

	/**
	 * Removes the PolicyConfiguration associated with the given
	 * policyContextId.
	 * 
	 * @param policyContextId the id of the PolicyConfiguration
	 * @return true if deleted with success
	 */
	public boolean deletePolicy(String policyContextId);

	/**
	 * Returns the PolicyConfiguration for the given policyContextId.
	 * 
	 * @param policyContextId the id of the PolicyConfiguration
	 * @return the PolicyConfiguration found
	 */
	public PolicyConfigurationItfc getPolicyConfiguration(String policyContextId);
}
