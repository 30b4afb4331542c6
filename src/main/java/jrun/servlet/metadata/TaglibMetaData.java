package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <taglib> element of web.xml
 */

public class TaglibMetaData extends XMLMetaData {

    /**
     * The taglib's URI and the location of its descriptor, both as text from web.xml.
     */
    private String taglibUri;
    private String taglibLocation;

}
