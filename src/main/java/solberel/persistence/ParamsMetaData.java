package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class ParamsMetaData extends XMLMetaData {

    private List paramMetaData;

    public ParamsMetaData() {
        paramMetaData = new ArrayList();
    }

    /**
     * Makes this object the param's parent, which syncs the param into this object's list. Params
     * keep the order in which they are added.
     */
    public void addParam(ParamMetaData paramMetaData) {
        paramMetaData.setParent(this);
    }

    public Iterator getParams() {
        return paramMetaData.iterator();
    }
}
