/*
 * Metadata naming one or more identities and whether they are roles or users; getType turns the
 * identityType string into a PolicyConfigurationItfc identity constant on its first call and
 * caches the result.
 */
package jrun.security.authorization.metadata;

import java.util.ArrayList;
import java.util.List;

import jrun.security.authorization.spi.PolicyConfigurationItfc;

import solberel.xml.XMLMetaData;

public class SecurityIdentityMetaData extends XMLMetaData
{
    public static final String ROLE_IDENTITY = "role";

    public static final String USER_IDENTITY = "user";
    private static final String[] identityType_values  =  {ROLE_IDENTITY, USER_IDENTITY};
    private List identityNames = new ArrayList();
    private String identityType;
    private transient int type = -1;

    public List getIdentityNames() {
        return this.identityNames;
    }

    public void setIdentityNames(List identityNames) {
        this.identityNames = identityNames;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    /**
     * The value -1 marks the type as not yet computed; calling setIdentityType after the first
     * getType does not trigger a new computation.
     */
    public int getType() {
        if (type == -1) {
            initType();
        }
        return type;
    }

    // 1 = role identity, 2 = user identity
    private synchronized void initType() {
        // Only "role", in any letter case, gives ROLE_IDENTITY; "user", any other string and null
        // all fall through to USER_IDENTITY.
        if (this.identityType != null && this.identityType.equalsIgnoreCase(ROLE_IDENTITY))  {

            this.type = PolicyConfigurationItfc.ROLE_IDENTITY;
        }
        else {
            this.type = PolicyConfigurationItfc.USER_IDENTITY;
        }
    }
}
