/*
 * Wraps one Filter with its metadata and serves as that filter's FilterConfig, supplying the
 * context and init parameters. init must run before the parameter getters, because it builds the
 * parameter table, and only then passes this object to the filter's own init. destroy calls the
 * filter's destroy at most once and logs a failure instead of throwing it.
 */
package jrun.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.InitParamMetaData;

import solberel.logger.Logger;

public class FilterObject implements FilterConfig {

  protected ServletContext context;
  protected Filter filter;
  protected Hashtable params;
  protected FilterMetaData metadata;
  protected Logger logger;

  public FilterObject(ServletContext context, Filter filter,
                      FilterMetaData metadata, Logger logger) {
    this.context = context;
    this.filter = filter;
    this.metadata = metadata;
    this.logger = logger;
  }

  public void init() throws ServletException {
    // A later parameter with the same name overwrites an earlier one. Hashtable rejects null keys
    // and values, so a parameter with a null name or value makes init throw.
    params = new Hashtable();
    if (metadata != null) {
      Iterator iterator = metadata.getInitParams();
      while (iterator.hasNext()) {
        InitParamMetaData param = (InitParamMetaData)iterator.next();
        params.put(param.getParamName(), param.getParamValue());
      }
    }
    filter.init(this);
  }


  public void destroy() {
    if (filter != null) {
      try {
        filter.destroy();
      }
      catch (Exception ex) {
        if (logger != null) {
          logger.logError("Error destroying filter: " +
                          metadata.getFilterName(), ex);
        }
      }
      // Cleared so that later destroy calls skip the filter and getFilter returns null.
      filter = null;
    }
  }


  public Filter getFilter() {
    return filter;
  }

  public String getFilterName() {
    return metadata.getFilterName();
  }

  public ServletContext getServletContext() {
    return context;
  }

  public Enumeration getInitParameterNames() {
    return params.keys();
  }

  public String getInitParameter(String name) {
    return (String)params.get(name);
  }

  public String toString() {
    return "[FilterObject name=" + metadata.getFilterName() +
                         " class=" + metadata.getFilterClass() + "]";
  }
}
