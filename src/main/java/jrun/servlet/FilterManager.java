/*
 * Builds the ordered list of filter mappings for one web application and hands out filter chains
 * for requests. init collects mappings in a fixed order: security filters first, then the dynamic
 * class loader filter when reload is on, then web.xml mappings. The list index of each mapping is
 * its bit in the chain masks and fixes the order its filter runs in. getFilterChain marks the
 * mappings that match a request, reuses a cached FilterChain with an equal mask or builds one, and
 * returns it in place of the servlet. reload and destroy destroy the loaded filters.
 */
package jrun.servlet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jrun.servlet.metadata.FilterMappingMetaData;
import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.security.SecurityFilter;
import jrun.servlet.security.WebAppSecurity;

import solberel.logger.Logger;
import solberel.util.DynamicClassLoaderFilter;
import solberel.util.RB;

public class FilterManager {

  protected Logger logger;
  protected ClassLoader loader;
  protected ServletContext context;
  protected WebAppMetaData webAppMetaData;
  protected WebAppSecurity appSecurity;
  /**
   * Loaded filters by filter name, so a filter named in several mappings is created and
   * initialized once.
   */
  protected Hashtable filterObjects;
  /**
   * Mappings in creation order. A mapping's index is its bit position in the masks.
   */
  protected Vector filterMappings;
  /**
   * Number of mappings, set at the end of init. getFilterChain scans only this many.
   */
  protected int count = 0;

  /**
   * More mappings than this switch the masks from a long to a BitSet, since a long holds 64 bits.
   */
  public static final int MASK_BUCKET_SIZE = 64;
  /**
   * Built chains, searched linearly by mask.
   */
  protected Vector filterChains;

  protected FilterManager(ServletContext context,
                          Logger logger, ClassLoader loader) {
    this.context = context;
    this.logger = logger;
    this.loader = loader;
  }

  /**
   * Returns null when metadata is null or when init produced no mappings, so the caller can skip
   * filtering altogether.
   */
  public static FilterManager create(ServletContext context,
                                     WebAppMetaData metadata,
                                     WebAppSecurity appSecurity,
                                     Logger logger,
                                     ClassLoader loader) {
    FilterManager fm = null;
    if (metadata != null) {
      fm = new FilterManager(context, logger, loader);
      fm.init(metadata, appSecurity);
      if (fm.count() == 0) {
        fm = null;
      }
    }
    return fm;
  }

  public int count() {
    return count;
  }

