/*
 * Enforces a web application's deployment-descriptor security. On start it attaches to the parent
 * web application and obtains the security manager, optional SSL support and the shared user
 * registry. It then reads role references and login-config, and turns each security constraint
 * into filters, one per URL pattern. getSecurityFilters hands those filters out, with the
 * form-login check filter first when the auth method is FORM. Authentication creates a security
 * context and records the user under the session id; requestBegin and requestEnd set and clear
 * that context id around a request, and sessionDestroyed drops the user again.
 */
package jrun.servlet.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.ObjectInstance;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jrun.j2ee.metadata.SecurityRoleRefMetaData;
import jrun.naming.NamingService;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;
import jrun.servlet.FilterObject;
import jrun.servlet.WebApplication;
import jrun.servlet.http.SSL;
import jrun.servlet.http.SSLService;
import jrun.servlet.metadata.AuthConstraintMetaData;
import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.FormLoginConfigMetaData;
import jrun.servlet.metadata.LoginConfigMetaData;
import jrun.servlet.metadata.SecurityConstraintMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.UserDataConstraintMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.WebResourceCollectionMetaData;
import jrun.servlet.session.JRunSession;

import solberel.kernel.ConfigurableServicePartition;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Implementation of web application security checking.
 * <P>
 * Servlet and JSP objects that have an associated servlet-mapping tag
 * in the web application's deployment descriptor are checked against the
 * criteria in the associated security-constraint element(s).
 */
