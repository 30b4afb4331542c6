package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <form-login-config> element of web.xml
 */

public class FormLoginConfigMetaData extends XMLMetaData {

    /**
     * Both pages are plain strings, null until set; nothing here checks them.
     */
    private String formLoginPage;
    private String formErrorPage;

    public String getFormLoginPage() {
        return formLoginPage;
    }

    public String getFormErrorPage() {
        return formErrorPage;
    }

}
