/*
 * Loads an XML security policy file into metadata and serves policy configurations through the
 * process-wide JRunSecurityPolicyCache. The constructor flag picks the mode. In eager mode every
 * policy is built from the metadata up front. In lazy mode the cache starts empty, and a policy is
 * built from its metadata the first time contains or getPolicyConfiguration asks for its context
 * id. Every lookup checks the shared cache first and falls back to the metadata only in lazy mode.
 */
package jrun.security.authorization;

import java.net.URL;
import java.util.Iterator;

import jrun.security.JRunSecurityException;
import jrun.security.authorization.metadata.JRunSecurityPolicyMetaData;
import jrun.security.authorization.metadata.PolicyMetaData;
import jrun.security.authorization.spi.PolicyConfigurationFactoryItfc;
import jrun.security.authorization.spi.PolicyConfigurationItfc;

import solberel.logger.LoggerService;
import solberel.util.RB;
import solberel.xml.MetaDataException;

public class JRunPolicyConfigurationFactory
        implements PolicyConfigurationFactoryItfc
{
    /**
     * Classpath resource used when the requested policy file cannot be found through the context
     * class loader.
     */
    public static final String DEFAULT_SECURITY_POLICY = "SERVER-INF/jrun-security-policy.xml";
    private JRunSecurityPolicyMetaData m_securityPolicyMetaData;
    private URL m_policyFile = null;
    /**
     * True selects eager mode; false makes lookups build missing policies from the metadata on
     * demand.
     */
    private boolean m_loadCache = true;

    public JRunPolicyConfigurationFactory(boolean loadCache, String policyFile)
            throws JRunSecurityException
    {
        m_loadCache = loadCache;
        // The policy must load first, because initPolicyCache reads the metadata it fills.
        loadJRunSecurityPolicy(policyFile);
        if (m_loadCache)
            initPolicyCache();
    }

    private void loadJRunSecurityPolicy(String policyFile)
            throws JRunSecurityException
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // The file is resolved as a classpath resource, not a file-system path; if
        // "SERVER-INF/custom.xml" is missing, DEFAULT_SECURITY_POLICY is tried instead.
        m_policyFile = classLoader.getResource(policyFile);
        if ((m_policyFile == null) &&
                (!policyFile.equalsIgnoreCase(DEFAULT_SECURITY_POLICY))) {
            m_policyFile = classLoader.getResource(DEFAULT_SECURITY_POLICY);
        }

        m_securityPolicyMetaData = new JRunSecurityPolicyMetaData();
        try {
            m_securityPolicyMetaData.importXML(m_policyFile);
        }
        catch (MetaDataException mde) {
            // Parse errors become a JRunSecurityException carrying the parser's localized message,
            // so construction fails.
            throw new JRunSecurityException(RB.getString(this, "JRunPolicyConfigurationFactory.LoadPolicyFailure", mde.getLocalizedMessage()));
        }
    }

    private void initPolicyCache()
            throws JRunSecurityException
    {
        JRunSecurityPolicyCache.getInstance();
        Iterator _iter = null;
        // Each policy goes through addPolicy, so a context id already in the shared cache, for
        // instance from another factory, is kept rather than replaced. A build failure propagates
        // out of the constructor.
        _iter = this.m_securityPolicyMetaData.getPolicies();
        while (_iter.hasNext()) {
            PolicyConfigurationItfc _pcfg = JRunPolicyConfigurationHelper.createPolicyFromMetaData((PolicyMetaData)_iter.next());
            addPolicy(_pcfg);
        }
    }

    public boolean addPolicy(PolicyConfigurationItfc pc)
    {
        // In lazy mode, contains may itself build and cache the policy from metadata; then pc is
        // not stored and the metadata version is kept.
        if (!contains(pc.getPolicyContextId())) {
            JRunSecurityPolicyCache.getInstance().addPolicy(pc);

            PolicyMetaData _policyMetaData = JRunPolicyConfigurationHelper.createPolicyMetaData(pc);

            // The metadata copy is added only when the helper returns one.
            if (_policyMetaData != null) {
                this.m_securityPolicyMetaData.addPolicy(_policyMetaData);
            }

        }

        // Returns true whether or not pc was stored.
        return true;
    }

    public boolean contains(String policyContextId)
    {
        boolean _retVal = false;
        JRunSecurityPolicyCache _policyCache = JRunSecurityPolicyCache.getInstance();
        _retVal = _policyCache.contains(policyContextId);
        if (!_retVal) {
            if (!this.m_loadCache) {
                PolicyMetaData _policyMetaData = this.m_securityPolicyMetaData.getPolicyByContextId(policyContextId);

                if (_policyMetaData != null) {
                    try {
                        PolicyConfigurationItfc _pcfg = JRunPolicyConfigurationHelper.createPolicyFromMetaData(_policyMetaData);

                        _policyCache.addPolicy(_pcfg);
                    }
                    catch (JRunSecurityException se) {
                        LoggerService.createDefaultLogger().logError(se.getMessage());
                    }

                    // Reports true once metadata exists for the id, even if building the policy
                    // failed and only an error was logged.
                    _retVal = true;
                }
            }

        }

        return _retVal;
    }

    /**
     * Returns true whether or not a policy was cached under the id. In eager mode the metadata
     * entry is left in place.
     */
    public boolean deletePolicy(String policyContextId)
    {
        PolicyConfigurationItfc _pc = JRunSecurityPolicyCache.getInstance().removePolicy(policyContextId);
        // In lazy mode the metadata would build the policy again on the next lookup.
        if (!this.m_loadCache) {
            PolicyMetaData _policyMetaData = this.m_securityPolicyMetaData.getPolicyByContextId(policyContextId);
            if (_policyMetaData != null)
                _policyMetaData.remove();
        }

        return true;
    }

    public PolicyConfigurationItfc getPolicyConfiguration(String policyContextId)
    {
        PolicyConfigurationItfc _pcfg = null;
        JRunSecurityPolicyCache _policyCache = JRunSecurityPolicyCache.getInstance();
        _pcfg = _policyCache.getPolicy(policyContextId);
        if (_pcfg == null) {
            if (!this.m_loadCache) {
                PolicyMetaData _policyMetaData = this.m_securityPolicyMetaData.getPolicyByContextId(policyContextId);

                if (_policyMetaData != null) {
                    try {
                        _pcfg = JRunPolicyConfigurationHelper.createPolicyFromMetaData(_policyMetaData);

                        _policyCache.addPolicy(_pcfg);
                    }
                    catch (JRunSecurityException se) {
                        LoggerService.createDefaultLogger().logError(se.getMessage());
                    }
                }

            }

        }

        // Null when no policy exists for the id, or when lazy building failed.
        return _pcfg;
    }
}
