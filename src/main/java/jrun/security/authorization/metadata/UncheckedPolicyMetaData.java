/*
 * Metadata for a policy's unchecked section, whose PermissionMetaData list is read through
 * getPermissions.
 */
package jrun.security.authorization.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class UncheckedPolicyMetaData extends XMLMetaData
{
    private List permissionMetaData = new ArrayList();

    public Iterator getPermissions() {
        return permissionMetaData.iterator();
    }

    public void addPermission(PermissionMetaData p) {
        p.setParent(this);
    }
}
