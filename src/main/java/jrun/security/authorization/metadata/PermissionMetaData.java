/*
 * Metadata for one permission, holding its name, its permission class name as a string, and a list
 * of action entries, each reached through plain getters and setters.
 */
package jrun.security.authorization.metadata;

import java.util.ArrayList;
import java.util.List;

import solberel.xml.XMLMetaData;

public class PermissionMetaData extends XMLMetaData
{

    private List actions = new ArrayList();

    private String permissionName;
    private String permissionClass;

    private transient Class permClass;

    /**
     * Stores the caller's list itself, so later changes to that list are seen through getActions;
     * until this is called, the list is an empty ArrayList.
     */
    public void setActions(List actions) {
        this.actions = actions;
    }

    public List getActions() {
        return this.actions;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return this.permissionName;
    }

    public void setPermissionClass(String permissionClass) {
        this.permissionClass = permissionClass;
    }

    public String getPermissionClass() {
        return this.permissionClass;
    }
}