public class WebAppSecurityService
    extends ConfigurableServicePartition
    implements WebAppSecurity, HttpSessionListener
{
    /** Authentication Types */
    private String authenticationType;
    /**
     * Realm from login-config, or DEFAULT_REALM_NAME when the descriptor names none; set only when
     * a login-config exists.
     */
    private String authenticationRealm;
    /**
     * Form login and error pages, prefixed with "/" when they lack it; both stay null without a
     * form-login-config.
     */
    private String authenticationLoginPage;
    private String authenticationErrorPage;

    /** Default Realm Name */
    private final static String DEFAULT_REALM_NAME = "default";

    /**
     * Taken from the parent web application in start(); processSecurityData and
     * createSecurityFilters both read it, so they can run only after start has set it.
     */
    private WebAppMetaData webAppData;

    private ServletContext servletContext;
    private WebApplication webApp;

    /**
     * TreeSet ordered by FilterObjectComparator, so filters the comparator treats as equal are
     * kept once; null until createSecurityFilters runs.
     */
    private Collection securityFilters;
    /** Name-to-WebResourceCollection associations */
    private Map resources =
        new HashMap ();

    /** Name-to-varied-role-mappings associations */
    private Map servletRoleRefs = new HashMap ();

	/** Security manager */
	private JRunSecurityManager secManager;

	/** SSL */
	private SSL ssl;

    /** Holds current users */
    private ServletUsers servletUsers;

	/**
	 * Form-login check filter, created only for the FORM auth method; getSecurityFilters yields it
	 * ahead of the constraint filters.
	 */
	private FilterObject jCheckFilter;

	/**
	 * Accepts only a WebApplication parent; any other parent makes start throw before any security
	 * state is built.
	 */
	public void start() throws Exception {
		Object parent = getParentService();

		if ((parent != null) && (parent instanceof WebApplication)) {
			webApp = (WebApplication)parent;
			webAppData = webApp.getWebAppMetaData();
			servletContext = webApp.getServletContext();

			// Registers this service as a listener, so session events reach sessionCreated and
			// sessionDestroyed.
			webApp.addListener(this);

			// The user registry is fetched from the ServletUsersService MBean by a reflective
			// getServletUsers call.
			ObjectInstance instance = findObjectInstance("ServletUsersService", true);

			servletUsers = (ServletUsers)invokeMethod(instance.getObjectName(), "getServletUsers", null, null);

			// A failed security manager lookup throws SecurityInitException and aborts start,
			// whereas a failed SSL lookup is only logged and leaves ssl null.
			findSecurityManager();

			findSSL();

			// processSecurityData must come first because createSecurityFilters relies on the
			// upper-cased authenticationType to decide whether a form-login filter is needed.
			processSecurityData();
			createSecurityFilters();

			// The partition itself starts only after all security state is in place.
			super.start();
		}
		else
			throw new Exception(RB.getString(this, "WebAppSecurityService.NoWebApplication"));
	}

    public WebAppMetaData getWebAppMetaData ()
    {
        return webAppData;
    }


    public WebAppSecurity getWebAppSecurity () {
        return this;
    }

    public WebApplication getWebApp() {
        return webApp;
    }

    /**
     * Restores a logged-in user's security context for this request by looking the user up by
     * session id. Nothing happens when there are no users, when no session exists
     * (getSession(false) never creates one), or when the session has no user.
     */
    public void requestBegin(HttpServletRequest request) {
        if (servletUsers.hasUsers()) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                AuthenticatedUser user = servletUsers.getUser(session.getId(),webApp);
                if (user != null) {
                    Object contextId = user.getContextId();
                    JRunClientSecurityContext.setSecurityID(contextId);
                }
            }
        }
    }

    /**
     * Clears the security id set by requestBegin or setRuntimeContext so it does not carry over
     * past the request; the id is written only when one is set.
     */
    public void requestEnd() {
        if (JRunClientSecurityContext.getSecurityID() != null)
            JRunClientSecurityContext.setSecurityID(null);   
    }

	/**
	 * Wraps the single role in a one-element set so the set-based manager check serves here too,
	 * with the same null third argument as isAuthorized.
	 */
	public boolean isPrincipalInRole( Principal user, String role ) {
		HashSet hs = new HashSet(1,1.0f);
		hs.add(role);
		return secManager.isPrincipalInRole(user,hs,null);
	}

    /**
     * Forgets the user by session id, clears the auth state saved in the session, clears the
     * current security id, and finally closes the manager's context.
     */
    public void logoff(HttpSession session, Object contextId) {
        String sessionId = session.getId();
        servletUsers.removeUser(sessionId);
        AuthUtil.saveState(session,null);
        JRunClientSecurityContext.setSecurityID(null);
        secManager.closeSecurityContext(contextId);
    }

    /**
     * A session is treated as BASIC only when its isBasicAuth attribute equals Boolean.TRUE; a
     * missing attribute or any other value selects the two-argument authentication. If the manager
     * throws, no user is recorded and the exception propagates.
     */
    public AuthenticatedUser authenticate(String username, String password, HttpSession session)
        throws Exception
    {
        if (Trace.websecurity)
            Trace.trace("attempting to authenticate " + username);

        SimplePrincipal unauthUser = new SimplePrincipal(username);
        Object contextId = null;
        Object basicAuthAttr = session.getAttribute("isBasicAuth");
        boolean basicAuthentication = (basicAuthAttr == null) ? false : basicAuthAttr.equals(Boolean.TRUE);

        if (basicAuthentication) {
            contextId = secManager.authenticateSecurityContext(unauthUser,password,false);
        } else {
            contextId = secManager.authenticateSecurityContext(unauthUser,password);
        }

        // The real principal behind the caller principal is what is stored in the user and later
        // checked for roles.
        SecurityContext ctx = secManager.getSecurityContext(contextId);
        Principal principal = ctx.getCallerPrincipal().getRealPrincipal();

        /**** Save to servlet instance mapping table ****/
        AuthenticatedUser user = new AuthenticatedUser(principal, contextId, session, this);
        // Recorded under the session id and webApp so that requestBegin finds the user on later
        // requests.
        servletUsers.addUser(user, session.getId(), webApp);

        // Binds the new context at once, so the rest of the current request already runs as this
        // user.
        setRuntimeContext(user);

        return user;
    }
	
   	/**
   	 * Name-only variant: authenticates without a password, then records and binds the user the
   	 * same way as the password variant.
   	 */
   	public AuthenticatedUser authenticate(String username, HttpSession session)
        throws Exception {
        if (Trace.websecurity)
            Trace.trace("attempting to authenticate " + username);

        SimplePrincipal unauthUser = new SimplePrincipal(username);
        Object contextId = secManager.authenticateSecurityContext(unauthUser);
        SecurityContext ctx = secManager.getSecurityContext(contextId);
        Principal principal = ctx.getCallerPrincipal().getRealPrincipal();

        /**** Save to servlet instance mapping table ****/
        AuthenticatedUser user = new AuthenticatedUser (principal, contextId, session,this);
        servletUsers.addUser(user, session.getId(),webApp);

        setRuntimeContext(user);

        return user;
    }


    /**
     * Hands the caller's role collection to the manager unchanged.
     */
    public boolean isAuthorized(Principal user, Collection roleNames) {
        return secManager.isPrincipalInRole(user,roleNames,null);
    }

	public void setRuntimeContext(AuthenticatedUser user) {
        if (user != null) {
            Object contextId = user.getContextId();
            JRunClientSecurityContext.setSecurityID(contextId);
        }
	}

    /**
     * Yields the form-login check filter first when it exists, then the constraint filters in
     * comparator order. Must not be called before createSecurityFilters, since securityFilters is
     * null until then.
     */
    public Iterator getSecurityFilters() {
        if (jCheckFilter != null)
            return new OnePlusIterator(jCheckFilter,securityFilters.iterator());
        else
            return securityFilters.iterator();
    }

    /**
     * Example: if "admin" is taken the name becomes "adminadmin", then "adminadminadminadmin".
     * Callers must read the name back from the returned resource, because it may differ from the
     * one passed in.
     */
    protected WebResourceCollection addResource(String resourceName, Collection roles,
                                                Collection methods, String transport) {
        // Make the name unique by doubling it until it is not taken
        while (resources.containsKey(resourceName))
            resourceName = resourceName + resourceName;
        WebResourceCollection resource =
            new WebResourceCollection(resourceName, roles, methods, transport);
        resources.put(resourceName, resource);
        return resource;
    }

    public WebResourceCollection getResource(String resourceName) {
        return (WebResourceCollection) resources.get(resourceName);
    }

    public String getLoginPage() {
        return authenticationLoginPage;
    }

    public String getErrorPage() {
        return authenticationErrorPage;
    }

    /**
     * Returns the live field, mapping each servlet name to a map of role name to role link.
     */
    public Map getServletRoleRefs() {
        return servletRoleRefs;
    }

    /**
     * Builds servletRoleRefs from each servlet's security-role-refs, then normalizes login-config:
     * it upper-cases the auth method, defaults the realm and gives the form pages a leading slash.
     * The auth method and realm are also written back into the metadata.
     */
    protected void processSecurityData() {
        Iterator servletIter = webAppData.getServlets();
        if (servletIter != null) {
            while (servletIter.hasNext()) {
                ServletMetaData servletData = (ServletMetaData) servletIter.next();
                Iterator roleRefsIter = servletData.getSecurityRoleRefs();
                if (roleRefsIter != null) {
                    // When two refs share a role name, the later one replaces the earlier.
                    Map roleRefMap = new HashMap();
                    while (roleRefsIter.hasNext()) {
                        SecurityRoleRefMetaData roleRefData = (SecurityRoleRefMetaData)roleRefsIter.next();
                        roleRefMap.put(roleRefData.getRoleName(), roleRefData.getRoleLink());
                    }
                    servletRoleRefs.put(servletData.getServletName(), roleRefMap);
                }
            }
        }

        LoginConfigMetaData loginData = webAppData.getLoginConfig();
        if (loginData != null) {
            authenticationType = loginData.getAuthMethod();
            if (authenticationType != null) {
                // Upper-casing lets "form" or "Form" match the "FORM" test in
                // createSecurityFilters.
                authenticationType = authenticationType.toUpperCase();
                loginData.setAuthMethod(authenticationType);
            }

            authenticationRealm = loginData.getRealmName();
            if (authenticationRealm == null) {
                authenticationRealm = DEFAULT_REALM_NAME;
                loginData.setRealmName(authenticationRealm);
            }

            FormLoginConfigMetaData formLoginData = loginData.getFormLoginConfig();
            if (formLoginData != null) {
                authenticationLoginPage = formLoginData.getFormLoginPage();
                authenticationErrorPage = formLoginData.getFormErrorPage();
            }

            // For example, "login.jsp" becomes "/login.jsp"; a page already starting with "/" is
            // left as is.
            if ((authenticationLoginPage != null) && !authenticationLoginPage.startsWith("/"))
                authenticationLoginPage = "/" + authenticationLoginPage;

            if ((authenticationErrorPage != null) &&  !authenticationErrorPage.startsWith("/"))
                authenticationErrorPage = "/" + authenticationErrorPage;
        }
    }

    private void findSecurityManager() throws SecurityInitException {
        try {
            secManager = (JRunSecurityManager)NamingService.lookupInServerContext("JRunSecurityManager");
        }
        catch (Exception e) {
            getLogger().logError(RB.getString(this, "WebAppSecurityService.NoSecurityManager"), e);
            throw new SecurityInitException(e.toString());
        }
    }

	/**
	 * SSL is optional here: any failure is logged at debug level only, leaving ssl null.
	 */
	private void findSSL(){
		try {
			ObjectInstance instance = findObjectInstance("SSLService", true);
			ssl = (SSLService) invokeMethod(instance.getObjectName(), "getSSL", null, null);
        }
        catch (Exception e) {
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(e.toString());
            }
        }
	}
	
	/**
	 * Returns null when no SSL service was found during start.
	 */
	public SSL getSSL() {
		return ssl;
	}

    /**
     * For each security constraint and each of its web-resource-collections, registers a uniquely
     * named resource and creates one initialized StandardSecurityFilter per URL pattern. Any
     * failure is logged and rethrown as SecurityInitException, which aborts start.
     */
    protected void createSecurityFilters() throws SecurityInitException {
        securityFilters = new TreeSet(new FilterObjectComparator());

        try {
            // Putting the constant first means a null auth type just skips the form filter.
            if ("FORM".equals(authenticationType)) {
                JSecurityCheckFilter sf = new JSecurityCheckFilter(this);

                String name = "Security Filter named " + sf.toString();
                FilterMetaData filterData = new FilterMetaData();
                filterData.setFilterName(name);
                filterData.setInitParams(new ArrayList());
                jCheckFilter = new FilterObject(servletContext, sf, filterData, getLogger());
                jCheckFilter.init();
            }

            Iterator secCons = webAppData.getSecurityConstraints();
            while (secCons.hasNext()) {
                SecurityConstraintMetaData secData = (SecurityConstraintMetaData) secCons.next();

                UserDataConstraintMetaData userConsData = secData.getUserDataConstraint();
                // Transport stays null when the constraint has no user-data-constraint.
                String transport = null;
                if (userConsData != null)
                    transport = userConsData.getTransportGuarantee();

                // roles is null when there is no auth-constraint or its role iterator is null; an
                // auth-constraint listing no roles gives an empty set instead.
                Collection roles = getRoleNames(secData);

                Iterator webResources = secData.getWebResourceCollections();
                while (webResources.hasNext()) {
                    WebResourceCollectionMetaData webResData =
                        (WebResourceCollectionMetaData) webResources.next();

                    // Get Http Methods
                    Collection methods = getHttpMethods(webResData);
                    WebResourceCollection resource =
                        addResource(webResData.getWebResourceName(), roles, methods, transport);
                    // Uses the possibly renamed name so that the filters and the resource map
                    // agree.
                    String resourceName = resource.getResourceName();

                    List urlPatternsList = webResData.getUrlPatterns();
                    if (urlPatternsList.size() == 0)
                        urlPatternsList.add("/*");
                    Iterator urlPatterns = urlPatternsList.iterator();
                    while (urlPatterns.hasNext()) {
                        String urlPattern = (String)urlPatterns.next();

                        FilterMetaData filterData = new FilterMetaData();
                        String name = "Security Filter named " + resourceName + " for " + urlPattern;
                        filterData.setFilterName(name);
                        filterData.setInitParams(new ArrayList());
                        // Each filter gets its URL pattern, its resource name and this service.
                        StandardSecurityFilter sf = new StandardSecurityFilter(urlPattern, resourceName, this);
                        FilterObject filter = new FilterObject(servletContext, sf, filterData, getLogger());
                        filter.init();
                        securityFilters.add(filter);
                    }
                }
            }
        }
        catch (Exception e) {
            getLogger().logError(RB.getString(this, "WebAppSecurityService.FilterError"), e);
            // A SecurityInitException is rethrown itself with a refreshed stack trace; any other
            // exception is wrapped, and only its toString text is kept.
            if (e instanceof SecurityInitException)
                throw (SecurityInitException)e.fillInStackTrace();
            else
                throw new SecurityInitException (e.toString());
        }
    }

    /**
     * Returns null when the metadata gives no method iterator and an upper-cased set otherwise;
     * "get" and "GET" collapse into a single GET entry.
     */
    private Collection getHttpMethods (WebResourceCollectionMetaData webResData) {
        HashSet methods = null;
        Iterator methIter = webResData.getHttpMethods();
        if (methIter != null) {
            methods = new HashSet(5);
            while (methIter.hasNext()) {
                String method = ((String)methIter.next()).toUpperCase();
                methods.add(method);
            }
        }

        return methods;
    }

    /**
     * Collects the auth-constraint's role names into a set, or returns null when there is no
     * auth-constraint or no role iterator.
     */
    private Collection getRoleNames (SecurityConstraintMetaData secConsData) {
        HashSet roles = null;
        AuthConstraintMetaData authConsData = secConsData.getAuthConstraint();
        if (authConsData != null) {
            Iterator rolesIter = authConsData.getRoleNames();
            if (rolesIter != null) {
                roles = new HashSet();
                while (rolesIter.hasNext()) {
                    Object role = rolesIter.next();
                    roles.add(role);
                }
            }
        }

        return roles;
    }

	/**
	 * Nothing to do on creation, because users are added only by authenticate.
	 */
	public void sessionCreated (HttpSessionEvent event) {
	}

	/**
	 * Uses the registry from the servlet engine rather than the servletUsers field. A timed-out
	 * session is removed together with webApp, any other session end by id alone.
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
        JRunSession session = (JRunSession)event.getSession();
        String id = session.getId();

		ServletUsers users =  webApp.getServletEngine().getServletUsers();

        if (session.isTimedOut()) 
            users.removeUser(id, webApp);
 		else
			users.removeUser(id);
    }

    /**
     * Yields first, then everything from the wrapped iterator; hasNext stays true until first has
     * been returned, even when the wrapped iterator is empty.
     */
    class OnePlusIterator implements Iterator {
        private Object first;
        private Iterator iterator;
        private boolean calledFirst = false;

        public OnePlusIterator (Object first, Iterator iterator) {
            this.first = first;
            this.iterator = iterator;
        }

        public boolean hasNext () {
            return (!calledFirst || iterator.hasNext());
        }

        public Object next () {
            if (!calledFirst) {
                calledFirst = true;
                return first;
            }
            return iterator.next();
        }

        /**
         * Removal is refused for every element, including first, which no collection backs.
         */
        public void remove () throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }
}
