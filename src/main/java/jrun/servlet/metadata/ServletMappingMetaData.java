package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <servlet-mapping> element of web.xml
 */

public class ServletMappingMetaData extends XMLMetaData {

    private String servletName;
    private String urlPattern;
    /**
     * Set on the mappings of SERVER-INF/default-web.xml; transient, so it is never written to
     * web.xml.
     */
    private transient boolean isDefault;

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getURLPattern() {
        return urlPattern;
    }

    public void setURLPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    /**
     * Tells mappings from default-web.xml apart from the application's own; a mapping stays false
     * until setDefault(true).
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

}
