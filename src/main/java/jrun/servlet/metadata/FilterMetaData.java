/*
 * Holds one filter entry: its name, its class and its init parameters, with the parameters kept as
 * a List and exposed only as an Iterator. Display name and description have no accessors here.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <filter> element of web.xml
 */

public class FilterMetaData extends XMLMetaData {

    private String filterName;
    private String displayName;
    private String description;
    private String filterClass;
    private List initParamMetaData;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    public Iterator getInitParams() {
        // Never returns null: when no list is set, it returns an iterator over a fresh empty list.
        return (initParamMetaData == null) ? new ArrayList().iterator() : initParamMetaData.iterator();
    }

    public void setInitParams(List initParams) {
        // The list is stored as given, so later changes to it show through getInitParams.
        initParamMetaData = initParams;
    }

}
