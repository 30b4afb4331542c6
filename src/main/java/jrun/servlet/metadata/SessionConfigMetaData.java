package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <session-config> element of web.xml
 */

public class SessionConfigMetaData extends XMLMetaData {

    /**
     * In minutes; null when web.xml gives none.
     */
    private Integer sessionTimeout;

    /**
     * Boxed so that a missing timeout stays apart from a timeout of zero minutes.
     */
    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

}
