package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <mime-mapping> element of web.xml
 */

public class MimeMappingMetaData extends XMLMetaData {

    /**
     * Plain strings; nothing here changes case or checks format.
     */
    private String extension;
    private String mimeType;

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

}
