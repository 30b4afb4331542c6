/*
 * Turns one JSP page into the Java source of a servlet, and a serialized table of its template
 * text. compile drives the stages in a fixed order: parse, run the directive visitors, write the
 * header, do a declarations pass and a service-body pass over the same tree, then write both
 * files. All writing goes through print, which keeps a running line count so that map can tie each
 * generated Java line to its JSP line. The stacks frames and scopes are shared by startTag,
 * endTag, declare and sync, and must be balanced for nested custom tags to produce well-formed
 * blocks.
 */
package jrun.jsp.compiler;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.JSPEngine;
import jrun.jsp.TranslationContext;
import jrun.jsp.parser.JSPParser;
import jrun.jsp.parser.JSPVisitor;
import jrun.jsp.parser.JSPXWriter;
import jrun.jsp.parser.ParseException;
import jrun.jsp.parser.SimpleNode;
import jrun.jsp.parser.Visitor;
import jrun.jsp.runtime.ConstantTable;
import jrun.jsp.tags.ExceptionValidationTEI;

import solberel.compiler.JavaCompiler;

/**
 * Translates a page into the Java source of its servlet class. The page is parsed, the visitors
 * collect its directives, then the class is written in two passes over the tree: the declarations,
 * then the body of _jspService. Template text goes into a ConstantTable saved beside the class.
 * Every piece of code is mapped back to the JSP line it came from. Errors are gathered in the
 * translation context and thrown together at the end of a stage.
 */
public class JSPCompiler {

  /**
   * Line separator used both for the generated code and for joining the messages of
   * TranslationFailed.
   */
  static final String LINE_SEP = "\n";

  /**
   * Visitors run over the tree before any code is written; the constructor adds a
   * DirectiveVisitor, so pageDirectives, imports and errorPage are filled before writeHeader reads
   * them.
   */
  protected List visitors = new ArrayList();
  protected TranslationContext context;
  protected Map pageDirectives = new HashMap();
  protected JSPEngine jspEngine;

  private List imports = new ArrayList();
  private String errorPage;
  /**
   * The generated Java source, built up by print and written to the .java file at the end of
   * compile.
   */
  private StringBuffer code = new StringBuffer();
  /**
   * Count of newlines appended to code so far; javaLine adds one to give the 1-based line the next
   * output starts on.
   */
  private int lines;
  /**
   * Template text of the page, looked up by the generated class through __jspConstants and
   * serialized to the .ct file.
   */
  private ConstantTable constants = new ConstantTable();
  /**
   * Open custom tags, innermost on top; startTag pushes and endTag pops, and any frames still open
   * after the body pass are reported as UnclosedTag.
   */
  private Stack frames = new Stack();
  /**
   * Sets of variable names declared in each open Java block; writeServiceStart pushes the
   * outermost set and each tag body pushes one more.
   */
  private Stack scopes = new Stack();
  /**
   * Next free tag slot; each tag that produces code takes one, so its _jspTag and _jspEval names
   * and handler index are unique within the class.
   */
  private int tagCount;

  public JSPCompiler(JSPEngine jspEngine, TranslationContext tc) {
    this.jspEngine = jspEngine;
    this.context = tc;
    visitors.add(new DirectiveVisitor());
  }

