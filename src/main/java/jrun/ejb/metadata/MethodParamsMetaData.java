/*
 * Holds method parameter entries in order and exposes them as an iterator, a fresh array, or the
 * live list.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class MethodParamsMetaData extends XMLMetaData {

    private List methodParams;
    
    public MethodParamsMetaData() {
        super();
        methodParams = new ArrayList();
    }

    public Iterator getMethodParams() {
        return methodParams.iterator();
    }
    
    public Object[] getMethodParamArray() {
        return methodParams.toArray();
    }
    
    /**
     * Returns the stored list itself, so changes the caller makes alter this object.
     */
    public List getMethodParamList() {
        return methodParams;
    }

}
