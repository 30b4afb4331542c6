/*
 * Process-wide map from policy context id to policy configuration, shared by every factory
 * instance. The static initializer creates the single instance when the class loads, and every map
 * operation is synchronized on that instance.
 */
package jrun.security.authorization;

import java.util.HashMap;

import jrun.security.authorization.spi.PolicyConfigurationItfc;

public class JRunSecurityPolicyCache
{
    private static JRunSecurityPolicyCache cache_ = null;

    HashMap m_policyConfigurationCache = null;

    static {
        cache_ = new JRunSecurityPolicyCache();
    }

    public static JRunSecurityPolicyCache getInstance()
    {
        if (cache_ == null) {
            synchronized (JRunSecurityPolicyCache.class) {
                if (cache_ == null) {
                    cache_ = new JRunSecurityPolicyCache();
                }
            }
        }

        return cache_;
    }

    private JRunSecurityPolicyCache()
    {
        this.m_policyConfigurationCache = new HashMap();
    }

    public synchronized void addPolicy(PolicyConfigurationItfc pcfg)
    {
        // A second policy with the same context id replaces the first.
        this.m_policyConfigurationCache.put(pcfg.getPolicyContextId(), pcfg);
    }

    public synchronized PolicyConfigurationItfc getPolicy(String policyContextId)
    {
        // Null when no policy is stored under the id.
        return (PolicyConfigurationItfc)this.m_policyConfigurationCache.get(policyContextId);
    }

    public synchronized PolicyConfigurationItfc removePolicy(String policyContextId)
    {
        // Returns the removed policy, or null if none was stored.
        return (PolicyConfigurationItfc)this.m_policyConfigurationCache.remove(policyContextId);
    }

    public synchronized boolean contains(String policyContextId)
    {
        return this.m_policyConfigurationCache.containsKey(policyContextId);
    }
}
