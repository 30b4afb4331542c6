package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <user-data-constraint> element of web.xml
 */

public class UserDataConstraintMetaData extends XMLMetaData {

    private String description;
    private String transportGuarantee;

    /**
     * Null until set; the text is returned as written, with no case folding.
     */
    public String getTransportGuarantee() {
        return transportGuarantee;
    }

}
