/*
 * Keeps interceptor names as strings, in the order they were added.
 */
package jrun.ejb.metadata.jrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class InterceptorsMetaData extends XMLMetaData {

  //
  // Private Members
  //

  private List interceptors = new ArrayList();

  //
  // Public Methods
  //

  public Iterator getInterceptors() {
    return interceptors.iterator();
  }

  public void addInterceptor(String interceptor) {
    // Duplicates and null are stored as given, since ArrayList accepts both.
    interceptors.add(interceptor);
  }
}