  /**
   * Each checkErrors call throws once errors have been recorded, so a stage never runs on a tree
   * that an earlier stage rejected, and nothing is written to disk unless every stage succeeded.
   */
  public void compile() throws ParseException, IOException, CompilerException {
    SimpleNode tree = JSPParser.parse(context);
    checkErrors();
    // A null tree is reported as NotAPage and checkErrors runs again before any visitor touches
    // the tree.
    if (tree == null) {
      error(new NotAPage(null));
      checkErrors();
    }
    for (Iterator i = visitors.iterator(); i.hasNext();)
      tree.visit((Visitor) i.next());
    checkErrors();

    writeHeader();
    // The declarations pass comes before writeServiceStart, so declarations land at class level,
    // before _jspService opens.
    tree.visit(new CodeWriter(true));
    writeServiceStart();
    tree.visit(new CodeWriter(false));
    // Tags whose end tag never arrived are reported here; their blocks are left unbalanced, and
    // the checkErrors below throws before that source is saved.
    while (!frames.empty()) {
      TagFrame f = (TagFrame) frames.pop();
      error(new UnclosedTag(f.node));
    }
    writeServiceEnd();
    checkErrors();

    // The .java and .ct files share one base path, which is how ConstantTable.load in the
    // generated class can find its table from the class alone.
    String base = jspEngine.getBasePath(context.getClassName());
    Writer w = new OutputStreamWriter(new FileOutputStream(base + ".java"), JavaCompiler.ENCODING);
    try {
      w.write(code.toString());
    } finally {
      w.close();
    }
    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(base + ".ct"));
    try {
      oos.writeObject(constants);
    } finally {
      oos.close();
    }
  }

  /**
   * Records an error against the page being read, to be thrown with the others.
   */
  protected void error(CompilerException e) {
    // The page path is stamped on the error before it is stored, so messages can name the page
    // even while an included file is being visited.
    e.page = context.getPagePath();
    context.error(e);
  }

  /**
   * Returns quietly on no errors. Otherwise it joins every message of every list in the error map,
   * one per line, and throws them as a single TranslationFailed.
   */
  private void checkErrors() throws CompilerException {
    Map errors = context.getErrors();
    if (errors == null || errors.isEmpty())
      return;
    StringBuffer sb = new StringBuffer();
    for (Iterator i = errors.values().iterator(); i.hasNext();) {
      for (Iterator j = ((List) i.next()).iterator(); j.hasNext();) {
        if (sb.length() > 0)
          sb.append(LINE_SEP);
        sb.append(((Exception) j.next()).getMessage());
      }
    }
    throw new TranslationFailed(sb.toString());
  }

  protected String getSuperClass() {
    return "jrun.jsp.runtime.HttpJSPServlet";
  }

  protected List getInterfaces() {
    // Only the exact value "false" adds SingleThreadModel; a missing directive or any other value
    // gives null and no extra interface.
    Object threadSafe = pageDirectives.get("isThreadSafe");
    if (threadSafe == null || !"false".equals(threadSafe.toString()))
      return null;
    List l = new ArrayList();
    l.add("javax.servlet.SingleThreadModel");
    return l;
  }

  /**
   * Visits the nodes of an included file, which the parser attached to its file attribute, as
   * part of the page; their lines map to the included file.
   */
  void handleIncludeDirective(SimpleNode s, Map m, Visitor v) {
    SimpleNode file = (SimpleNode) m.get("file");
    if (file == null)
      return;
    // The included file's URI is resolved against the page path and pushed, so lines mapped while
    // visiting its children are attributed to it.
    context.pushInclude(Utils.expandURI(context.getPagePath(), file.getText()));
    try {
      file.visitChildren(v);
    } finally {
      // Popping in finally keeps the include stack balanced even when a visitor throws.
      context.popInclude();
    }
  }

  /**
   * Falls back to def only when the directive is absent; a present value is used through its
   * toString.
   */
  private String getDirective(String name, String def) {
    Object value = pageDirectives.get(name);
    return value == null ? def : value.toString();
  }

  //-----------------------------------------------------------
  //  writing the class
  //-----------------------------------------------------------

  private void print(String s) {
    // Newlines are counted on every append; output that bypasses print would shift every later
    // line mapping.
    code.append(s);
    lines += Utils.occurrences(s, '\n');
  }

  private void println(String s) {
    print(s);
    print(LINE_SEP);
  }

  /**
   * The line the next output starts on.
   */
  private int javaLine() {
    return lines + 1;
  }

  /**
   * Maps the lines written since javaStart to the lines of node n, line by line while both have
   * lines left, the rest to n's last line.
   */
  private void map(SimpleNode n, int javaStart) {
    // Nodes without a source position (beginLine below zero) produce no mapping.
    if (n == null || n.beginLine < 0)
      return;
    int span = n.endLine - n.beginLine;
    for (int i = 0; javaStart + i < javaLine(); i++)
      context.addLineNumberTableMapping(javaStart + i, 0, n.beginLine + Math.min(i, span), 0);
  }

  private void writeHeader() {
    String className = context.getClassName();
    println("// Generated from " + context.getPagePath());
    println("import javax.servlet.*;");
    println("import javax.servlet.http.*;");
    println("import javax.servlet.jsp.*;");
    println("import javax.servlet.jsp.tagext.*;");
    for (Iterator i = imports.iterator(); i.hasNext();)
      println("import " + i.next() + ";");
    println("");
    // the extends directive (which a tag file's type sets) wins over the default superclass
    Object ext = pageDirectives.get("extends");
    // The generated class always implements JRunJspPage; getInterfaces only adds more after it,
    // each prefixed by a comma.
    print("public class " + className + " extends " + (ext != null ? ext.toString() : getSuperClass())
          + " implements jrun.jsp.runtime.JRunJspPage");
    List interfaces = getInterfaces();
    if (interfaces != null)
      for (Iterator i = interfaces.iterator(); i.hasNext();)
        print(", " + i.next());
    println(" {");
    // The constant table is loaded once per class, through the class's own Class object, when the
    // class is initialized.
    println("private static final jrun.jsp.runtime.ConstantTable __jspConstants ="
            + " jrun.jsp.runtime.ConstantTable.load(" + className + ".class);");
    println("private java.util.Stack __jspPageContextPool;");
    println("public String __getPagePath() { return " + quote(context.getPagePath()) + "; }");
    println("public java.util.Stack __getPageContextPool() { return __jspPageContextPool; }");
    println("public void __setPageContextPool(java.util.Stack pool) { __jspPageContextPool = pool; }");
    println("public void __init(ServletConfig config) throws ServletException { }");
    // getServletInfo is generated only when an info directive was given.
    if (pageDirectives.get("info") != null)
      println("public String getServletInfo() { return " + quote(getDirective("info", null)) + "; }");
  }

  private void writeServiceStart() {
    // session and autoFlush are true unless the directive is exactly "false".
    boolean session = !"false".equals(getDirective("session", "true"));
    boolean autoFlush = !"false".equals(getDirective("autoFlush", "true"));
    String buffer = getDirective("buffer", "8kb");
    // A buffer of "none" leaves size 0. Otherwise an optional "kb" suffix, in any case, is removed
    // and the number scaled by 1024: "16KB" gives 16384 and the default "8kb" gives 8192.
    int size = 0;
    if (!"none".equals(buffer)) {
      try {
        size = Integer.parseInt(buffer.toLowerCase().endsWith("kb")
                                ? buffer.substring(0, buffer.length() - 2).trim() : buffer.trim()) * 1024;
      } catch (NumberFormatException nfe) {
        // A value that fails to parse, such as "big", is reported against the buffer directive's
        // node, and size stays 0.
        error(new InvalidDirectiveValue((SimpleNode) pageDirectives.get("buffer"), "buffer", buffer));
      }
    }
    println("public void _jspService(HttpServletRequest request, HttpServletResponse response)"
            + " throws ServletException, java.io.IOException {");
    println("JspFactory _jspFactory = JspFactory.getDefaultFactory();");
    // The error page, already expanded in the DirectiveVisitor, goes in as a quoted literal or as
    // null.
    println("PageContext pageContext = _jspFactory.getPageContext(this, request, response, "
            + (errorPage == null ? "null" : quote(errorPage)) + ", " + session + ", " + size + ", "
            + autoFlush + ");");
    println("ServletContext application = pageContext.getServletContext();");
    println("ServletConfig config = pageContext.getServletConfig();");
    // The session variable exists in _jspService only when sessions are on, so scriptlets that use
    // it fail to compile in the generated class otherwise.
    if (session)
      println("HttpSession session = pageContext.getSession();");
    // exception is declared only for isErrorPage exactly "true", read from the request attribute
    // the page context uses for page exceptions.
    if ("true".equals(getDirective("isErrorPage", "false")))
      println("Throwable exception = (Throwable) request.getAttribute(\"javax.servlet.jsp.jspException\");");
    println("JspWriter out = pageContext.getOut();");
    println("Object page = this;");
    println("try {");
    if (pageDirectives.get("contentType") != null)
      println("response.setContentType(" + quote(getDirective("contentType", null)) + ");");
    // Base scope for variables declared by top-level tags; it is never popped because
    // writeServiceEnd closes the method directly.
    scopes.push(new HashSet());
  }

  private void writeServiceEnd() {
    // Closes the try opened in writeServiceStart, then _jspService and the class: three closing
    // braces in all, after the finally block.
    println("out.close();");
    // Any throwable from the page body goes to the page context, and the context is released in
    // finally in every case.
    println("} catch (Throwable _jspException) {");
    println("pageContext.handlePageException(_jspException);");
    println("} finally {");
    println("_jspFactory.releasePageContext(pageContext);");
    println("}");
    println("}");
    println("}");
  }

  /**
   * A Java string literal of s.
   */
  static String quote(String s) {
    StringBuffer sb = new StringBuffer("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Quotes and backslashes are escaped, and newlines and carriage returns written as escapes,
      // so the literal always stays on one Java line and the line count stays exact.
      if (c == '"' || c == '\\')
        sb.append('\\').append(c);
      else if (c == '\n')
        sb.append("\\n");
      else if (c == '\r')
        sb.append("\\r");
      else if (c < 0x20 || c > 0x7e) {
        // Other control and non-ASCII characters become four-digit Unicode escapes: a tab gives
        // "0009", and 0xE9 gives "000e9", cut to its last four characters "00e9".
        String hex = "000" + Integer.toHexString(c);
        sb.append("\\u").append(hex.substring(hex.length() - 4));
      } else
        sb.append(c);
    }
    return sb.append('"').toString();
  }

  //-----------------------------------------------------------
  //  tags
  //-----------------------------------------------------------

  /**
   * An open custom tag and what its code needs at the end tag.
   */
  class Frame extends TagFrame {
    /**
     * Name of the handler variable; null marks a tag that produced no code, which endTag then pops
     * without output and parentVar skips.
     */
    String var;
    /**
     * Name of the int holding doStartTag's result, tested again at the end tag to decide whether
     * to pop the body.
     */
    String eval;
    boolean bodyTag;
    boolean iterationTag;
    boolean tryCatchFinally;
    /**
     * Scripting variables the tag library reports for this use of the tag; null when it reports
     * none.
     */
    VariableInfo[] vars;

    Frame(SimpleNode node, Map attributes) {
      super(node, attributes);
    }
  }

  /**
   * The TagInfo of a tag of the page, or null after reporting why there is none.
   */
  private TagInfo getTagInfo(SimpleNode s, String uri) {
    TagLibraryInfo tli;
    try {
      // A library that cannot be found for the URI is reported against the tag and yields no
      // TagInfo.
      tli = jspEngine.getTagLibraryInfo(uri, context.getPagePath());
    } catch (TagLibraryException tle) {
      error(new TagLibraryNotFound(s, uri, tle.getMessage()));
      return null;
    }
    TagInfo ti = tli.getTag(Utils.getTagName(s));
    if (ti == null) {
      error(new UnknownTag(s));
      return null;
    }
    // An ErrorTagInfo is treated as a tag whose definition failed to load; its exception message
    // becomes the reason.
    if (ti instanceof ErrorTagInfo) {
      error(new TagNotLoaded(s, ((ErrorTagInfo) ti).getException().getMessage()));
      return null;
    }
    return ti;
  }

  private void startTag(SimpleNode s, Map attrs, boolean empty) {
    String name = s.getText();
    String prefix = Utils.getPrefix(name);
    // A name without a prefix, or with a prefix no taglib directive bound, gets a null URI and is
    // echoed as template text.
    String uri = prefix == null ? null : context.getTaglib(prefix);
    if (uri == null) {
      // an element of an XML page that is no tag: template text
      StringBuffer sb = new StringBuffer("<").append(name);
      for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        // Attributes are echoed in the TreeMap's key order, with values through their toString and
        // not escaped.
        sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
      }
      template(sb.append(empty ? "/>" : ">").toString());
      return;
    }
    // The frame is built before validation so that a failing tag can still be pushed and matched
    // by its end tag.
    Frame f = new Frame(s, attrs);
    TagInfo ti = getTagInfo(s, uri);
    Class cls = null;
    if (ti != null) {
      cls = ((JRunTagInfo) ti).getTagHandlerClass();
      if (cls == null)
        error(new TagClassNotFound(s, ti.getTagClassName()));
      String page = ((JRunTagInfo) ti).getPagePath();
      if (page != null)
        context.addJSTDependency(page);
    }
    // A tag that fails any check gets a null var; only a non-empty one is pushed, so its end tag
    // still finds a matching frame and produces no code.
    if (ti == null || cls == null || !checkAttributes(f, ti, cls)) {
      f.var = null;
      if (!empty)
        frames.push(f);
      return;
    }

    // Mapping starts here so the whole start sequence, declarations included, points back to the
    // tag's line.
    int javaStart = javaLine();
    JRunTagInfo jti = (JRunTagInfo) ti;
    f.bodyTag = jti.isBodyTag(cls);
    f.iterationTag = jti.isIterationTag(cls);
    f.tryCatchFinally = jti.isTryCatchFinally(cls);
    int slot = tagCount++;
    f.var = "_jspTag" + slot;
    f.eval = "_jspEval" + slot;
    // Nested class names use '.' in source, so a binary name with '$' is rewritten before it is
    // used as a type.
    String type = cls.getName().replace('$', '.');
    // AT_BEGIN and AT_END variables are declared before the tag's own block opens, so they stay
    // visible after the end tag closes it.
    declare(f, VariableInfo.AT_BEGIN);
    declare(f, VariableInfo.AT_END);
    println("{");
    println(type + " " + f.var + " = (" + type + ") ((jrun.jsp.runtime.JRunPageContext) pageContext)"
            + ".getTagHandlerInstance(" + slot + ", " + type + ".class);");
    println(f.var + ".setPageContext(pageContext);");
    // The parent is the nearest enclosing tag that produced code, or null at top level.
    println(f.var + ".setParent(" + (parentVar() == null ? "null" : parentVar()) + ");");
    // The attributes here are the Java argument expressions that checkAttributes put in place, so
    // the setters run in attribute-name order.
    for (Iterator i = f.attributes.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      println(f.var + ".set" + Utils.capitalize((String) e.getKey()) + "(" + e.getValue() + ");");
    }
    // For TryCatchFinally handlers, everything up to doEndTag runs inside a try closed by endTag
    // with doCatch and doFinally.
    if (f.tryCatchFinally)
      println("try {");
    println("int " + f.eval + " = " + f.var + ".doStartTag();");
    sync(f, VariableInfo.AT_BEGIN, false);
    frames.push(f);
    // An empty tag (<x/>) closes at once: endTag sees s equal to f.node and writes no body loop.
    if (empty) {
      map(s, javaStart);
      endTag(s);
      return;
    }
    // The body block runs only when doStartTag did not return SKIP_BODY.
    println("if (" + f.eval + " != Tag.SKIP_BODY) {");
    // A body tag gets a pushed body content unless doStartTag asked for EVAL_BODY_INCLUDE; endTag
    // makes the same test on the same variable to pop it.
    if (f.bodyTag) {
      println("if (" + f.eval + " != Tag.EVAL_BODY_INCLUDE) {");
      println("out = pageContext.pushBody();");
      println(f.var + ".setBodyContent((BodyContent) out);");
      println(f.var + ".doInitBody();");
      println("}");
    }
    // The body sits in a do loop so an iteration tag can repeat it; endTag writes the matching
    // while.
    println("do {");
    // Variables declared inside the loop body get their own scope, popped by endTag when the loop
    // closes.
    scopes.push(new HashSet());
    // NESTED variables are declared and refreshed at the top of each pass; AT_BEGIN ones are only
    // refreshed, having been declared before the block.
    sync(f, VariableInfo.NESTED, true);
    sync(f, VariableInfo.AT_BEGIN, false);
    map(s, javaStart);
  }

  private void endTag(SimpleNode s) {
    // An end tag must match the innermost open frame by name; otherwise it is reported and no
    // frame is popped.
    if (frames.empty() || !((TagFrame) frames.peek()).node.getText().equals(s.getText())) {
      error(new UnmatchedEndTag(s));
      return;
    }
    Frame f = (Frame) frames.pop();
    // Frames of tags that failed their checks were pushed only to be matched; they produce no
    // code.
    if (f.var == null)
      return;
    int javaStart = javaLine();
    // Only a tag with a separate end tag has an open body loop; for an empty tag s is the start
    // node itself.
    if (s != f.node) {
      scopes.pop();
      // Iteration tags repeat while doAfterBody returns EVAL_BODY_AGAIN; other tags run the body
      // once.
      if (f.iterationTag)
        println("} while (" + f.var + ".doAfterBody() == IterationTag.EVAL_BODY_AGAIN);");
      else
        println("} while (false);");
      if (f.bodyTag)
        println("if (" + f.eval + " != Tag.EVAL_BODY_INCLUDE) out = pageContext.popBody();");
      println("}");
    }
    // SKIP_PAGE returns from _jspService at once; the outer finally still releases the page
    // context.
    println("if (" + f.var + ".doEndTag() == Tag.SKIP_PAGE) return;");
    // Both AT_BEGIN and AT_END variables are read back from the page context after doEndTag.
    sync(f, VariableInfo.AT_BEGIN, false);
    sync(f, VariableInfo.AT_END, false);
    // Closes the try that startTag opened for TryCatchFinally handlers.
    if (f.tryCatchFinally) {
      println("} catch (Throwable _jspThrown) {");
      println(f.var + ".doCatch(_jspThrown);");
      println("} finally {");
      println(f.var + ".doFinally();");
      println("}");
    }
    println("}");
    map(s, javaStart);
  }

  private String parentVar() {
    // Searches from the top of the stack down, skipping frames with a null var.
    for (int i = frames.size() - 1; i >= 0; i--) {
      Frame f = (Frame) frames.get(i);
      if (f.var != null)
        return f.var;
    }
    return null;
  }

  private boolean declared(String name) {
    // Checks every open scope, so a name declared by an outer tag is not declared again inside a
    // nested block.
    for (int i = 0; i < scopes.size(); i++)
      if (((Set) scopes.get(i)).contains(name))
        return true;
    return false;
  }

  /**
   * Declares the tag's variables of the given scope in the enclosing block, once.
   */
  private void declare(Frame f, int scope) {
    for (int i = 0; f.vars != null && i < f.vars.length; i++) {
      VariableInfo vi = f.vars[i];
      // Only variables of the asked scope that want a declaration and are not yet declared
      // anywhere are declared.
      if (vi.getScope() != scope || !vi.getDeclare() || declared(vi.getVarName()))
        continue;
      // Declared as null here; sync assigns the value from the page context later.
      println(vi.getClassName() + " " + vi.getVarName() + " = null;");
      ((Set) scopes.peek()).add(vi.getVarName());
    }
  }

  /**
   * Copies the tag's variables of the given scope from the page context, declaring them when
   * asked.
   */
  private void sync(Frame f, int scope, boolean declare) {
    for (int i = 0; f.vars != null && i < f.vars.length; i++) {
      VariableInfo vi = f.vars[i];
      if (vi.getScope() != scope)
        continue;
      String type = vi.getClassName();
      // A declaration is written only when the caller asks for it, the variable wants one, and no
      // open scope already has the name; otherwise a plain assignment is written.
      boolean fresh = declare && vi.getDeclare() && !declared(vi.getVarName());
      String decl = fresh ? type + " " : "";
      println(decl + vi.getVarName() + " = (" + type + ") pageContext.findAttribute("
              + quote(vi.getVarName()) + ");");
      if (fresh)
        ((Set) scopes.peek()).add(vi.getVarName());
    }
  }

  /**
   * Checks the attributes against the tag library, validates the tag and turns each value into
   * the Java argument of its setter. False after reporting an error.
   */
  private boolean checkAttributes(Frame f, TagInfo ti, Class cls) {
    SimpleNode s = f.node;
    boolean ok = true;
    // Attribute infos are indexed by name so each given attribute can be looked up once.
    TagAttributeInfo[] tais = ti.getAttributes();
    Map known = new HashMap();
    for (int i = 0; tais != null && i < tais.length; i++)
      known.put(tais[i].getName(), tais[i]);
    // Every required attribute missing from the tag is reported before the given values are
    // checked.
    for (int i = 0; tais != null && i < tais.length; i++) {
      if (tais[i].isRequired() && !f.attributes.containsKey(tais[i].getName())) {
        error(new MissingAttribute(s, tais[i].getName()));
        ok = false;
      }
    }

    // TagData gets the literal text of static values and REQUEST_TIME_VALUE for expressions, as
    // the tag library API expects.
    Hashtable data = new Hashtable();
    // A TreeMap keeps the setter calls in attribute-name order.
    Map args = new TreeMap();
    for (Iterator i = f.attributes.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String name = (String) e.getKey();
      SimpleNode value = (SimpleNode) e.getValue();
      // An attribute given as an expression node is a request-time value and is passed on as raw
      // Java.
      boolean rt = value.getId() == JSPParser.JJTEXPRESSION;
      TagAttributeInfo tai = (TagAttributeInfo) known.get(name);
      if (tai == null) {
        error(new UnknownAttribute(s, name));
        ok = false;
        continue;
      }
      if (rt && !tai.canBeRequestTime()) {
        error(new NoRequestTimeValue(s, name));
        ok = false;
        continue;
      }
      data.put(name, rt ? TagData.REQUEST_TIME_VALUE : value.getText());
      // Setter lookup happens after the TagData entry, so a missing setter is reported while the
      // rest of the attributes are still checked.
      Class type = getSetterType(cls, name);
      if (type == null) {
        error(new NoSetter(s, name));
        ok = false;
      } else if (rt) {
        args.put(name, value.getText());
      } else if (type == String.class || type == Object.class) {
        // For String or Object setters the static text becomes a string literal.
        args.put(name, quote(value.getText()));
      } else {
        // Other types go through Utils.convertValueToType; an empty result, including one left by
        // a RuntimeException, marks the value invalid.
        String arg = "";
        try {
          arg = Utils.convertValueToType(value.getText(), type.getName());
        } catch (RuntimeException re) {
        }
        if (arg.length() == 0) {
          error(new InvalidAttributeValue(s, name, value.getText()));
          ok = false;
        }
        args.put(name, arg);
      }
    }
    if (!ok)
      return false;

    // Validation and variable info run only once every attribute has passed.
    TagData td = new TagData(data);
    try {
      // An ExceptionValidationTEI reports failures by throwing, with its own message; other tags
      // give a boolean, turned into a JspException carrying the tag's name.
      if (ti.getTagExtraInfo() instanceof ExceptionValidationTEI)
        ((ExceptionValidationTEI) ti.getTagExtraInfo()).validate(td);
      else if (!ti.isValid(td))
        throw new JspException(ti.getTagName());
      // Variable info is read with the same TagData used for validation.
      f.vars = ti.getVariableInfo(td);
    } catch (JspException je) {
      error(new InvalidTag(s, je.getMessage()));
      return false;
    } catch (RuntimeException re) {
      error(new InvalidTag(s, re.toString()));
      return false;
    }
    // On success the frame's attributes switch from nodes to Java argument strings, which startTag
    // prints.
    f.attributes = args;
    return true;
  }

  /**
   * The parameter type of the attribute's setter. Of several setters the one taking a String or
   * an Object is chosen; for an expression the Java compiler picks among them.
   */
  private static Class getSetterType(Class cls, String attribute) {
    String setter = "set" + Utils.capitalize(attribute);
    Method[] methods = cls.getMethods();
    Class found = null;
    for (int i = 0; i < methods.length; i++) {
      if (!methods[i].getName().equals(setter) || methods[i].getParameterTypes().length != 1)
        continue;
      Class type = methods[i].getParameterTypes()[0];
      // The first setter found is kept, a String setter replaces any other, and an Object setter
      // replaces any but String. With int and String setters the result is String; between two
      // setters of other types, whichever getMethods returns first is kept.
      if (found == null || type == String.class || (type == Object.class && found != String.class))
        found = type;
    }
    return found;
  }

  private void template(String text) {
    // The generated code holds no template text itself, only what constants.addString returns,
    // passed to __jspConstants.getString at run time.
    println("out.write(__jspConstants.getString(" + constants.addString(text) + "));");
  }

  //-----------------------------------------------------------
  //  visitors
  //-----------------------------------------------------------

  /**
   * Collects the page directives and checks the other directives.
   */
  class DirectiveVisitor extends JSPVisitor {
    public void pageDirective(SimpleNode s, Map m) {
      for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        String name = (String) e.getKey();
        String value = e.getValue().toString();
        // An import value may list several comma-separated names; blank entries are skipped, and
        // each name becomes one import line.
        if (name.equals("import")) {
          String[] names = value.split(",");
          for (int j = 0; j < names.length; j++)
            if (names[j].trim().length() > 0)
              imports.add(names[j].trim());
        } else if (PAGE_ATTRIBUTES.indexOf("," + name + ",") == -1) {
          // An attribute that is not a page attribute is reported alone and not stored.
          Map extra = new TreeMap();
          extra.put(name, e.getValue());
          error(new DirectiveExtraAttributes("page", s, extra));
        } else {
          // The error page is resolved against the current page's path before it is stored.
          if (name.equals("errorPage"))
            errorPage = Utils.expandURI(context.getPagePath(), value);
          pageDirectives.put(name, e.getValue());
        }
      }
    }

    public void includeDirective(SimpleNode s, Map m) {
      // A missing file attribute is reported; otherwise the included file's nodes are visited with
      // this visitor, so its directives are collected too.
      if (m == null || m.get("file") == null)
        error(new DirectiveMissingAttribute("include", s, "file"));
      else
        handleIncludeDirective(s, m, this);
    }

    public void taglibDirective(SimpleNode s, Map m) {
      // uri is checked before prefix; only the first missing attribute is reported.
      if (m == null || m.get("uri") == null)
        error(new DirectiveMissingAttribute("taglib", s, "uri"));
      else if (m.get("prefix") == null)
        error(new DirectiveMissingAttribute("taglib", s, "prefix"));
      else {
        String uri = m.get("uri").toString();
        try {
          TagLibraryInfo tli = jspEngine.getTagLibraryInfo(uri, context.getPagePath());
          // Only libraries that declare a validator get the page's XML view.
          if (tli instanceof JRunTagLibraryInfo && ((JRunTagLibraryInfo) tli).hasValidator())
            validate(s, (JRunTagLibraryInfo) tli, m.get("prefix").toString(), uri);
        } catch (TagLibraryException tle) {
          error(new TagLibraryNotFound(s, uri, tle.getMessage()));
        }
      }
    }

    /**
     * Hands the XML view of the whole page to the validator of a tag library and reports what it
     * finds.
     */
    private void validate(SimpleNode s, JRunTagLibraryInfo tli, String prefix, String uri) {
      // Validation always covers the whole page, found by walking up from the directive's node to
      // the root.
      SimpleNode root = s;
      while (root.jjtGetParent() != null)
        root = (SimpleNode) root.jjtGetParent();
      StringWriter xml = new StringWriter();
      root.visit(new JSPXWriter(xml));
      final String page = xml.toString();
      ValidationMessage[] vms = tli.validate(prefix, uri, new PageData() {
        public InputStream getInputStream() {
          try {
            // The validator reads the page as UTF-8 bytes; every Java platform supports UTF-8.
            return new ByteArrayInputStream(page.getBytes("UTF-8"));
          } catch (java.io.UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee.getMessage());
          }
        }
      });
      for (int i = 0; vms != null && i < vms.length; i++)
        error(new ValidationFailed(s, uri, vms[i].getMessage()));
    }

    public void unknownDirective(SimpleNode s, Map m) {
      // Unknown directives are reported except when this compiler is a JSTCompiler.
      if (!(JSPCompiler.this instanceof JSTCompiler))
        error(new UnknownDirective(s, ((SimpleNode) s.jjtGetChild(0)).getText()));
    }
  }

  /**
   * Leading and trailing commas let a name be matched whole: indexOf(",info,") finds info, but
   * ",Flush," does not match autoFlush.
   */
  static final String PAGE_ATTRIBUTES = ",language,extends,session,buffer,autoFlush,isThreadSafe,"
    + "info,errorPage,isErrorPage,contentType,pageEncoding,";

  /**
   * Writes the code of the page: its declarations when declarations is set, else the body of
   * _jspService.
   */
  class CodeWriter extends JSPVisitor {
    /**
     * True for the class-level pass, false for the _jspService pass; each handler writes in
     * exactly one of them.
     */
    private boolean declarations;

    CodeWriter(boolean declarations) {
      this.declarations = declarations;
    }

    public void includeDirective(SimpleNode s, Map m) {
      // Included files are visited in both passes, so their declarations and their body code are
      // both written.
      handleIncludeDirective(s, m, this);
    }

    public void declaration(SimpleNode s) {
      if (declarations)
        scripting(s, s.getText());
    }

    public void scriptlet(SimpleNode s) {
      if (!declarations)
        scripting(s, s.getText());
    }

    public void expression(SimpleNode s) {
      // When the inherited attribute field is set, the expression goes to the superclass method
      // instead of being printed.
      if (attribute != null)
        super.expression(s);
      else if (!declarations)
        scripting(s, "out.print(" + s.getText() + ");");
    }

    private void scripting(SimpleNode s, String text) {
      // Each scripting element maps all its lines to the node's lines, as in map.
      int javaStart = javaLine();
      println(text);
      map(s, javaStart);
    }

    public void pass(SimpleNode s) {
      // Empty or null template text writes nothing.
      if (!declarations && s.getText() != null && s.getText().length() > 0)
        template(s.getText());
    }

    public void start_tag(SimpleNode s, Map attrs, boolean empty) {
      // Attributes are copied into a fresh TreeMap, and a null map becomes an empty one, so
      // startTag can order and replace them freely.
      if (!declarations)
        startTag(s, attrs == null ? new TreeMap() : new TreeMap(attrs), empty);
    }

    public void end_tag(SimpleNode s) {
      if (declarations)
        return;
      // End tags whose prefix has no taglib are echoed as text, matching the way startTag echoes
      // such start tags.
      if (context.getTaglib(String.valueOf(Utils.getPrefix(s))) == null)
        template("</" + s.getText() + ">");
      else
        endTag(s);
    }
  }

  //-----------------------------------------------------------
  //  errors
  //-----------------------------------------------------------

  /**
   * All errors of a translation; its message lists them, one a line.
   */
  public class TranslationFailed extends CompilerException {
    public final String errors;

    TranslationFailed(String errors) {
      // No node is attached: the error covers the whole translation and its text comes only from
      // the joined messages.
      super(null);
      this.errors = errors;
    }

    public String getMessage() {
      return errors;
    }
  }

  public class NotAPage extends CompilerException {
    NotAPage(SimpleNode n) { super(n); }
  }

  public class UnknownDirective extends CompilerException {
    public final String directive;
    UnknownDirective(SimpleNode n, String directive) { super(n); this.directive = directive; }
  }

  public class InvalidDirectiveValue extends CompilerException {
    public final String attribute;
    public final String value;
    InvalidDirectiveValue(SimpleNode n, String attribute, String value) {
      super(n);
      this.attribute = attribute;
      this.value = value;
    }
  }

  public class TagLibraryNotFound extends CompilerException {
    public final String uri;
    public final String reason;
    TagLibraryNotFound(SimpleNode n, String uri, String reason) {
      super(n);
      this.uri = uri;
      this.reason = reason;
    }
  }

  public class ValidationFailed extends CompilerException {
    public final String uri;
    public final String reason;
    ValidationFailed(SimpleNode n, String uri, String reason) {
      super(n);
      this.uri = uri;
      this.reason = reason;
    }
  }

  /**
   * Base of the errors of one tag; tag is its name.
   */
  public class TagException extends CompilerException {
    public final String tag;
    /**
     * The node must be non-null, since the tag name is taken from its text.
     */
    TagException(SimpleNode n) { super(n); tag = n.getText(); }
  }

  public class UnknownTag extends TagException {
    UnknownTag(SimpleNode n) { super(n); }
  }

  public class TagNotLoaded extends TagException {
    public final String reason;
    TagNotLoaded(SimpleNode n, String reason) { super(n); this.reason = reason; }
  }

  public class TagClassNotFound extends TagException {
    public final String clazz;
    TagClassNotFound(SimpleNode n, String clazz) { super(n); this.clazz = clazz; }
  }

  public class UnclosedTag extends TagException {
    UnclosedTag(SimpleNode n) { super(n); }
  }

  public class UnmatchedEndTag extends TagException {
    UnmatchedEndTag(SimpleNode n) { super(n); }
  }

  public class InvalidTag extends TagException {
    public final String reason;
    InvalidTag(SimpleNode n, String reason) { super(n); this.reason = reason; }
  }

  public class MissingAttribute extends TagException {
    public final String attribute;
    MissingAttribute(SimpleNode n, String attribute) { super(n); this.attribute = attribute; }
  }

  public class UnknownAttribute extends TagException {
    public final String attribute;
    UnknownAttribute(SimpleNode n, String attribute) { super(n); this.attribute = attribute; }
  }

  public class NoRequestTimeValue extends TagException {
    public final String attribute;
    NoRequestTimeValue(SimpleNode n, String attribute) { super(n); this.attribute = attribute; }
  }

  public class NoSetter extends TagException {
    public final String attribute;
    NoSetter(SimpleNode n, String attribute) { super(n); this.attribute = attribute; }
  }

  public class InvalidAttributeValue extends TagException {
    public final String attribute;
    public final String value;
    InvalidAttributeValue(SimpleNode n, String attribute, String value) {
      super(n);
      this.attribute = attribute;
      this.value = value;
    }
  }
}
