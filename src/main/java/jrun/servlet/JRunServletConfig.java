/*
 * Provides the servlet configuration for one named servlet, holding its name and owning web
 * application. The constructor copies the servlet's init parameters from the application's
 * metadata into a table, and the lookups read from that table. The servlet context is fetched from
 * the web application on each call. If the metadata has no entry for the name, the servlet has no
 * init parameters.
 */
package jrun.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jrun.servlet.metadata.InitParamMetaData;
import jrun.servlet.metadata.ServletMetaData;

public class JRunServletConfig implements ServletConfig
{
    private ServletContext context;
    private WebApplication webapp;
    private String servletName;
    private Hashtable initParams = new Hashtable();

    public JRunServletConfig(WebApplication webapp, String servletName)
    {
        this.webapp = webapp;
        this.servletName = servletName;

        // Populate initParams
        ServletMetaData metadata =
            webapp.getWebAppMetaData().getServlet(servletName);
        if (metadata != null) {
            for (Iterator iterator = metadata.getInitParams(); iterator.hasNext(); ) {
                InitParamMetaData param = (InitParamMetaData)iterator.next();
                // A repeated parameter name keeps the value listed last.
                initParams.put(param.getParamName(), param.getParamValue());
            }
        }
    }

    public String getInitParameter(String name) {
        return (String)initParams.get(name);
    }

    public Enumeration getInitParameterNames() {
        return initParams.keys();
    }

    public ServletContext getServletContext() {
        return webapp.getServletContext();
    }

    public String getServletName() {
        return servletName;
    }

    public WebApplication getWebApplication() {
        return webapp;
    }
}
