/*
 * Groups one security constraint: an ordered list of web resource collections saying which
 * resources it covers, plus a single auth constraint and a single user-data constraint, each
 * replaced wholesale through its setter. The collection list is read through an iterator and
 * changed by appending, removing by position or clearing.
 */
package jrun.servlet.metadata;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 *
 * A wrapper for accessing <security-constraint> element of web.xml
 *
 */

public class SecurityConstraintMetaData extends XMLMetaData {

  private List webResourceCollectionMetaData;
  private AuthConstraintMetaData authConstraint;
  private UserDataConstraintMetaData userDataConstraint;

  public Iterator getWebResourceCollections() {
    return webResourceCollectionMetaData.iterator();
  }

  public void addWebResourceCollection(WebResourceCollectionMetaData webResourceCollectionMetaData) {
    this.webResourceCollectionMetaData.add(webResourceCollectionMetaData);
  }

  /**
   * Takes a zero-based index and returns the removed collection cast back to its element type.
   */
  public WebResourceCollectionMetaData removeWebResourceCollection(int index) {
    return (WebResourceCollectionMetaData)webResourceCollectionMetaData.remove(index);
  }

  public void clearWebResourceCollections() {
    webResourceCollectionMetaData.clear();
  }

  public AuthConstraintMetaData getAuthConstraint() {
    return authConstraint;
  }

  public void setAuthConstraint(AuthConstraintMetaData authConstraint) {
    this.authConstraint = authConstraint;
  }

  public UserDataConstraintMetaData getUserDataConstraint() {
    return userDataConstraint;
  }

  public void setUserDataConstraint(UserDataConstraintMetaData userDataConstraint) {
    this.userDataConstraint = userDataConstraint;
  }

}
