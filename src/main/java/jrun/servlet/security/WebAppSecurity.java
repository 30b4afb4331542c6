package jrun.servlet.security;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import jrun.servlet.http.SSL;

/**
 *  Provides the security rules of a web application: its web resource
 *  information, login information and security filters.
 */
public interface WebAppSecurity extends WebAppSecurityServiceMBean {
   
    /**
     * Sets the authenticated user object to be accessed throughout the life of the request.
     * @param request the http request.
     * @jmx:managed-operation
     */
    public void requestBegin(HttpServletRequest request);


    /**
     * Clear the current request's authenticated user object.
     * @jmx:managed-operation
     */
    public void requestEnd();

    /**
     *  Return the collection of URL patterns and HTTP methods
     *  that should be secured for this resource.
     *  @param resourceName the name of the web resource collection
     *  @jmx:managed-operation
     */
    public WebResourceCollection getResource(String resourceName);

    /**
     *  Return an iterator to the list of webResourceNames
     *
     *  @return iterator of resource names (String)
     *  @jmx:managed-attribute
     */
    public Iterator getSecurityFilters();

    /**
     * Get the Secure Socket Layer (SSL) security interface
     * @return the SSL security interface
     */
    public SSL getSSL();
}
