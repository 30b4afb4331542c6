/*
 * Holds a method permission: the role names allowed, an unchecked flag that defaults to false, and
 * the methods it covers. addMethod and addRoleName append to plain lists.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;

public class MethodPermissionMetaData extends DescriptionMetaData {

    private List roleNames;
    private boolean unchecked;
    private List methodMetaData;

    public MethodPermissionMetaData() {
        roleNames = new ArrayList();
        unchecked = false;
        methodMetaData = new ArrayList();
    }

    public void addMethod(MethodMetaData methodMetaData) {
        this.methodMetaData.add(methodMetaData);
    }

    public void addRoleName(String roleName) {
        // Duplicates are kept and insertion order is preserved, since roles go straight into an
        // ArrayList.
        roleNames.add(roleName);
    }

    public Iterator getMethods() {
        return methodMetaData.iterator();
    }

    public Iterator getRoleNames() {
        return roleNames.iterator();
    }

    public boolean isUnchecked() {
        return unchecked;
    }

    public void setUnchecked(boolean unchecked) {
        this.unchecked = unchecked;
    }

}
