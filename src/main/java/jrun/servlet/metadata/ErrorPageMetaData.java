/*
 * Holds one error-page entry as three strings, the error code, the exception type and the
 * location, read through getters only.
 */
package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <error-page> element of web.xml
 */

public class ErrorPageMetaData extends XMLMetaData {

    private String errorCode;
    private String exceptionType;
    private String location;

    public String getErrorCode() {
        return errorCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getLocation() {
        return location;
    }

}
