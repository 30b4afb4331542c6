package cydarex.jrun.security;

import cydarex.jrun.util.OrderedProperties;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Application-specific parts of the authentication process are handled by
 * AuthenticationInterface.  The way the interface works is:
 *
 * When an web request comes in, the url is checked against the
 * security-constraints in the WEB-INF/web.xml file.  If a <web-resource-name>
 * and <web-resource-pattern> match, and <auth-constraint> is specified, the
 * user needs to be authenticated and the servlet spec defines what type
 * of authentication should be performed (i.e. basic, form, etc..). If
 * authentication is required, the user is prompted to enter their username
 * and password.  The application server then instantiates and init's a
 * class that implements this interface.  The name of this class is specified
 * in a security-realm element in the WEB-INF/web.xml file.
 *<p>
 * These are the elements in web.xml used to define the AuthenticationInterface
 * class:
 *<p>
 * The security-realm/init-param/param-name/ must be set to
 *<pre>     ClassName</pre>
 *<p>
 * and the security-realm/init-param/param-value to be the name of the class
 * implementing AuthenticationInterface to be used with your application.
 * For examplel if your application had a class, called MyAuthentication,
 * the web.xml file would have an entry like so:
 *<pre>
 *       &lt;security-realm>
 *            &lt;realm-name>whatever&lt;/realm-name>
 *            &lt;init-param>
 *              &lt;param-name>ClassName&lt;/param-name>
 *              &lt;param-value>MyAuthentication&lt;/param-value>
 *            &lt;/init-param>
 *      &lt;/security-realm>
 *This class is defined using the introspection api:
 * Class authClass = Class.forName(className)
 * and instantiated with
 * auth = (AuthenticationInterface)authClass.newInstance()
 * The init() method is in AuthenticationInterface to simplify error handling
 * in classes that implement the AuthenticationInterface.
 * auth.init(props)
 * The OrderedProperties object, props, contains all the init-param/param-value entries in web.xml for this security-realm:
 *<pre>      realm-name=whatever</pre>
 *<pre>      ClassName=MyAuthentication</pre>
 *<p>
 * This effectively tells the application server/servlet engine to
 * create an instance of the MyAuthentication class and pass name=value
 * properties in the OrderProperties obj for your authenitcation class
 * to initialize.
 *<p>
 * Whenever authentication is needed auth.authenticate(...) is called.  It
 * returns a Principal object if the login succeeds and null if the
 * authentication failed.  The Principal object is then used to check
 * authorization for all requests by the application server/servlet engine.
 * auth.isPrinicipalInRole(principal, role) is called for every request and
 * indicates whether the user, represented by the Principal object, has
 * permission for a particular role.
 *<p>
 * Return the constraints the application server should enforce based on the
 * role of the user.  That's it.
 *<p>
 * Your authentication code has to keep track of the web-resource(s) a
 * security-constraint covers, the auth-constraint and the role-name. When
 * isPrincipalInRole is called you have to figure out if the web-resource
 * needs authentication or if the authenticated user has permission for the
 * required role.
 *
 *<pre>
 *  web-app...
 *    display-name==&lt;name
 *
 *    security-constraint
 *       web-resource-collection
 *         web-resource-name = WEB_RESOURCE_NAME
 *           web-resource-pattern = PATTERN
 *           description = WEB PATTERN DESCRIPTION
 *      auth-constraint
 *        role-name = ROLE
 *
 *      security-realm
 *      init-param
 *      param-name = ClassName
 *      param-value = CLASS NAME OR URL TO CLASS NAME
 *</pre>
 *
 *<p>
 *  All the display names are used to provide locale or context specific
 *  information about the name, description or content of the app,
 *  resource pattern or constraint. Any unique name can be used for the
 *  web-resource-name and role-name. Since these references are being
 *  used only by your code to try to keep track of which path is
 *  protected, it it entirely up to you to choose and use the string that
 *  makes sense to you code. You could use the pattern as the
 *  web-resource-name and role-name instead of a whole different string if
 *  desired.
 *</p>
 *<p>
 *  The class code and possibly authentication parameters are in web.xml
 *  (as init-params:name=value pairs) as well so that all necessary
 *  startup information for your application is in one location.
 *</p>
 *<p>
 *  Web resources and the security-constraints enforced on those resources
 *  are defined in the web.xml file of your web application.  One or more
 *  URL pattern may be specified for a resource.
 *  To enforce a security constraint, there must be one or more
 *  <em>uncommented</em> auth-constraint elements that specify a defined role.
 *</p>
 *<p>
 *  <b>Example web.xml security settings</b>
 *</p>
 *<p>
 *  The following elements impose basic authentication on several JSPs and
 *  all servlets in the admin directory.  The login realm is defined in the
 *  init-param/param-name sub-element, while a list of valid roles is defined
 *  in the auth-role/role-name sub-element.
 *</p>
 *<pre>
 *  &lt;security-constraint>
 *    &lt;web-resource-collection>
 *      &lt;web-resource-name>Admin Area&lt;/web-resource-name>
 *      &lt;!-- url-pattern>*.jsp&lt;/url-pattern> -->
 *      &lt;!-- url-pattern>/servlet/coldfusion.server.ServiceFactory&lt;/url-pattern> -->
 *      &lt;url-pattern>/admin/*&lt;/url-pattern>
 *    &lt;/web-resource-collection>
 *    &lt;auth-constraint>
 *      &lt;role-name>admin&lt;/role-name>
 *      &lt;role-name>administrator&lt;/role-name>
 *    &lt;/auth-constraint>
 *  &lt;/security-constraint>
 *  &lt;security-realm>
 *    &lt;init-param>
 *      &lt;param-name>ClassName&lt;/param-name>
 *      &lt;param-value>cydarex.cfusion.security.CFMXAuthentication&lt;/param-value>
 *    &lt;/init-param>
 *  &lt;/security-realm>
 *
 *</pre>
 *<p>
 *  Whenever a resource is requested that is protected by a
 *  security-constraint and a login is required, the
 *  AuthenticationInterface class specified in the security-realm is used to
 *  get a user's Principal.  This interface does not handle the task of
 *  prompting for a username and password.  Interaction with the user is
 *  handled by the servlet engine/app server.  Once a valid Principal has
 *  been return from the call to AuthenticationInterface.authenticate(...),
 *  the user can then access web resources until their session expires.
 *</p>
 *
 **/
