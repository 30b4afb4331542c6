package jrun.jsp.compiler;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jrun.jsp.JSPEngine;
import jrun.servlet.JRunServletContext;
import jrun.servlet.WebApplication;

import solberel.util.ReflectionMessageException;
import solberel.util.SAXReflectionHandler;
import solberel.util.XMLReader;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * <code>TagLibraryInfo</code> is used during compilation of a JSP
 * page to retrieve information about the tag(s) defined in the tag
 * library.  Therefore, the class expects to be constructed from a
 * Tag Library Description file (.tld file).
 */

public class JRunTagLibraryInfo extends TagLibraryInfo {

  /**
   * One parser is shared by every instance and built once when the class loads; validation is off,
   * so a TLD's DOCTYPE is not enforced, and any failure here prevents the class from loading.
   */
  private static SAXParser parser;

  static {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      parser = factory.newSAXParser();
    } catch(Exception e) {
      throw new RuntimeException("Couldn't instantiate XML parser: " + e);
    }
  }

  protected ServletContext application;
  protected JSPEngine jspEngine;

  private String tld_uri;

  private long sourceTimeStamp;
  private URLConnection uc;

  private TagLibraryValidator validator;

  private JRunTagLibraryInfo(JSPEngine jspEngine, String prefix, String uri) {
    super(prefix, uri);

    this.application = jspEngine.getServletContext();
    this.jspEngine = jspEngine;
  }

  /**
   * Constructs an instance of <code>TagLibraryInfo</code> given the
   * prefix and uri of the taglib directive and a stream for the
   * actual tag library description.
   * @param jspEngine The JSP engine supplying the servlet context
   * @param prefix The prefix of the taglib directive
   * @param uri The uri of the taglib directive
   * @param is The input stream of the Tag Library Description
   * @throws TagLibraryException
   */

  public JRunTagLibraryInfo(JSPEngine jspEngine, String prefix, String uri, InputStream is) throws TagLibraryException {
    this(jspEngine, prefix, uri);
    init(is);
  }

  /**
   * Constructs an instance of <code>TagLibraryInfo</code> given the
   * prefix and uri of the taglib directive and a URI for the
   * actual tag library description (where the URI points to the
   * actual tag library description file - .TLD)
   * @param jspEngine The JSP engine supplying the servlet context
   * @param prefix The prefix of the taglib directive
   * @param uri The uri of the taglib directive
   * @param tld_uri The URI of the Tag Library Description
   * @throws TagLibraryException
   */

  public JRunTagLibraryInfo(JSPEngine jspEngine, String prefix, String uri, String tld_uri)
          throws TagLibraryException {
    this(jspEngine, prefix, uri);
    this.tld_uri = tld_uri;
    init();
  }

  /**
   * Examines if the current taglib has a validator class.
   *
   * @return true if the current TLD has a validator, false otherwise.
   */
  public boolean hasValidator() {
    return (this.validator != null);
  }

  /**
   * Calls the validate() method(if any) of this TagLibraryInfo's
   * TagLibraryValidator.
   *
   * <p>
   * prefix and uri are used to specify the taglib this validate() applies
   * to (since TagLibraryInfo objects may be used by multiple taglibs).
   *
   * @param prefix the prefix used for the taglib this validator applies to.
   * @param uri the URI used for the taglib this validator applies to.
   * @param pd the XML representation of the JSP page to be validated
   *
   * @return a ValidationMessage array, or null/empty (no errors)
   */
  public ValidationMessage[] validate(String prefix, String uri, PageData pd) {
    ValidationMessage[] vms;

    if (validator == null) {
      // A null result means there is no validator; a validator may itself return null or an empty
      // array when there are no errors.
      return null;
    }
    else {
      // synchronized to prevent concurrent calls to validate() on the
      // shared validator instance
      synchronized (this.validator) {
        vms = this.validator.validate(prefix, uri, pd);
      }
      return vms;
    }
  }

  /**
   * Returns a String containing the URI where the TLD for this
   * instance resides.  This will be 'null' if the TaglibInfo
   * object was constructed from an InputStream for the TLD
   * (rather than a URI denoting the location of the TLD).
   * @return a string containing the URI of the Tag Library
   *         Description file
   */
  public String getTLDLocation() {
    return this.tld_uri;
  }

  /**
   * The URI the TLD declares for itself, or the one it was looked up by when it declares none.
   */
  public String getReliableURN() {
    return urn != null ? urn : uri;
  }

  /**
   * Initializes the tag library information using the tld
   * URI.
   * @throws TagLibraryException
   */
  protected void init() throws TagLibraryException {

    // The stream is closed here whether or not parsing succeeds; init(InputStream) never closes
    // the stream it is given.
    InputStream tld_is = null;
    try {
      tld_is = resolveTagLibraryTLD();
      init(tld_is);
    }
    catch (IOException e) {
      throw new TLDParseException(tld_uri, e);
    }
    finally {
      if (tld_is != null) {
        try {
          tld_is.close();
        }
        catch (IOException ioe) {
          // ignore
        }
      }
    }
  }

  /**
   * Initializes the tag library information from the given
   * input stream for the TLD.
   * @throws TagLibraryException
   */
  protected void init(InputStream tld_is) throws TagLibraryException {

    try {

      HandlerBase hb = new TLDParser();
      // The SAX events go through TLDSAXReflectionHandler, which calls the TLDParser methods
      // described below by element name.
      SAXReflectionHandler delegator = new TLDSAXReflectionHandler(hb);

      // The shared parser reads one TLD at a time: pages compile on several threads at once.
      synchronized (parser) {
        parser.parse(new InputSource(tld_is), delegator);
      }


    }
    catch (IOException e) {
      throw new TLDParseException(tld_uri, e);
    }
    catch (SAXException se) {
      throw new TLDParseException(tld_uri, se);
    }
  }

  /**
   * Resolves the tag library's location as a resource of the
   * web application.
   */

  private InputStream resolveTagLibraryTLD() throws TagLibraryException, IOException {

    // Try to resolve the URI as a context-relative path

    URL tldURL;
    InputStream is = null;

    try {
      tldURL = application.getResource(tld_uri);

      if (tldURL == null) {
        // A null URL from getResource means the path does not exist in the web application, which
        // is a different error from a JAR without a taglib.tld below.
        throw new TLDNotFoundException(uri, tld_uri);
      }
      else if ((is = resolveTagLibraryTLDFromURL(tldURL)) == null) {
        throw new TLDNotFoundInJarException(uri, tld_uri);
      }

    }
    catch (MalformedURLException mue) {
      // ignore
    }

    return is;
  }

  public InputStream resolveTagLibraryTLDFromURL(URL url)
          throws IOException, TagLibraryException {

    InputStream is = null;

    // Get an input stream for the TLD
    uc = url.openConnection();
    uc.connect();

    boolean isJar;

    try {
      // The first stream is only probed with Utils.isJar and then closed, so the connection is
      // opened again below before the real read; a stream that has been partly read could not be
      // handed to the parser.
      isJar = Utils.isJar(is = uc.getInputStream());
    }
    finally {
      if (is != null)
        is.close();
    }

    if (isJar) {

      boolean found = false;

      // jar: looking for META-INF/taglib.tld

      uc = url.openConnection();            // reopen connection
      uc.connect();

      JarInputStream jis = new JarInputStream(uc.getInputStream());

      for (JarEntry e; (e = jis.getNextJarEntry()) != null;) {
        // The entry name is compared case-insensitively over the full length of
        // "META-INF/taglib.tld", so an entry whose name only starts with that text also matches;
        // the first match wins.
        if (e.getName().regionMatches(true, 0, "META-INF/taglib.tld", 0, "META-INF/taglib.tld".length())) {
          found = true;
          is = jis;
          break;
        }
      }

      if (!found)
        return null;

    }
    else { // a plain TLD file; it must live under WEB-INF
      // The plain-file branch requires tld_uri to begin with one leading character followed by
      // "WEB-INF", case-insensitively; for example "/WEB-INF/tags.tld" passes and
      // "/tags/WEB-INF.tld" throws TLDMustBeInWEBINF.
      if (!tld_uri.regionMatches(true, 1, "WEB-INF", 0, 7))
        throw new TLDMustBeInWEBINF(tld_uri);

      // reopen connection !
      uc = url.openConnection();
      uc.connect();

      is = uc.getInputStream();
    }

    // uc is kept after this call so that refresh() can compare this timestamp with that of a new
    // connection to the same URL.
    sourceTimeStamp = uc.getLastModified();
    return is;
  }

  /**
   * Refresh the internal data structures if the TLD
   * has changed since the TaglibInfo was created.
   * This will be called when recompiling a JSP whose
   * TaglibInfo has previously been created - if the TLD
   * has changed since the initial construction of the TagLibInfo
   * then the TagLibInfo data will be refreshed so that it
   * is up to date for any compilation.
   * @throws TagLibraryException
   */
  public void refresh() throws TagLibraryException {
    if (tld_uri != null) {
      // check if tld timestamp has changed
      // if so, init it
      try {
        // refresh() relies on uc and sourceTimeStamp, which are only set by
        // resolveTagLibraryTLDFromURL; an instance built from a plain InputStream has a null
        // tld_uri and skips this check.
        if (sourceTimeStamp != uc.getURL().openConnection().getLastModified()) {
          // Parsing again appends to the inherited fields: info keeps its first value because
          // infoEnd only sets it when null, while tags is replaced in endDocument.
          init();
        }
      }
      catch (IOException e) {
        // The IOException is wrapped in an unchecked exception whose getRootCause() returns the
        // original, because refresh() only declares TagLibraryException.
        throw new RuntimeException(e.getMessage()) {
          public Throwable getRootCause() {
            return e;
          }
        };
      }
    }
  }

  /**
   * This class is used to parse a Tag Library Definition file, and
   * hold all of its information.  It uses help from the
   * org.xml.sax package to do this.
   */

  public class TLDParser extends XMLReader {

    private List tagInfos = new ArrayList();

    private StringBuffer current = new StringBuffer();

    // tag

    private String tagName;
    private String tagClass;
    private String bodyContent;
    private String tagInfo;
    private String teiClass;
    private String displayName;
    private String smallIcon;
    private String largeIcon;
    private List variables = new ArrayList();
    private List attributes = new ArrayList();

    // attribute

    private String attrName;
    private boolean rtexpr;
    private boolean required;
    private boolean attribute = false;

    // variable

    private String nameGiven;
    private String nameFromAttribute;
    private String varClass;
    private boolean declare = true;
    private int scope;

    // validator

    private String validatorClass;

    private String paramName;
    private String paramValue;
    private Map params;

    // web application used to register listeners

    private WebApplication webApp;

    // for reporting errors

    private Locator locator;

    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    public void startDocument() throws SAXException {
      if (JRunTagLibraryInfo.this.application instanceof JRunServletContext)
        this.webApp = ((JRunServletContext) JRunTagLibraryInfo.this.application).getWebApplication();
    }

    public void endDocument() throws SAXException {
      JRunTagLibraryInfo.this.tags = (TagInfo[]) tagInfos.toArray(new TagInfo[0]);
    }

    // for each element foo, fooStart() is called when it opens and
    // fooEnd() when it closes; the element text is collected in
    // between by characters()

    public void taglibStart(AttributeList list) {
    }

    public void tlibversionStart(AttributeList list) {
    }

    public void jspversionStart(AttributeList list) {
    }

    public void shortnameStart(AttributeList list) {
    }

    public void infoStart(AttributeList list) {
    }

    public void nameStart(AttributeList list) {
    }

    public void tagclassStart(AttributeList list) {
    }

    public void uriStart(AttributeList list) {
    }

    public void bodycontentStart(AttributeList list) {
    }

    public void teiclassStart(AttributeList list) {
    }

    public void displaynameStart(AttributeList list) {
    }

    public void smalliconStart(AttributeList list) {
    }

    public void largeiconStart(AttributeList list) {
    }

    public void requiredStart(AttributeList list) {
    }

    public void rtexprvalueStart(AttributeList list) {
    }

    public void declareStart(AttributeList list) {
    }

    public void scopeStart(AttributeList list) {
    }

    public void variableclassStart(AttributeList list) {
    }

    public void namefromattributeStart(AttributeList list) {
    }

    public void namegivenStart(AttributeList list) {
    }

    public void validatorclassStart(AttributeList list) {
    }

    public void paramnameStart(AttributeList list) {
    }

    public void paramvalueStart(AttributeList list) {
    }

    public void initparamStart(AttributeList list) {
    }

    public void listenerStart(AttributeList list) {
    }

    public void listenerclassStart(AttributeList list) {
    }

    public void typeStart(AttributeList list) {
    }

    public void descriptionStart(AttributeList list) {
    }

    public void exampleStart(AttributeList list) {
    }

    public void tagStart(AttributeList list) {

      // These fields hold the tag currently being read; they are cleared at every <tag> so values
      // from the previous tag do not carry over. The attribute and variable lists are cleared in
      // tagEnd instead.
      this.largeIcon = null;
      this.smallIcon = null;
      this.displayName = null;
      this.teiClass = null;
      this.tagInfo = null;
      this.bodyContent = null;
      this.tagClass = null;
      this.tagName = null;

    }

    public void tagEnd() {


      // create arrays (pack em) & clean state

      TagAttributeInfo[] tais = (TagAttributeInfo[]) attributes.toArray(new TagAttributeInfo[0]);
      TagVariableInfo[] tvis = (TagVariableInfo[]) variables.toArray(new TagVariableInfo[0]);

      // Tags are collected in document order and published to the tags field only in endDocument.
      tagInfos.add
              (new JRunTagInfo(tagName, tagClass, bodyContent, tagInfo, JRunTagLibraryInfo.this, teiClass, tais,
                      displayName, smallIcon, largeIcon, tvis));
      attributes.clear();
      variables.clear();

    }

    public void attributeStart(AttributeList list) {

      // While this flag is set, nameEnd stores the text as the attribute name rather than the tag
      // name.
      attribute = true;
      attrName = null;
    }

    public void attributeEnd() {

      // the attribute's type is resolved lazily by JRunTagAttributeInfo

      attributes.add
              (new JRunTagAttributeInfo(attrName, required, rtexpr, tagClass));
      // required and rtexpr return to false after each attribute, so an attribute that leaves them
      // out defaults to false.
      rtexpr = false;
      required = false;
      attribute = false;
    }

    public void variableStart(AttributeList list) {
      varClass = null;
      nameFromAttribute = null;
      nameGiven = null;
    }

    public void variableEnd() {
      variables.add(new TagVariableInfo(nameGiven, nameFromAttribute, varClass, declare, scope));
      // declare and scope return to their defaults, true and NESTED, after each variable.
      declare = true;
      scope = VariableInfo.NESTED;
    }

    public void characters(char[] buf, int offset, int length)
            throws SAXException {
      // Text can arrive in several chunks, so it is gathered here and taken out by getString when
      // the element ends.
      current.append(new String(buf, offset, length));
    }

    public void infoEnd() {
      // The first <info> to close becomes the library's info; every later one is treated as tag
      // info. This means tag info is only correct when the library-level <info> comes first.
      if (JRunTagLibraryInfo.this.info == null) // global info (first one)
        JRunTagLibraryInfo.this.info = getString();
      else
        tagInfo = getString();
    }

    public void tlibversionEnd() {
      JRunTagLibraryInfo.this.tlibversion = getString();
    }

    public void uriEnd() {
      JRunTagLibraryInfo.this.urn = getString();
    }

    public void shortnameEnd() {
      JRunTagLibraryInfo.this.shortname = getString();
    }

    public void jspversionEnd() {
      JRunTagLibraryInfo.this.jspversion = getString();
    }

    public void nameEnd() {
      String name = getString();
      // The <name> element is shared by tags and attributes; which one it names depends on whether
      // an <attribute> is open.
      if (!attribute)
        tagName = name;
      else
        attrName = name;
    }

    public void tagclassEnd() {
      tagClass = getString();
    }

    public void bodycontentEnd() {
      bodyContent = getString();
    }

    public void teiclassEnd() {
      teiClass = getString();
    }

    public void displaynameEnd() {
      displayName = getString();
    }

    public void smalliconEnd() {
      smallIcon = getString();
    }

    public void largeiconEnd() {
      largeIcon = getString();
    }

    public void requiredEnd() {
      required = getBoolean(getString());
    }

    public void rtexprvalueEnd() {
      rtexpr = getBoolean(getString());
    }

    public void namegivenEnd() {
      nameGiven = getString();
    }

    public void namefromattributeEnd() {
      nameFromAttribute = getString();
    }

    public void variableclassEnd() {
      varClass = getString();
    }

    public void declareEnd() {
      declare = getBoolean(getString());
    }

    public void scopeEnd() {
      String scopeStr = getString();
      // Any value other than AT_BEGIN or AT_END, including a misspelling or empty text, becomes
      // NESTED.
      if (scopeStr.equals("AT_BEGIN"))
        scope = VariableInfo.AT_BEGIN;
      else if (scopeStr.equals("AT_END"))
        scope = VariableInfo.AT_END;
      else
        scope = VariableInfo.NESTED;
    }

    public void validatorStart(AttributeList list) {
      // A new map is created for every <validator>; an <init-param> outside a validator would put
      // into a null map.
      this.params = new HashMap();
    }

    public void validatorEnd() {

      try {
        validator = JRunTagLibraryInfo.this.constructValidator(this.validatorClass, this.params);
      }
      catch (TagLibraryException tle) {
        // a validator that cannot be constructed is ignored
      }

      this.params = null;
    }

    public void validatorclassEnd() {
      this.validatorClass = getString();
    }

    public void paramnameEnd() {
      this.paramName = getString();
    }

    public void paramvalueEnd() {
      this.paramValue = getString();
    }

    public void initparamEnd() {
      this.params.put(this.paramName, this.paramValue);
    }

    public void listenerclassEnd() {

      if (webApp == null)
        new CouldNotRegisterListenersException(); // this isn't an error yet
      else
        webApp.addListener(getString());
    }

    public void endElement(String s) throws SAXException {
      // Text collected in the buffer is dropped when any element closes, so whitespace between
      // elements never leaks into the next value.
      getString(); // reset
    }

    public void startElement(String s, org.xml.sax.AttributeList attributeList) throws SAXException {
      // Elements that have no handler method reach this point; locator is set by the parser before
      // parsing begins.
      throw new InvalidTLDElementException(s, locator.getLineNumber());
    }

    private String getString() {
      String str = current.toString();
      current = new StringBuffer();
      // Values are trimmed, so "  true " counts as true in getBoolean.
      return str.trim();
    }
  }

  public String toString() {
    StringWriter writer = new java.io.StringWriter();
    PrintWriter out = new java.io.PrintWriter(writer);
    out.println("");
    out.println("-------------------------");
    out.println("");
    out.print("Info: ");
    out.println(info);
    out.print("Version: ");
    out.println(tlibversion);
    out.print("Prefix: ");
    out.println(prefix);
    out.print("URI: ");
    out.println(uri);
    out.print("JSP Version: ");
    out.println(jspversion);
    out.print("----------  ");
    if (tags != null) {
      out.print("Tags: ");
      out.print(tags.length);
      out.println("  ----------");
      for (int i = 0; i < tags.length; i++) {
        TagInfo tag = tags[i];
        tagToString(tag, out);
      }
    }
    return writer.toString();
  }

  public void tagToString(TagInfo t, PrintWriter out) {
    out.println("\t -------------------------");
    out.print("\t Name: ");
    out.println(t.getTagName());
    out.print("\t Info: ");
    out.println(t.getInfoString());
    out.print("\t Class: ");
    out.println(t.getTagClassName());
    out.print("\t BodyContent: ");
    out.println(t.getBodyContent());
    if (t.getTagExtraInfo() != null) {
      out.println("\t TagExtraInfo: " + t.getTagExtraInfo().getClass().getName());
    }
    if (t.getAttributes() != null) {
      tagAttributesToString(t.getTagName(), t.getAttributes(), out);
    }
  }

  public void tagAttributesToString(String tag, TagAttributeInfo[] a, PrintWriter out) {
    out.print("\t\t-----------  ");
    out.print(tag + " Attributes: " + a.length);
    out.println("  -----------");
    for (int i = 0; i < a.length; i++) {
      out.println("\t\t  Name: " + a[i].getName());
      out.println("\t\t  Type: " + a[i].getTypeName());
      out.println("\t\t  Required?: " + a[i].isRequired());
      out.println("\t\t  Run Time Expression?: " + a[i].canBeRequestTime());
    }
  }

  class JRunTagAttributeInfo extends TagAttributeInfo {

    private String cls;
    private String type;

    public JRunTagAttributeInfo(String name, boolean required,
                                boolean rtexprvalue, String cls) {
      super(name, required, null, rtexprvalue);
      this.cls = cls;
    }

    public String getTypeName() {
      // The type is looked up on first use and cached; if the lookup fails it stays null, so it is
      // tried again on the next call.
      if (type == null) {
        try {
          type = getPropertyType(cls, getName());
        }
        catch (TagLibraryException pe) {
          // some problem
        }
      }
      return type;
    }
  }

  ////////////////////////////////////////////////////////////////////////////


  private boolean getBoolean(String str) {
    // Only lowercase "true" or "yes" are accepted; "TRUE", "Yes" or empty text give false.
    return "true".equals(str) || "yes".equals(str);
  }

  private String getPropertyType(String cls, String name) throws TagLibraryException {
    try {
      // Classes are loaded through the thread's context loader, so the tag class must be visible
      // to the thread doing the compiling.
      Class clazz = Thread.currentThread().getContextClassLoader().loadClass(cls);
      PropertyDescriptor pd = Utils.getPropertyDescriptor(clazz, name);

      // A tag class that has no bean property with the attribute's name is an error; it is wrapped
      // by the catch below like any other failure.
      if (pd == null)
        throw new NoSuchAttributeException(cls, name);

      return pd.getPropertyType().getName();
    }
    catch (Exception e) {
      throw new TagAttributeIntrospectionException(e, cls, name);
    }
  }

  private TagLibraryValidator constructValidator(String validatorClass, Map m) throws TagLibraryException {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();

    try {
      // The validator needs a public no-argument constructor; any failure in loading, creating or
      // setting it up is reported as TagLibraryValidatorException.
      TagLibraryValidator v = (TagLibraryValidator) cl.loadClass(validatorClass).newInstance();
      v.setInitParameters(m);
      return v;
    }
    catch (Exception e) {
      throw new TagLibraryValidatorException(e, validatorClass);
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  public static class TLDMustBeInWEBINF extends TagLibraryException {

    public final String tld_uri;

    public TLDMustBeInWEBINF(String tld_uri) {
      this.tld_uri = tld_uri;
    }
  }

  public class TLDParseException extends TagLibraryException {

    public final String uri;
    public final String rootCause;

    public TLDParseException(String tld_uri, Exception e) {
      super(e);
      this.uri = tld_uri;
      rootCause = e.getMessage();
    }
  }

  public class InvalidTLDElementException extends SAXException {

    public final String tag;
    public final String tld;
    public final int line;

    public InvalidTLDElementException(String tag, int line) {
      super("");
      this.tag = tag;
      // The TLD location is taken from the enclosing instance at construction time, so it is null
      // for a library read from a stream.
      this.tld = tld_uri;
      this.line = line;
    }

    public String getMessage() {

      return ReflectionMessageException.getMessage(this);
    }
  }

  public class TLDNotFoundException extends TagLibraryException {
    public final String uri;
    public final String resolved_uri;

    public TLDNotFoundException(String uri, String resolved_uri) {
      this.uri = uri;
      this.resolved_uri = resolved_uri;
    }
  }

  public class TLDNotFoundInJarException extends TagLibraryException {
    public final String uri;
    public final String resolved_uri;

    public TLDNotFoundInJarException(String uri, String resolved_uri) {
      this.uri = uri;
      this.resolved_uri = resolved_uri;
    }
  }

  public class NoSuchAttributeException extends TagLibraryException {
    public final String clazz;
    public final String name;

    public NoSuchAttributeException(String clazz, String name) {
      this.clazz = clazz;
      this.name = name;
    }
  }

  public class TagAttributeIntrospectionException extends TagLibraryException {

    public final String clazz;
    public final String name;
    public final String rootCause;

    public TagAttributeIntrospectionException(Exception e, String clazz, String name) {
      super(e);
      this.clazz = clazz;
      this.name = name;
      rootCause = e.getMessage();
    }
  }

  public class TagLibraryValidatorException extends TagLibraryException {

    public final String clazz;
    public final String rootCause;

    public TagLibraryValidatorException(Throwable t, String clazz) {
      this.clazz = clazz;
      this.rootCause = t.getMessage();
    }
  }

  public class CouldNotRegisterListenersException extends TagLibraryException {
  }
}
