/*
 * Collects the methods of an exclude list; addMethod parents each method to this list and syncs
 * it, and getMethods iterates the stored list.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

public class ExcludeListMetaData extends DescriptionMetaData {

    private List methodMetaData;

    public ExcludeListMetaData() {
        methodMetaData = new ArrayList();
    }

    public void addMethod(MethodMetaData methodMetaData) {
        methodMetaData.setParent(this);
        methodMetaData.sync();
    }

    public Iterator getMethods() {
        return methodMetaData.iterator();
    }

}
