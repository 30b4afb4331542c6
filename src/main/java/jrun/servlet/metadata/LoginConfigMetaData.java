/*
 * Holds the login-config settings: the authentication method, the realm name and, for form login,
 * a nested entry with the login and error pages.
 */
package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <login-config> element of web.xml
 */

public class LoginConfigMetaData extends XMLMetaData {

    private String authMethod;
    private String realmName;
    private FormLoginConfigMetaData formLoginConfig;

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    /**
     * Null when no form-login-config is set; there is no setter for it here.
     */
    public FormLoginConfigMetaData getFormLoginConfig() {
        return formLoginConfig;
    }

}
