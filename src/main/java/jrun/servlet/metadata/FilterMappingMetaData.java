/*
 * Holds one filter-mapping entry: a filter name with a URL pattern or a servlet name, each a plain
 * string read through a getter and null by default.
 */
package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <filter-mapping> element of web.xml
 */

public class FilterMappingMetaData extends XMLMetaData {

    private String filterName;
    private String urlPattern;
    private String servletName;

    public String getFilterName() {
        return filterName;
    }

    public String getURLPattern() {
        return urlPattern;
    }

    public String getServletName() {
        return servletName;
    }

}