public interface AuthenticationInterface {

    /**
    * This is the name that should be used to store a reference
    * to the EJB context
    */
    public static final String EJB_CONTEXT = "cydarex.jrun.ejbContext";

   /**
    * Init method enables simpler error handling for intialization code
    * as you can throw an exception in the init() method instead of the
    * constructor for this class.
    * @param props  Object containing the property name/param-value=value
    *                  pairs defined in the web.xml entry.
    **/
    public void init(OrderedProperties props) throws Exception;

   /**
    * If you need to clean up after this class use a destroy method to get
    * called after to authorization check.
    */
    public void destroy();

   /**
    * For security reasons, code that checks the user's password should not
    * be in the JSM or servlet code. This method enables the clear text
    * checking. The second argument exists for support of the principal
    * object.
    *
    * NOTE: Passing the username and password in separate arguments, which
    * is how the servlet engine provides without having to de-the
    * user/password combinations.
    *
    * @param  req   The HttpServletRequest object.  For form based login you
    *                can get cookies and parameters embedded in the request
    *                to determine if the user has logged in.
    * @param  user  NAME entered for login
    * @param  pass  PASSWORD entered for login
    * @return       A principal object for the user if the authentication
    *               was succesful.  A null object if login failed.
    **/
    public Principal authenticate(HttpServletRequest req, String user, String pass);

    /**
    * The servlet engine/app server doesn't need to know how to determine if
    * a user has permission for a given role.  This method enables that
    * determination.
    *
    * @param  principal  object that represents the user
    * @param  role    role to check for permission
    **/
    public boolean isPrincipalInRole(Principal principal, String role);
}
