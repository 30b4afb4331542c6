/*
 * Metadata for one policy statement, holding a statement type string, a permission, and a list of
 * the security identities the statement applies to.
 */
package jrun.security.authorization.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class PolicyStatementMetaData extends XMLMetaData
{
    /**
     * GRANT and REVOKE are the type strings; setStatementType stores any value without checking it
     * against them.
     */
    public static final String GRANT = "grant";
    public static final String REVOKE = "revoke";
    private static final String[] statementType_values = { GRANT };
    private PermissionMetaData permissionMetaData;
    private List securityIdentityMetaData = new ArrayList();
    private String statementType;

    public void setStatementType(String statementType) {
        this.statementType = statementType;
    }

    public String getStatementType() {
        return this.statementType;
    }

    public void setPermissionMetaData(PermissionMetaData permissionMetaData) {
        permissionMetaData.setParent(this);
    }

    public PermissionMetaData getPermissionMetaData() {
        return this.permissionMetaData;
    }

    public void addSecurityIdentityMetaData(SecurityIdentityMetaData securityIdentityMetaData) {
        securityIdentityMetaData.setParent(this);
    }

    /**
     * The iterator runs straight over the internal list, so calling remove() through it changes
     * this statement.
     */
    public Iterator getSecurityIdentities() {
        return securityIdentityMetaData.iterator();
    }
}
