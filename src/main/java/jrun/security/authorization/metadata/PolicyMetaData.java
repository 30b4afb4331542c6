/*
 * Metadata for one policy context: its id, which JRunSecurityPolicyMetaData matches without regard
 * to case, its scope, a list of policy statements and an optional unchecked policy whose
 * permissions getUncheckedPermissions passes through.
 */
package jrun.security.authorization.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class PolicyMetaData extends XMLMetaData
{

    private List policyStatementMetaData = new ArrayList();

    private String policyScope;
    private String policyId;

    private UncheckedPolicyMetaData uncheckedPolicyMetaData;

    public void setUncheckedPolicyMetaData(UncheckedPolicyMetaData uncheckedPolicyMetaData) {
        uncheckedPolicyMetaData.setParent(this);
    }

    public UncheckedPolicyMetaData getUncheckedPolicyMetaData() {
        return this.uncheckedPolicyMetaData;
    }

    public void addPolicyStatement(PolicyStatementMetaData policyStatement) {
        policyStatement.setParent(this);
    }

    public Iterator getPolicyStatements() {
        return policyStatementMetaData.iterator();
    }

    public String getPolicyScope() {
        return policyScope;
    }

    public void setPolicyScope(String policyScope) {
        this.policyScope = policyScope;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    /**
     * Returns null, not an empty iterator, when no unchecked policy is set, so callers must check
     * for null before iterating.
     */
    public Iterator getUncheckedPermissions() {
        Iterator _iter = null;
        if (uncheckedPolicyMetaData != null) {
            _iter = uncheckedPolicyMetaData.getPermissions();
        }
        return _iter;
    }
}
