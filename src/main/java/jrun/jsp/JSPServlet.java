/*
 * Serves each JSP request through one JSPEngine shared by every instance in the same servlet
 * context. init creates and configures that engine on first use and stores it as a context
 * attribute. service maps the request to a canonical page path and has the engine translate the
 * page when needed, then either stops for a precompile request or runs the page's generated
 * servlet.
 */
package jrun.jsp;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import jrun.jsp.runtime.JRunJspFactory;
import jrun.servlet.JRunServletContext;

import solberel.util.RB;

public class JSPServlet extends HttpServlet {
  protected ServletContext application;
  protected JSPEngine jspEngine;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    application = config.getServletContext();

    // Locking the context ensures concurrent inits create only one engine.
    synchronized (application) {
      jspEngine = (JSPEngine) application.getAttribute(JSPEngine.class.
        getName());

      // Need to set our default JSP factory unless the user has
      // explicitly set one.
      if (JspFactory.getDefaultFactory() == null) {
          JspFactory.setDefaultFactory(new JRunJspFactory());
      }

      // Only the instance that creates the engine applies its init parameters; later instances
      // reuse the engine as already configured.
      if (jspEngine == null) {
        String appRoot = ((JRunServletContext) application).
          getWebApplication().getWebAppRoot();
        jspEngine = new JSPEngine(application, appRoot);
        application.setAttribute(JSPEngine.class.getName(), jspEngine);

        // Boolean.valueOf yields false for a missing parameter.
        jspEngine.setKeepGenerated(
          Boolean.valueOf(config.getInitParameter("keepGenerated")));
        jspEngine.setTranslationDisabled(
          Boolean.valueOf(config.getInitParameter("translationDisabled")));

        String parameter = config.getInitParameter("cacheTags");
        if (parameter != null)
          jspEngine.setCacheTags(Boolean.valueOf(parameter));

        parameter = config.getInitParameter("immediateRelease");
        if (parameter != null)
            jspEngine.setImmediateRelease(Boolean.valueOf(parameter));

        String outputDir = config.getInitParameter("outputDirectory");
        if (outputDir != null)
          jspEngine.setOutputDir(outputDir);

        // Runs last so preloading uses the output directory and flags set above.
        jspEngine.init();
      }
    }
  }

  public void destroy() {
    // Destroys the cached page servlets of the shared engine, including those other instances use.
    jspEngine.destroy();
  }

  public void service(ServletRequest request,
		      ServletResponse response)
    throws ServletException, IOException
  {
    HttpServletRequest  hrequest = (HttpServletRequest) request;
    HttpServletResponse hresponse = (HttpServletResponse) response;

    String pagePath = Utils.getJSPPath(hrequest);
    pagePath = Utils.canonicalizeURI(pagePath);

    String name = getServletConfig().getServletName();
    // With no specific servlet name, the canonical page path, such as "/a/b.jsp", serves as the
    // servlet name.
    if (name == null || name.equals("JSPServlet")) name = pagePath;

    // A precompile request only translates the page and writes no page output.
    if (handlePrecompile(hrequest)) {
      translate(pagePath);
    } else {
      translate(pagePath);
      Servlet servlet = jspEngine.getServlet(name, pagePath);

      // The default content type is set before the page runs, so the page can replace it.
      response.setContentType("text/html; charset=ISO-8859-1");
      servlet.service(hrequest, hresponse);
    }
  }

  protected void translate(String pagePath) throws ServletException, IOException {
    jspEngine.translateJSP(pagePath);
  }

  public String getServletInfo()
    { return "JRun JSP Engine v1.2"; }

  /**
   * @return true if jsp_precompile is true.
   */
  private boolean handlePrecompile(HttpServletRequest request)
    throws ServletException
  {
    // "" or "true" means precompile; "false" or an absent parameter means no precompile; any other
    // value throws.
    boolean precompile = false;
    String precompileP = request.getParameter("jsp_precompile");
    if (precompileP != null) {
      if (precompileP.equals("") || precompileP.equals("true")) {
        precompile = true;
      } else if (precompileP.equals("false")) {
        precompile = false;
      } else {
        throw new ServletException(RB.getString(this, "JSPServlet.InvalidPrecompileValue"));
      }
    }
    return precompile;
  }
}
