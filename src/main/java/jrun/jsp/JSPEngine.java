/*
 * Serves as the JSP runtime of one web application. It turns page paths into servlet instances by
 * keeping one PageState per path, translating pages through JSPTranslator, loading the generated
 * classes from the output directory with a JSPClassLoader, and caching the resulting servlets. Tag
 * libraries are gathered at construction from the built-in descriptor, the taglib entries of
 * web.xml and the .tld files inside jars under /WEB-INF/lib, then looked up by resolved URI. The
 * constructor must run first, then configuration setters such as setOutputDir, then init(), which
 * eagerly translates and instantiates load-on-startup JSP servlets. The pages map and each
 * PageState serve as locks, and deletePageState takes a page's lock before the map's.
 */
package jrun.jsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jrun.jsp.compiler.JRunTagLibraryInfo;
import jrun.jsp.compiler.JSTTagLibraryInfo;
import jrun.jsp.compiler.TagLibraryException;
import jrun.jsp.runtime.JRunJspPage;
import jrun.jsp.runtime.JSTTag;
import jrun.servlet.JRunServletContext;
import jrun.servlet.WebApplication;
import jrun.servlet.WebApplicationService;
import jrun.servlet.metadata.InitParamMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.WebAppMetaData;

import solberel.compiler.JavaCompiler;
import solberel.util.RB;
import solberel.util.XMLReader;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class JSPEngine {
  /**
   * Key under which the built-in tag library is stored in taglibs and returned by
   * getStandardTagLibrary.
   */
  public final static String JSP_STL_URI = "http://java.sun.com/dtd/jsp_1_2";
  private ServletContext application;

  // URI to TagLibraryInfo objects
  private Map taglibs = new HashMap();

  // maps from UN-CANONICALIZED URI to the location specified in web.xml
  private Map explicitTaglibs = new HashMap();

  // list of canonicalized library URNs found in /WEB-INF/lib
  private List implicitTaglibs = new ArrayList();

  /**
   * Canonical path, or absolute path if canonicalizing fails; getBasePath prefixes every generated
   * file name with it.
   */
  private String outputDir;      // canonical
  /**
   * Page path to PageState. getPageState fills it lazily, deletePageState removes single entries,
   * and both change it only while holding its monitor.
   */
  private Map pages = new HashMap();
  private JSPTranslator jspTranslator;

  /**
   * Class name to loaded class, holding only page classes that implement JSTTag; loadClass fills
   * it and getLoadedJSTClass reads it.
   */
  private Map jstClasses = new Hashtable();
  private JavaCompiler javaCompiler;
  /**
   * Built from the output directory URL and handed to every JSPClassLoader that loadClass creates.
   */
  private CodeSource codeSource;
  private boolean keepGenerated = false;

  /**
   * Sentinel compared by identity: a page whose pdi is this object runs from a precompiled class,
   * and its .dep file is never read.
   */
  static final PageDependencyInfo PRECOMPILED_PDI =
    new PageDependencyInfo(null, null, null);
  private boolean translationDisabled = false;

  /**
   * Servlet name to a Hashtable of init parameters; preloadJSPs fills it from web.xml metadata and
   * reloadPage reads it.
   */
  private Map allInitParameters = new HashMap();

  //controls whether JSPTagLibraryInfo objects will cache tags for improved
  //performance
  private boolean cacheTags = true;

  private WebApplication webApp;
  /**
   * When true, getServlet replaces a cached servlet once servletCheckInterval milliseconds have
   * passed since its last check; both values come from the WebApplication when the context is a
   * JRunServletContext.
   */
  private boolean reload = false;
  private long servletCheckInterval = 1500;

  private boolean immediateRelease = false;


  public void setImmediateRelease(boolean immediateRelease) {
      this.immediateRelease = immediateRelease;
  }

  public boolean isImmediateRelease() {
      return immediateRelease;
  }


  /**
  * Called to initialize the JSP engine. The webappRoot parameter
  * specifies where to place JSP-related working files
  */
  JSPEngine(ServletContext application,
            String webappRoot) throws ServletException {
    this.application = application;
    if (application instanceof JRunServletContext) {
      webApp = ((JRunServletContext) application).getWebApplication();
      reload = webApp.getReload();
      servletCheckInterval = webApp.getServletCheckInterval();
    }

    // Tag libraries are registered before JSPTranslator receives this engine: first the built-in
    // one, then the web.xml mappings, then the .tld files found in jars.
    initBuiltInTagLibrary();
    findExplicitTaglibs();
    findImplicitTaglibs();

    // Default output directory; for example, webappRoot "/apps/shop" gives
    // "/apps/shop/WEB-INF/jsp" on Unix. A caller may replace it with setOutputDir before init.
    setOutputDir(webappRoot + File.separator + "WEB-INF" + File.separator + "jsp");

    jspTranslator = new JSPTranslator(application, this);

    String compiler = null;
    if (application instanceof JRunServletContext) {
      JRunServletContext context = (JRunServletContext) application;
      WebApplication webApp = context.getWebApplication();
      if (webApp instanceof WebApplicationService) {
	WebApplicationService webAppService = (WebApplicationService) webApp;
	compiler = webAppService.getCompiler();
      }
    }

    // Uses the compiler name from WebApplicationService when one is set; otherwise JavaCompiler
    // keeps its own default.
    javaCompiler = new JavaCompiler();
    if (compiler != null) {
      javaCompiler.setCompiler(compiler);
    }
  }

  /**
   * Must run after the constructor and any setters, because preloading translates and loads pages
   * with the settings in force; an IOException is wrapped as a ServletException.
   */
  void init() throws ServletException {
    try {
      preloadJSPs();
    } catch (IOException e) {
      throw new ServletException(e);
    }
  }

  public ServletContext getServletContext() {
    return application;
  }

  public JavaCompiler getJavaCompiler() {
    return javaCompiler;
  }

  public void setTranslationDisabled(boolean translationDisabled) {
    this.translationDisabled = translationDisabled;
  }

  void initBuiltInTagLibrary() throws ServletException {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // The descriptor is read through the context class loader and parsed under the fixed
    // JSP_STL_URI key.
    InputStream is = cl.getResourceAsStream("jrun/jsp/tags/jsp.tld");
    try {
      Object tli = new JRunTagLibraryInfo(this, "jsp", JSP_STL_URI, is);
      taglibs.put(JSP_STL_URI, tli);
    } catch (TagLibraryException pe) {
      throw new ServletException(pe);
    }
  }

  public boolean isKeepGenerated()
    { return keepGenerated; }
  public void setKeepGenerated(boolean keepGenerated)
    { this.keepGenerated = keepGenerated; }

  public boolean isCacheTags() {
    return cacheTags;
  }

  /**
   * Controls whether JSPTagLibraryInfo objects cache tags for performance. 
   * The default is true (tags will be cached).
   */
  public void setCacheTags(boolean cacheTags) {
    this.cacheTags = cacheTags;
  }

  /**
   * Creates the directory and any parents when missing, and throws if that fails. The new
   * codeSource applies to class loaders created afterwards.
   */
  public void setOutputDir(String outputDir) throws ServletException {
    File outputDirF = new File(outputDir);
    if (!outputDirF.exists()) {
      if (!outputDirF.mkdirs())
        throw new ServletException(new FileNotFoundException(outputDir));
    }
    try { this.outputDir = outputDirF.getCanonicalPath(); }
    catch (IOException ioe) { this.outputDir = outputDirF.getAbsolutePath(); }
    if (outputDir.charAt(outputDir.length() - 1) == File.separatorChar)
      this.outputDir = outputDir.substring(0, outputDir.length() - 1);
    try {
      codeSource = new CodeSource(outputDirF.toURL(), (Certificate[]) null);
    }
    catch (MalformedURLException e) { }
  }

  public String[] getJSTSuffixes() {
    return new String[] { ".jst" };
  }
  
  public String getBasePath(String className)
    { return getOutputDir() + File.separatorChar + className; }
  public String getOutputDir()
    { return outputDir; }

  /**
   * Takes the page's lock and then the map's lock. It removes the state and deletes the generated
   * files for the page; the .java source survives when keepGenerated is set. It does nothing when
   * no state exists.
   */
  public void deletePageState(String pagePath) {
    PageState ps = (PageState) pages.get(pagePath);
    if (ps == null) return;
    synchronized (ps) {
      synchronized (pages) {
        pages.remove(pagePath);
      }
      String base = getBasePath(ps.className);
      String suffixes[] = { ".class", ".dep", ".ct", ".lnt", ".tld" };
      for (int i = 0; i < suffixes.length; i++)
        new File(base + suffixes[i]).delete();
      if (!keepGenerated)
        new File(base + ".java").delete();
    }
  }

  /**
   * The first lookup is unsynchronized. The lookup is repeated under the pages lock, so a state
   * stored by another thread while this one waited is reused rather than replaced.
   */
  public PageState getPageState(String pagePath) throws IOException {
    PageState ps = (PageState) pages.get(pagePath);
    if (ps == null) {
      synchronized (pages) {
	if ((ps = (PageState) pages.get(pagePath)) == null) {
	  ps = new PageState(Utils.getPageClassName(pagePath), pagePath);

	  try {
	    // When translation is disabled or the context has no resource at the page path, the page
	    // can only run from a precompiled class.
	    if (translationDisabled ||
		application.getResource(ps.pagePath) == null) {

	      // Check if there is a precompiled version of the JSP in the class
	      // loader path or in the output directory where we write out
	      // generated java files. If so, disable translation
	      ClassLoader cl = Thread.currentThread().getContextClassLoader();
	      // For example, className "a.b.Page" gives "a/b/Page.class", which is looked for on the
	      // class loader and under outputDir.
	      String classResourceName =
		ps.className.replace('.', '/').concat(".class");
	      if (cl.getResource(classResourceName) != null ||
		  new File(outputDir, classResourceName).exists())
		ps.pdi = PRECOMPILED_PDI;
	      else
		throw new FileNotFoundException(ps.pagePath);
	    }
	  }
	  catch (MalformedURLException mue) {
	    // A MalformedURLException from getResource becomes unchecked, keeping only its message.
	    throw new RuntimeException(mue.getMessage());
	  }

	  File f;
	  // For a translatable page, dependency info saved earlier is read back from <base>.dep when
	  // that file exists; loadPDI yields null for an unreadable file, which leaves pdi null.
	  if (ps.pdi != PRECOMPILED_PDI &&
	      (f = new File(getBasePath(ps.className) + ".dep")).exists())
	      ps.pdi = loadPDI(f);
	  pages.put(pagePath, ps);
	}
      }
    }

    return ps;
  }

  public TagLibraryInfo getStandardTagLibrary() {
    return (TagLibraryInfo) taglibs.get(JSP_STL_URI);
  }


  /**
   * Retrieves a TagLibraryInfo object, resolving the passed in uri.
   * The pagePath argument is treated as path into which the uri is resolved.
   *
   * @param uri the uri
   * @param pagePath to resolve the uri against
   * @exception TagLibraryException if the tag library cannot be loaded
   */
  public TagLibraryInfo getTagLibraryInfo(String uri, String pagePath)
    throws TagLibraryException {

    // URNs from jar .tld files are already the exact keys in taglibs; any other uri goes through
    // the web.xml mapping or is resolved against the page.
    String resolved_uri = uri;
    if (!implicitTaglibs.contains(uri))
      resolved_uri = resolveTagLibraryURI(uri, pagePath);

    TagLibraryInfo tli = (TagLibraryInfo) taglibs.get(resolved_uri);
    if (tli == null) {
      // The lookup is repeated under the engine's lock, so each resolved uri gets at most one
      // library object built by this method.
      synchronized (this) {
	tli = (TagLibraryInfo) taglibs.get(resolved_uri);
	if (tli == null) {
	  try {
	    tli = new JRunTagLibraryInfo(this, null, uri, resolved_uri);
	    taglibs.put(resolved_uri, tli);
	  }
	  catch (TagLibraryException tnfe) {
	    // If the taglib we failed to find is a directory we are going
	    // to treat it as a JST tag library
	    String rp = application.getRealPath(resolved_uri);
	    if (rp == null || !new File(rp).isDirectory())
	      throw tnfe;
	    // A resolved uri that names a directory in the web application, such as "/tags", becomes a
	    // JST tag library instead of failing.
	    tli = new JSTTagLibraryInfo(uri, resolved_uri, this);
	    taglibs.put(resolved_uri, tli);
	  }
	}
      }
    }

    return tli;
  }

  /**
   * Resolve the URI to the path to the taglib.
   * 
   * The uri is first looked up in the taglib mappings of web.xml.
   * Relative results are resolved by passing them to Utils.expandURI.
   *
   * @param uri String referencing tag library.
   * @param pagePath path to the page to resolve against
   * @return the resolved path to tld
   */  
  public String resolveTagLibraryURI(String uri, String pagePath) {
    // Keys are the taglib-uri text exactly as written in web.xml, not canonicalized, so a page's
    // uri must match it character for character.
    String tld_uri = (String) explicitTaglibs.get(uri);
    if (tld_uri == null) {
      tld_uri = uri;
    } else {
      // A location taken from web.xml is resolved relative to web.xml itself, not to the page.
      pagePath = "/WEB-INF/web.xml";
    }
    // Absolute http URIs are returned as they are, without canonicalizing.
    if (tld_uri.startsWith("http://"))
      return tld_uri;

    if (tld_uri.charAt(0) != '/')
      tld_uri = Utils.expandURI(pagePath, tld_uri);
    return Utils.canonicalizeURI(tld_uri);
  }

  /**
   * Looks in the /WEB-INF/lib directory and parses all the tld files to find
   * implicitly available taglibs
   */
  private void findImplicitTaglibs() throws ServletException {
    // A null result means the directory has no listing, so there are no implicit libraries.
    Set resources = application.getResourcePaths("/WEB-INF/lib");
    if (resources == null) return;

    Iterator i = resources.iterator();
    while (i.hasNext()) {
      String path = (String) i.next();
      try {
        checkResourceForTaglibs(path);
      } catch (Exception e) {
	// Runtime exceptions pass through unwrapped and checked ones are wrapped; the first failing
	// jar aborts construction of the engine.
	if (e instanceof RuntimeException) throw (RuntimeException) e;
        throw new ServletException(e);
      }
    }
  }

  private void checkResourceForTaglibs(String res)
    throws IOException, TagLibraryException {
    InputStream in = application.getResourceAsStream(res);
    if (in == null) {
      System.out.println("getResourceAsStream("+res+") = null -- skipping");
      return;
    }
    JarInputStream jis = new JarInputStream(in);
    try {
      JarEntry je;
      while ((je = jis.getNextJarEntry()) != null) {
        String name = je.getName();
        // Matches entry names case-insensitively on both the prefix and the suffix, so
        // "META-INF/x.tld" and "meta-inf/tags/y.TLD" both qualify.
        if (name.regionMatches(true, 0, "META-INF", 0, 8) &&
            name.regionMatches(true, name.length() - 4, ".tld", 0, 4)) {
          // Prefix and uri are placeholders, since the library is registered under its own URN.
          // The no-op close keeps the parser from closing the jar stream while entries remain.
          JRunTagLibraryInfo tli =
            new JRunTagLibraryInfo(this, "mock_prefix", "mock_uri",
                                   new FilterInputStream(jis) {
				public void close() throws IOException {} });

	  // Skip past the current entry so that the next call to
	  // getNextJarEntry starts at the correct location. The stream
	  // itself stays open; it is closed in the finally block below.
	  jis.closeEntry();

          // The URN is listed so getTagLibraryInfo uses it without resolving. A later jar with the
          // same URN replaces the taglibs entry but adds the URN to the list again.
          implicitTaglibs.add(tli.getReliableURN());
          taglibs.put(tli.getReliableURN(), tli);
        }
      }
    } finally {
      jis.close();
    }
  }

  private void findExplicitTaglibs() throws ServletException {
    InputStream webXML = null;
    Exception e = null;
    try {
      // A missing web.xml means there are no explicit mappings, and it is not an error.
      webXML = application.getResourceAsStream("/WEB-INF/web.xml");
      if (webXML == null) return;

      InputSource in = new InputSource(webXML);
      // The same handler object acts as the entity resolver and receives the parse events.
      HandlerBase webXMLHandler = new WebXMLHandler();
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      parser.getParser().setEntityResolver(webXMLHandler);
      parser.parse(in, webXMLHandler);
    }
    catch (ParserConfigurationException pce) { e = pce; }
    catch (SAXException saxe) { e = saxe; }
    catch (IOException ioe) { e = ioe; }
    // Any configuration, parse or read failure is reported as one ServletException.
    if (e != null) throw new ServletException("Parsing web.xml failed.", e);
  }

  /**
   * Returns null when the file cannot be read or holds an unknown class.
   */
  private PageDependencyInfo loadPDI(File file) {
    PageDependencyInfo pdi = null;
    ObjectInputStream ois = null;
    Throwable e = null;
    try {
      ois = new ObjectInputStream(new FileInputStream(file));
      pdi = (PageDependencyInfo) ois.readObject();
    }
    catch (IOException ose) { e = ose; }
    catch (ClassNotFoundException cnfe) { e= cnfe; }
    finally {
      // Delete the file if there was an error, so it can be re-saved later.
      if (e != null) file.delete();

      if (ois != null) {
	try { ois.close(); }
	catch (IOException ioe) {}
      }
    }
    return pdi;
  }

  /**
   * Handler for web.xml which parses out the taglib elements.
   */
  class WebXMLHandler extends XMLReader {
    //<taglib>
    //  <taglib-uri>/templates-taglib</taglib-uri>
    //  <taglib-location>/WEB-INF/templates.tld</taglib-location>
    //</taglib>

    private boolean got_uri = false;
    private boolean got_location = false;
    /**
     * Text of the current taglib children. It is appended piece by piece, each piece trimmed,
     * because one element's text can arrive in several characters calls.
     */
    private String uri = "";
    private String location = "";

    public void startElement(String tag, AttributeList attrs)
      throws SAXException
    {
      // Every start tag resets both flags, so only text directly inside taglib-uri or
      // taglib-location is collected.
      got_uri = "taglib-uri".equals(tag);
      got_location = "taglib-location".equals(tag);
    }
    
    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      String stuff = new String(ch, start, length).trim();
      if (got_uri)
        uri += stuff;
      if (got_location)
        location += stuff;
    }

    public void endElement(String tag) {
      if (got_uri && "taglib-uri".equals(tag))
          got_uri = false;
      if (got_location && "taglib-location".equals(tag))
          got_location = false;
      // Each closing taglib stores one mapping and clears the buffers. A missing child is stored
      // as "", and a repeated uri keeps the later location.
      if ("taglib".equals(tag)) {
        explicitTaglibs.put(uri, location);
        got_uri = false;
        got_location = false;
        uri = "";
        location = "";
      }
    }
  }

  /**
   * Translates (if necessary) a JST page. Returns a flag indicating
   * if any translation was performed.
   */
  public boolean translateJST(String pagePath, JSTTagLibraryInfo tli)
    throws ServletException, IOException
  {
    boolean translated;
    // The cached servlet instance is dropped only when translation actually ran.
    if (translated = tli.getTranslator().translate(pagePath))
      dumpServlet(pagePath);

    return translated;
  }

  public Class loadClass(String pagePath) throws ClassNotFoundException {
    return loadClass(pagePath, Utils.getPageClassName(pagePath));
  }

  public Class loadClass(String pagePath, String className)
    throws ClassNotFoundException
  {
    Class cls = null;
    try {
      // A new JSPClassLoader is created on every call, with the output directory's codeSource.
      ClassLoader cl = new JSPClassLoader(className, this, codeSource);
      cls = cl.loadClass(className);
      if (JSTTag.class.isAssignableFrom(cls))
        jstClasses.put(className, cls);
    }
    catch (ClassNotFoundException cnfe) {
      // The state and generated files of a page whose class cannot be found are removed, so the
      // next request rebuilds them.
      deletePageState(pagePath);
      throw cnfe;
    }

    return cls;
  }

  /**
   * Destroys each cached instance under its page lock; the PageState entries themselves stay in
   * pages.
   */
  public void destroy() {
    Iterator iterator = pages.values().iterator();
    while (iterator.hasNext()) {
      PageState ps = (PageState) iterator.next();
      synchronized (ps) {
        if (ps.servlet != null) {
          ps.servlet.destroy();
          ps.servlet = null;
        }
      }
    }
  }

  Class getLoadedJSTClass(String name) {
    return (Class) jstClasses.get(name);
  }

  void translateJSP(String pagePath) throws IOException, ServletException {
    if (jspTranslator.translate(pagePath, false))
      dumpServlet(pagePath);
  }

  Servlet getServlet(String name, String pagePath)
    throws IOException, ServletException
  {
    PageState ps = getPageState(pagePath);
    synchronized (ps) {
      // Without reload, the instance is created once and kept. With reload and an interval of
      // 1500, a servlet last checked at 10000 is reused at 11000 and is destroyed and recreated at
      // 11500 or later.
      if (!reload) {
        if (ps.servlet == null)
          ps.servlet = loadServlet(name, pagePath);
      } else
	if (ps.servlet != null) {
	  long now = System.currentTimeMillis();
	  if (now - ps.lastReloadCheck >= servletCheckInterval) {
	    ps.servlet.destroy();
	    ps.servlet = loadServlet(name, pagePath);
	    ps.lastReloadCheck = now;
	  }
	} else
	  ps.servlet = loadServlet(name, pagePath);

      return ps.servlet;
    }
  }

  void translateJST(String pagePath) throws ServletException, IOException {
    // The directory part of the page serves as the library uri: "/tags/foo.jst" gives "/tags", and
    // "/foo.jst" gives "", which becomes ".".
    String uri = pagePath.substring(0, pagePath.lastIndexOf('/'));
    if (uri.equals("")) uri = ".";

    try {
      TagLibraryInfo tli = getTagLibraryInfo(uri, pagePath);
      if (tli instanceof JSTTagLibraryInfo)
        translateJST(pagePath, (JSTTagLibraryInfo) tli);
    } catch (TagLibraryException tle) {
      throw new ServletException(tle);
    }
  }

  /**
   * Destroys and forgets the cached instance, so the next getServlet loads the newly generated
   * class.
   */
  private void dumpServlet(String pagePath) throws IOException {
    PageState ps = getPageState(pagePath);
    synchronized (ps) {
      if (ps.servlet != null) {
        ps.servlet.destroy();
        ps.servlet = null;
      }
    }
  }

  /**
   * Counterpart of loadPDI: writes ps.pdi to <base>.dep and closes the stream even when writing
   * fails.
   */
  void storePDI(PageState ps) throws IOException {
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream
	(new FileOutputStream(getBasePath(ps.className) + ".dep"));
      oos.writeObject(ps.pdi);
    } finally { if (oos != null) oos.close(); }
  }

  private void preloadJSPs() throws IOException, ServletException {
    if (webApp == null)
      return;

    WebAppMetaData metaData = webApp.getWebAppMetaData();
    Iterator iterator = metaData.getServlets();
    while (iterator.hasNext()) {
      ServletMetaData s = (ServletMetaData) iterator.next();
      // Only web.xml servlets declared with a jsp-file are handled here.
      if (s.getJSPFile() != null) {
        String pagePath = s.getJSPFile();
        String name = s.getServletName();
        Iterator initParams = s.getInitParams();
        if (initParams != null) {
          Hashtable params = new Hashtable();
          Iterator param_iterator = initParams;
          while (param_iterator.hasNext()) {
            InitParamMetaData data =
	      (InitParamMetaData) param_iterator.next();
            params.put(data.getParamName(), data.getParamValue());
          }
          // Empty parameter sets are not stored, so reloadPage finds null and JSPServletConfig
          // substitutes an empty table.
          if (params.size() > 0) {
            allInitParameters.put(name, params);
          }
        }
        // Servlets with load-on-startup above 0 are translated and instantiated now; any other
        // value leaves them for the first request.
        if (s.getLoadOnStartup() > 0) {
          translateJSP(pagePath);
          getServlet(name, pagePath);
        }
      }
    }
  }

  private Servlet loadServlet(String name, String pagePath)
    throws ServletException
  {
    try {
      Class cls = loadClass(pagePath);
      return reloadPage(name, cls);
    } catch (ClassNotFoundException cnfe) {
      throw new ServletException
	(RB.getString(this, "JSPTranslator.CouldNotLoadClass", pagePath), cnfe);
    }
  }

  private Servlet reloadPage(String name, Class page_class)
    throws ServletException
  {
    Servlet servlet;
    try {
      servlet = (Servlet) page_class.newInstance();

      // A SingleThreadModel page is wrapped in a SingleThreadModelServletPool built from the same
      // class.
      if (servlet instanceof SingleThreadModel)
	servlet = new SingleThreadModelServletPool(10, servlet, page_class);
    } catch (InstantiationException ie) {
      throw new ServletException(RB.getString(this, "Translator.InstantiationException"), ie);
    } catch (IllegalAccessException iae) {
      throw new ServletException(RB.getString(this, "Translator.InstantiationException"), iae);
    }
    // Null when web.xml declared no parameters under this name, for example for pages served by
    // JSPServlet under their path.
    Hashtable initParams = (Hashtable) allInitParameters.get(name);
    JSPServletConfig config =
      new JSPServletConfig(name, application, initParams);
    
    // A JRunJspPage receives __init with the config before the standard init call.
    if (servlet instanceof JRunJspPage) 
    	((JRunJspPage) servlet).__init(config);
    	
    servlet.init(config);
    
    return servlet;
  }

}
