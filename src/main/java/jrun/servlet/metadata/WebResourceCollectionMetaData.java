/*
 * Describes one web resource collection: a name, a description and two ordered string lists, the
 * URL patterns it covers and the HTTP methods it applies to. HTTP methods are exposed only through
 * an iterator, while getUrlPatterns hands back the list object itself, so changes made through
 * that list are seen by this instance.
 */
package jrun.servlet.metadata;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 *
 * A wrapper for accessing <web-resource-collection> element of web.xml
 *
 */

public class WebResourceCollectionMetaData extends XMLMetaData {

  private String webResourceName;
  private String description;
  private List urlPatterns;
  private List httpMethods;

  public String getWebResourceName() {
    return webResourceName;
  }

  public void setWebResourceName(String webResourceName) {
    this.webResourceName = webResourceName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Iterator getHttpMethods() {
    return httpMethods.iterator();
  }

  public void addHttpMethod(String httpMethod) {
    httpMethods.add(httpMethod);
  }

  /**
   * Takes a zero-based index and returns the removed method name.
   */
  public String removeHttpMethod(int index) {
    return (String)httpMethods.remove(index);
  }

  public void clearHttpMethods() {
    httpMethods.clear();
  }

  public List getUrlPatterns() {
    return urlPatterns;
  }

  public void addUrlPattern(String urlPattern) {
    urlPatterns.add(urlPattern);
  }

  public String removeUrlPattern(int index) {
    return (String)urlPatterns.remove(index);
  }

  public void clearUrlPatterns() {
    urlPatterns.clear();
  }

}
