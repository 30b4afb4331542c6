/*
 * Lets a compiled JSP page act as a custom tag. setPageContext takes the caller's request,
 * response and writer and initializes the page with a JSPServletConfig, and doStartTag and
 * doEndTag run the subclass hooks doStartTagV and doEndTagV. Around each hook the include request
 * URI and servlet path attributes are set to this page's path and then restored. The static
 * filterVariables decides which scripting variables to expose, renaming those whose name comes
 * from a tag attribute.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.JSPServletConfig;

public abstract class JSTTag extends TagExtraInfo
                             implements Tag, JRunJspPage
{
    public static final String INC_REQUEST_URI =
                                   "javax.servlet.include.request_uri";
    public static final String INC_SERVLET_PATH =
                                   "javax.servlet.include.servlet_path";
    public static final String NAME_FROM_ATTRIBUTE = "value_not_used";

    protected PageContext callerPageContext;
    protected JRunPageContext pageContext;
    protected HttpServletResponse response;
    protected HttpServletRequest request;
    protected JspWriter out;
    protected Tag parent;
    /**
     * doStartTag and doEndTag reset this to a default before calling their hook, so a hook changes
     * the tag's return value by assigning it.
     */
    protected int returnValue;
    protected TagInfo tagInfo;
    protected String pagePath;
    protected ServletConfig config;

    public JspWriter getOut() {
        return out;
    }
    
    public void doEndTagV()
        throws JspException, IOException, ServletException {}

    public void doStartTagV()
        throws JspException, IOException, ServletException {}

    /**
     * Defaults to EVAL_PAGE. ServletException and IOException become a JspException carrying only
     * their message, and the include attributes are restored in finally even when the hook throws.
     */
    public int doEndTag() throws JspException {
        returnValue = EVAL_PAGE;
        Object[] tagAttrs = pushAttributes();
        try {
            doEndTagV();
        } catch (ServletException se) {
            throw new JspException(se.getMessage());
        } catch (IOException ioe) {
            throw new JspException(ioe.getMessage());
        } finally {
            popAttributes(tagAttrs);
        }
        return returnValue;
    }

    /**
     * request, response, tagInfo and pagePath are set before init, since the config is built from
     * pagePath, which pushAttributes also uses later.
     */
    public void setPageContext(PageContext pc) {
        callerPageContext = pc;
        request = (HttpServletRequest)pc.getRequest();
        response = (HttpServletResponse)pc.getResponse();
        tagInfo = this.getTagInfo();
        pagePath = __getPagePath();
        out = new IncludeJspWriterWrapper(pc.getOut());
        try {
            this.init(new JSPServletConfig(pagePath, pc.getServletContext(), null));
        } catch (ServletException se) {
            // ignored
         }
    }

    /**
     * Defaults to EVAL_BODY_INCLUDE; otherwise it follows the same steps as doEndTag.
     */
    public int doStartTag() throws JspException {
        returnValue = EVAL_BODY_INCLUDE;
        Object[] tagAttrs = pushAttributes();
        try {
            doStartTagV();
        } catch (ServletException se) {
            throw new JspException(se.getMessage());
        } catch (IOException ioe) {
            throw new JspException(ioe.getMessage());
        } finally {
            popAttributes(tagAttrs);
        }
        return returnValue;
    }

    /**
     * Clears only the writer and page contexts; request, response, config and pagePath stay set.
     */
    public void release() {
        out = null;
        pageContext = null;
        callerPageContext = null;
    }

    public Tag getParent() {
        return parent;
    }

    public void setParent(Tag t) {
        parent = t;
    }

    public void destroy() {
        jspDestroy();
    }

    public ServletConfig getServletConfig() {
        return config;
    }

    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        __init(config);
        jspInit();
    }

    public String getServletInfo() {
        return tagInfo.getTagName();
    }

    /**
     * release runs in finally, so after service the writer is null and setPageContext must run
     * again before the tag writes output.
     */
    public void service(ServletRequest req, ServletResponse res)
        throws ServletException, IOException
    {
        try {
            _jspService((HttpServletRequest)req, (HttpServletResponse)res);
        } finally { 
            release();
        }
    }

    public PageContext getCallerPageContext() {
        return callerPageContext;
    }

    public void jspInit() {}
    public void jspDestroy() {}

    /**
     * Variables without an attribute name are always kept. A variable tied to an attribute is
     * dropped when that attribute is absent or set at request time; otherwise its name becomes the
     * attribute's value. For example, an attribute id="row" makes that variable's getVarName
     * return "row". The passed objects are modified in place.
     */
    public static VariableInfo[] filterVariables(JSTVariableInfo[] vars,
                                                 TagData data)
    {
        List attrs = new ArrayList();
        for (int i = 0; i < vars.length; i++) {
            JSTVariableInfo var = vars[i];
            if (var.getAttributeName() != null) {
                Object attributeVarName = data.getAttribute(var.getAttributeName());
                if ( attributeVarName == TagData.REQUEST_TIME_VALUE)
                    continue;
                if ( attributeVarName != null) {
                    var.setAttributeVarName((String)attributeVarName);
                    attrs.add(var);
                }
            }
            else
                attrs.add(var);
        }
        return (VariableInfo[])attrs.toArray(new JSTVariableInfo[0]);
    }

    /**
     * Returns the previous URI and servlet path in that order, which popAttributes expects; when
     * they were absent it stores back null, which under the servlet specification removes the
     * attribute.
     */
    protected Object[] pushAttributes() {
        Object oldRequestURI = request.getAttribute(INC_REQUEST_URI);
        Object oldServletPath = request.getAttribute(INC_SERVLET_PATH);
        request.setAttribute(INC_REQUEST_URI, pagePath);
        request.setAttribute(INC_SERVLET_PATH, pagePath);
        return new Object[] { oldRequestURI, oldServletPath };
    }


    protected void popAttributes(Object[] tagAttrs) {
        request.setAttribute(INC_REQUEST_URI, tagAttrs[0]);
        request.setAttribute(INC_SERVLET_PATH, tagAttrs[1]);
    }
}
