/*
 * Holds one init-param name and value pair, built either empty and then filled through setters, or
 * directly through the two-argument constructor; the description has no accessor.
 */
package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <init-param> element of web.xml
 */

public class InitParamMetaData extends XMLMetaData {

    private String paramName;
    private String paramValue;
    private String description;

    /**
     * Leaves both fields null until the setters run.
     */
    public InitParamMetaData() {
    }

    public InitParamMetaData(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

}
