/*
 * Renders a plugin element by placing its attributes on the request and including a fixed resource
 * page. doStartTag resets the target URI and the fallback text. Nested tags may then append query
 * parameters through addParameter and set fallback text through setFallback. doEndTag copies every
 * attribute onto the request and includes the URI. Because the URI is reset at each start,
 * parameters from an earlier use of a reused instance are not carried over.
 */
package jrun.jsp.tags;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class Plugin
  extends TagSupport
  implements ParamParent
{
  private String height;
  private String width;
  private String type;
  private String nspluginurl;
  private String iepluginurl;
  private String code;
  private String codebase;
  private String align;
  private String archive;
  private String hspace;
  private String jreversion;
  private String name;
  private String title;
  private String vspace;
  /**
   * Body text from a nested Fallback tag; null when none was seen since doStartTag.
   */
  private String fallback;
  /**
   * Target page plus any appended query parameters; rebuilt from the fixed path in doStartTag.
   */
  private String uri;

  public void setType (String type) {
    this.type = type;
  }

  public void setCode (String code) {
    this.code = code;
  }

  public void setCodebase (String codebase) {
    this.codebase = codebase;
  }

  public void setAlign (String align) {
    this.align = align;
  }

  public void setArchive (String archive) {
    this.archive = archive;
  }

  public void setHeight (String height) {
    this.height = height;
  }

  public void setJreversion (String jreversion) {
    this.jreversion = jreversion;
  }

  public void setHspace (String hspace) {
    this.hspace = hspace;
  }

  public void setName (String name) {
    this.name = name;
  }

  public void setVspace (String vspace) {
    this.vspace = vspace;
  }

  public void setWidth (String width) {
    this.width = width;
  }

  public void setTitle (String title) {
    this.title = title;
  }

  public void setNspluginurl (String nspluginurl) {
    this.nspluginurl = nspluginurl;
  }

  public void setIepluginurl (String iepluginurl) {
    this.iepluginurl = iepluginurl;
  }

  public int doStartTag()
    throws JspException
  {
    System.out.println("Start");
    // Must run before any nested addParameter call, which appends to this value.
    uri = "/jrun/jsp/tags/resources/plugin.jsp";
    fallback = null;
    return EVAL_BODY_INCLUDE;
  }

  public void setFallback (String fallback) {
    this.fallback = fallback;
  }

  public int doEndTag()
    throws JspException
  {
    try {
      // Attributes are copied even when null; setAttribute with null acts as removeAttribute, so a
      // value from an earlier use does not linger on the request.
      pageContext.getRequest().setAttribute("height", height);
      pageContext.getRequest().setAttribute("width", width);
      pageContext.getRequest().setAttribute("type", type);
      pageContext.getRequest().setAttribute("nspluginurl", nspluginurl);
      pageContext.getRequest().setAttribute("iepluginurl", iepluginurl);
      pageContext.getRequest().setAttribute("code", code);
      pageContext.getRequest().setAttribute("codebase", codebase);
      pageContext.getRequest().setAttribute("align", align);
      pageContext.getRequest().setAttribute("archive", archive);
      pageContext.getRequest().setAttribute("hspace", hspace);
      pageContext.getRequest().setAttribute("jreversion", jreversion);
      pageContext.getRequest().setAttribute("name", name);
      pageContext.getRequest().setAttribute("vspace", vspace);
      pageContext.getRequest().setAttribute("title", title);
      // Set when a Fallback body was seen; otherwise a value left on the request earlier is
      // removed.
      if (fallback != null)
        pageContext.getRequest().setAttribute("fallback", fallback);
      else
        pageContext.getRequest().removeAttribute("fallback");

      // The included page sees the attributes set above on the same request.
      pageContext.include(uri);
    } catch (ServletException ioe) {
      throw new JspException(ioe);
    } catch (IOException ioe) {
      throw new JspException(ioe);
    }

    return EVAL_PAGE;
  }

  /**
   * Builds a query string: the first parameter is added after "?", later ones after "&"; for
   * example "a=1" then "b=2" gives "?a=1&b=2". Names and values are escaped as for an include.
   */
  public void addParameter (String name, Object value) {
    char sep = '&';

    if (uri.indexOf('?') == -1)
      sep = '?';

    uri = uri + sep + RequestDispatchTag.encode(name) + '='
      + RequestDispatchTag.encode(String.valueOf(value));
  }

  /**
   * uri is not cleared here, because doStartTag sets it again before each use.
   */
  public void release () {
    height = null;
    width = null;
    type = null;
    nspluginurl = null;
    iepluginurl = null;
    code = null;
    codebase = null;
    align = null;
    archive = null;
    hspace = null;
    jreversion = null;
    name = null;
    vspace = null;
    fallback = null;
  }
}