  protected void init(WebAppMetaData metadata, WebAppSecurity appSecurity) {
    this.webAppMetaData = metadata;
    this.appSecurity = appSecurity;

    // New collections are made on every call, so a reload also drops the cached chains and starts
    // from empty state.
    filterObjects = new Hashtable();
    filterMappings = new Vector();
    filterChains = new Vector();

    // Walk Web Application Security list for registered filters
    //    1. Add entry to filterObjects Hashtable
    //    2. Create FilterMapping entry
    Iterator iterator = appSecurity.getSecurityFilters();
    // Security filters are registered by name and mapped by URL before anything else, so they get
    // the lowest indexes and run first.
    while (iterator.hasNext()) {
      FilterObject filterObj = (FilterObject)iterator.next();
      filterObjects.put(filterObj.getFilterName(), filterObj);
      // Create the mapping entry for the web application level security filter.
      String mapping = ((SecurityFilter)filterObj.getFilter()).getMapping();
      // Filter is for URL mapping
      int mapType = FilterMapping.URL_MAPPING;
      createMapping(mapping, mapType, filterObj);
    }

    //adds the DynamicClassLoaderFilter (DCLFilter) mapping "/*"
    //to the chain iff reload=true in jrun-web.xml
    createDynamicClassLoaderFilter(metadata);

    // Walk web.xml Filter Mapping list.
    //  1. Validate Mapping lookups in filter list
    //  2. Load filters if necessary and create mapping entry
    iterator = metadata.getFilterMappings();
    while (iterator.hasNext()) {
      FilterMappingMetaData mapping =(FilterMappingMetaData)iterator.next();
      String name = mapping.getFilterName();
      FilterMetaData filterMetadata = metadata.getFilter(name);
      if (filterMetadata == null) {
        // A mapping naming an undeclared filter is logged and skipped rather than failing init.
        logger.logWarning(RB.getString(this, "FilterManager.NoFilter", name));
        continue;
      }

      // Determine whether the mapping is for a servlet name or a URL
      // pattern.  NOTE: using servlet name takes precedence over URL
      // pattern mapping.
      int mapType = FilterMapping.SERVLET_NAME;
      // A servlet name takes precedence. A mapping that has both a servlet name and a URL pattern
      // matches by name only.
      String map = mapping.getServletName();
      if (mapping.getServletName() == null) {
        mapType = FilterMapping.URL_MAPPING;
        map = mapping.getURLPattern();
      }

      String className = filterMetadata.getFilterClass();
      if (className == null) {
        logger.logWarning(RB.getString(this, "FilterManager.NoFilterClass", name));
        continue;
      }

      // See if the filter has been loaded from a previous reference.
      FilterObject fo = (FilterObject)filterObjects.get(name);
      // Reuse an object already loaded, or registered as a security filter, under the same name.
      // Otherwise load and initialize it now.
      if (fo == null) {
        fo = loadFilter(name, className, filterMetadata);
      }

      // A failed load returns null, and the mapping is dropped.
      if (fo != null) {
        createMapping(map, mapType, fo);
      }
    }

    count = filterMappings.size();  // update our count
  }

  /**
   * Creates an FO instance of DCLFilter and adds mapping iff
   * reload=true in jrun-web.xml
   *
   */
  private void createDynamicClassLoaderFilter(WebAppMetaData metadata) {
    JRunWebAppMetaData jrunWebAppMetaData =
        (JRunWebAppMetaData)metadata.getJRunMetaData();
    // Only an explicit true reload flag adds the filter. Missing metadata or a missing flag leaves
    // the list unchanged. When added, it is mapped to every path.
    if (jrunWebAppMetaData == null || jrunWebAppMetaData.getReload() == null
        || !jrunWebAppMetaData.getReload()) {
      return;
    }
    FilterMetaData dclfMetaData = new FilterMetaData();
    dclfMetaData.setFilterName("DynamicClassLoaderFilter");
    dclfMetaData.setInitParams(new ArrayList());
    Filter dclFilter = new DynamicClassLoaderFilter();
    FilterObject dclfObject = new FilterObject(context, dclFilter,
                                               dclfMetaData, logger);
    createMapping("/*", FilterMapping.URL_MAPPING, dclfObject);
  }

  /**
   * Creates a mapping.
   */
  protected void createMapping(String map, int mapType, FilterObject fo) {
    FilterMapping fm = new FilterMapping(map, mapType, fo);
    filterMappings.addElement(fm);
    
    if (logger.isDebugEnabled()) {
      logger.logDebug(RB.getString(this,
                                   "FilterManager.CreatedFilter",
                                   fo, map));
    }
  }

  /**
   * Loads a filter.
   */
  protected FilterObject loadFilter(String name, String className,
                                    FilterMetaData filterMetadata) {
    FilterObject fo = null;
    try {

      Filter f = null;
      // The class is loaded and instantiated with its no-argument constructor through the web
      // application's loader. Any failure here or in the filter's own init is logged and yields
      // null.
      Object o = loader.loadClass(className).newInstance();
      if (!(o instanceof Filter)) {
        logger.logError(RB.getString(this,
                                     "FilterManager.NotFilter",
                                     name, className));
        fo = null;
      }
      else {
        f = (Filter)o;
        fo = new FilterObject(context, f, filterMetadata, logger);
        fo.init();
        // save loaded filter in the list
        filterObjects.put(name, fo);
      }

    }
    catch (Exception ex) {
      logger.logError(RB.getString(this,
                                   "FilterManager.FilterClassError",
                                   name), ex);
      fo = null;
    }

    return fo;
  }

