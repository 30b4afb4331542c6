/*
 * Decides whether one filter mapping applies to a request, by URL pattern or by servlet name, and
 * gives access to the mapped filter.
 */
package jrun.servlet;

import java.io.File;

import javax.servlet.Filter;

public class FilterMapping {

  public static final int URL_MAPPING = 0;
  public static final int SERVLET_NAME = 1;

  protected String map;
  protected int type;
  protected FilterObject filter;

  public FilterMapping(String map, int type, FilterObject filter) {
    this.map = map;
    this.type = type;
    this.filter = filter;
  }

  public Filter getFilter() {
    return filter.getFilter();
  }

  public boolean applyMapping(String requestPath, String servletName) {
    boolean rc = false;

    switch (type) {
      case URL_MAPPING:
        // null request path is a null filter mapping getting applied
        if (requestPath != null) {
          // check most likely case - exact match
          if (requestPath.equals(map)) {
            rc = true;
          }
          // check for root directory wildcard
          else if (map.equals("/*")) {
            rc = true;
          }
          // check for partial hierarchical wildcard
          else if (map.endsWith("/*")) {
            String p = requestPath;

            while (true) {
              if (File.separatorChar == '\\') {
                if (map.equalsIgnoreCase(p + "/*")) {
                  rc = true;
                  break;
                }
              }
              else {
                if (map.equals(p + "/*")) {
                  rc = true;
                  break;
                }
              }

              // When no slash is left in p, the loop ends without a match.
              int slash = p.lastIndexOf("/");
              if (slash < 0) {
                break;
              }
              p = p.substring(0, slash);
            }
          }
          // check for extension
          else if (map.startsWith("*.")) {
            // Needs both a slash and a dot in the path. The extension is everything after the last
            // dot, e.g. /x/page.jsp is compared with *.jsp.
            int slash = requestPath.lastIndexOf("/");
            int dot = requestPath.lastIndexOf(".");
            if (slash >= 0 && dot >= 0) {
              if (File.separatorChar == '\\') {
                rc = map.equalsIgnoreCase("*." +
                                          requestPath.substring(dot+1));
              }
              else {
                rc = map.equals("*." + requestPath.substring(dot+1));
              } 
            }
          }
        }
        break;

      case SERVLET_NAME:
        // A servlet name match is exact and case-sensitive, and a null name never matches.
        if (servletName != null) {
          rc = servletName.equals(map);
        }
        break;
    }
    return rc;
  }

  public String toString() {
    return map;
  }
}
