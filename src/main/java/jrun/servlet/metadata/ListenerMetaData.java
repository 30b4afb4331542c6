package jrun.servlet.metadata;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <listener> element of web.xml
 */

public class ListenerMetaData extends XMLMetaData {

    /**
     * A class name as text; nothing here loads or checks it.
     */
    private String listenerClass;

    public String getListenerClass() {
        return listenerClass;
    }

}
