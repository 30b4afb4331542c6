package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <run-as> element of web.xml
 */

public class RunAsMetaData extends XMLMetaData {

    private String description;
    /**
     * The role named by web.xml's run-as element.
     */
    private String roleName;

}
