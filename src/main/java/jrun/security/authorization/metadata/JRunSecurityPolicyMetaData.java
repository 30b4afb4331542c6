/*
 * Top-level metadata over a list of PolicyMetaData that is searched by policy id without regard to
 * case; the constructor registers "JRun" through addAcronym.
 */
package jrun.security.authorization.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class JRunSecurityPolicyMetaData extends XMLMetaData
{
    private List policyMetaData = new ArrayList();

    public JRunSecurityPolicyMetaData() {
        addAcronym("JRun");
    }

    public void addPolicy(PolicyMetaData policyMetaData) {
        policyMetaData.setParent(this);
    }

    /**
     * Linear search over getPolicies(). _policy is reset to null after each mismatch, so a miss
     * returns null rather than the last policy seen. A null id throws NullPointerException as soon
     * as any policy is present.
     */
    public synchronized PolicyMetaData getPolicyByContextId(String id) {
        PolicyMetaData _policy = null;
        Iterator _iter = getPolicies();
        while (_iter.hasNext()) {
            _policy = (PolicyMetaData)_iter.next();
            if (id.equalsIgnoreCase(_policy.getPolicyId())) {
                break;
            }
            _policy = null;
        }
        return _policy;
    }

    public boolean containsPolicy(String id) {
        boolean _retVal = false;
        if (getPolicyByContextId(id) != null) {
            _retVal = true;
        }
        return _retVal;
    }

    public Iterator getPolicies() {
        return policyMetaData.iterator();
    }
}