  public Servlet getFilterChain(Servlet servlet, HttpServletRequest request) {
    // The path matched is the servlet path plus the path info, e.g. /app and /x/y give /app/x/y.
    String path = request.getServletPath();
    String info = request.getPathInfo();
    if (info != null) {
      path = path.concat(info);
    }

    String servletName = null;
    // The servlet name is known only for a ForwardRequest, so servlet-name mappings match only
    // such requests.
    if (request instanceof ForwardRequest) {
      servletName = ((ForwardRequest)request).getServletName();
    }

    long shortMask = 0;
    BitSet longMask = null;
    // Example: with count 3 and matches at indexes 0 and 2, shortMask ends as binary 101, which is
    // 5.
    if (count > MASK_BUCKET_SIZE) {
      longMask = new BitSet(count);
    }
    int numFilters = 0;

    for (int i = 0; i < count; i++) {
      FilterMapping fm = (FilterMapping)filterMappings.elementAt(i);
      boolean mapit = fm.applyMapping(path, servletName);
      if (mapit) {
        shortMask = setMask(shortMask, longMask, i);
        numFilters++;
      }
    }

    // With no match, the servlet itself is returned unwrapped.
    if (numFilters > 0) {
      // try and find a previously created FilterChain
      FilterChain chain = null;
      for (int i = 0; i < filterChains.size(); i++) {
        FilterChain fc = (FilterChain)filterChains.elementAt(i);
        if (fc.equals(shortMask, longMask)) {
          chain = fc;
          break;
        }
      }

      if (chain == null) {
        chain = new FilterChain(shortMask, longMask);
        // Walks the mask in ascending index order, so filters are added in mapping order.
        long bit = 0x01;
        for (int i = 0; i < count; i++) {
          boolean rc = false;
          if (longMask != null) {
            rc = longMask.get(i);
          }
          else {
            rc = ((shortMask & bit) != 0);
            bit <<= 1;
          }
          if (rc) {
            FilterMapping fm = (FilterMapping)filterMappings.elementAt(i);
            chain.addFilter(fm.getFilter());
          }
        }
        filterChains.addElement(chain);
      }

      // The chain cache is keyed by mask only. Pushing the servlet on the current thread lets a
      // cached chain serve whichever servlet is passed in.
      chain.init(servlet);
      servlet = chain;
    }

    return servlet;
  }

  /**
   * Sets the bit in whichever mask is in use. It returns the short mask because a long is passed
   * by value, so the caller must keep the result.
   */
  protected long setMask(long shortMask, BitSet longMask, int index) {
    if (longMask != null) {
      longMask.set(index);
    }
    else {
      long n = 1;
      n <<= index;
      shortMask |= n;
    }

    return shortMask;
  }

  /**
   * Destroys the old filters, then reruns init with the stored metadata and security, rebuilding
   * the mappings and chain cache through the new loader.
   */
  public void reload(ClassLoader loader) {
    // destroy previously loaded filters
    destroyFilters();

    logger.logInfo(RB.getString(this, "FilterManager.Reloading"));

    // init with new classloader
    this.loader = loader;
    init(webAppMetaData, appSecurity);
  }

  public void destroy() {
    clearChainCache();
    destroyFilters();
  }

  protected void clearChainCache() {
    filterChains.removeAllElements();
  }

  /**
   * Calls destroy on each filter held in filterObjects. FilterObject.destroy clears its filter, so
   * a repeated call does nothing.
   */
  protected void destroyFilters() {
    Enumeration myEnum = filterObjects.elements();
    while (myEnum.hasMoreElements()) {
      FilterObject fo = (FilterObject)myEnum.nextElement();
      fo.destroy();
    }
  }
}
