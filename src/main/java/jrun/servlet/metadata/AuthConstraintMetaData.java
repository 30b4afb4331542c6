/*
 * Holds an auth-constraint as a description plus an ordered list of role name strings, which
 * callers read through an iterator and change by appending, removing by position or clearing.
 */
package jrun.servlet.metadata;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 *
 * A wrapper for accessing <auth-constraint> element of web.xml
 *
 */

public class AuthConstraintMetaData extends XMLMetaData {

  private String description;
  private List roleNames;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Iterator getRoleNames() {
    return roleNames.iterator();
  }

  public void addRoleName(String roleName) {
    roleNames.add(roleName);
  }

  /**
   * Takes a zero-based position and returns the removed role name cast back to String.
   */
  public String removeRoleName(int index) {
    return (String)roleNames.remove(index);
  }

  public void clearRoleNames() {
    roleNames.clear();
  }

}
