/*
 * Authenticates callers against JAAS login domains and hands out random Long ids that key security
 * contexts held in a timed cache. init resolves the login configuration file and loads its
 * metadata. start builds the cache and seeds it with the anonymous guest context and the local
 * server identity context, and stop shuts the cache down. The public authenticateSecurityContext
 * overloads funnel into a private overload that runs a JAAS login through authenticate, after
 * which createSecurityContext stores the resulting principal under a fresh id. Role and principal
 * checks, run-as principal lookup and edits to a domain's login modules reuse the same domains and
 * parsed configuration.
 */
package jrun.security;

import java.io.File;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import jrun.naming.JndiSecurityHelper;
import jrun.security.metadata.AuthConfigMetaData;
import jrun.security.metadata.DomainMetaData;
import jrun.security.metadata.LoginModuleMetaData;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.security.JRunIdentityService;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.kernel.security.SimpleServerIdentity;
import solberel.logger.Logger;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Expects init and then start before real contexts are issued: until start assigns userCache, the
 * private authentication overload returns the shared guest id and never attempts a login.
 */
public class JRunSecurityManagerService extends ServiceAdapter
    implements JRunSecurityManager {

    /**
     * Holds each issued security context keyed by its id. It is null until start, and the
     * authentication path treats that null as a signal to skip login.
     */
    private SecurityContextCache userCache;
    private String securityDomain;
    private String roleMappingDomain;
    /**
     * Path of the login configuration file. init overwrites it with the system property's value
     * whenever that property is already set.
     */
    private String authConfig = null;
    /**
     * Parsed login configuration. getLoginModules and the add, remove and modify methods read and
     * rewrite it, so they depend on init having run.
     */
    AuthConfigMetaData authConfigMetaData = null;
    /**
     * When false, checkSharedPrincipals answers false and getRunAsIdentityPrincipal returns its
     * argument unchanged.
     */
    public boolean checkForSharedPrincipals = false;
    /**
     * Hosts accepted by the host-based authenticate overload, where the entry "*" matches any
     * host. Stays null until the first setTrustedHost call, and while it is null that overload
     * returns null.
     */
    public ArrayList hostNames = null;
    /**
     * When false, a null principal from a non-internal caller is rejected instead of being mapped
     * to the default guest principal. start also publishes this flag as a system property.
     */
    public boolean guestAccessAllowed = true;
    /**
     * Context lifetime in seconds handed to the cache in start, so 7200 is two hours. A later
     * setUserTimeout call takes effect only when start runs again.
     */
    private int userTimeout = 7200;
    /**
     * Looked up lazily through JNDI by getUserManager and reused afterwards.
     */
    JRunUserManager userManager = null;

    /**
     * Static, so one generator serves every instance; createSecurityId locks on it before drawing
     * a value.
     */
    private static SecureRandom rand = new SecureRandom();

    public static final String DEFAULT_USER_PRINCIPAL = "anonymus-guest";
    public static final String DEFAULT_SECURITY_ID = "Anonymous";
    public static final String GLOBAL_SERVER_ADMIN_ROLE = "server-admin";

    /**
     * Prefix for the JNDI lookup of the user manager in getUserManager.
     */
    public static final String SECURITY_CONTEXT_CACHE_PREFIX = "jrun:service/";
    public static final String SECURITY_CONTEXT_CACHE_NAME = "SecurityContextCache";

    public void setSecurityDomain(String domain) {
	securityDomain = domain;
    }

    public String getSecurityDomain() {
	return securityDomain;
    }

    public void setRoleMappingDomain(String domain) {
	roleMappingDomain = domain;
    }

    public String getRoleMappingDomain() {
	return roleMappingDomain;
    }

    public void setAuthConfig(String configFileName) {
	authConfig = configFileName;
    }

    public String getAuthConfig() {
	return authConfig;
    }

    public boolean getCheckForSharedPrincipals() {
	return checkForSharedPrincipals;
    }

    public void setCheckForSharedPrincipals(boolean checkForSharedPrincipals) {
	this.checkForSharedPrincipals = checkForSharedPrincipals;
    }

    /**
     * Each call appends one more host. Repeated names are kept as duplicates, and nothing in this
     * class removes an entry.
     */
    public void setTrustedHost(String hostName) {
	if (hostNames == null)
	    hostNames = new ArrayList();
	hostNames.add(hostName);
    }

    public boolean isGuestAccessAllowed() {
	return guestAccessAllowed;
    }

    public void setGuestAccessAllowed(boolean guestAccessAllowed) {
	this.guestAccessAllowed = guestAccessAllowed;
    }

    /**
     * Chooses the login config in priority order: the java.security.auth.login.config system
     * property, then authConfig, then SERVER-INF/auth.config under the server root directory.
     */
    @Override
    public void init() throws Exception {

	String configFile = null;
	try {
	    configFile = System.getProperty("java.security.auth.login.config");
	    if(configFile == null) {
            if (authConfig != null)
                configFile = authConfig;
            else {
                Properties serverProps = getServerProperties();
                // Example: a jrun.server.rootdir of /opt/srv gives
                // /opt/srv/SERVER-INF/auth.config.
                configFile =
                    serverProps.get("jrun.server.rootdir") +
                    "/SERVER-INF/auth.config";
            }
	    } else { // the system property names the config file
		authConfig = configFile;
	    }

        // Parses the chosen file into the metadata that the login-module editing methods later
        // write back through exportDocument.
        authConfigMetaData = new AuthConfigMetaData(new File(configFile));
        authConfigMetaData.importDocument();

	    // set the login config property
	    System.setProperty("java.security.auth.login.config", configFile);

	} catch(SecurityException se) {
	    // A SecurityException, such as one System.getProperty or System.setProperty raises under a
	    // security manager, is reported on standard output and init returns normally. Any other
	    // exception propagates to the caller.
	    System.out.println (RB.getString(this, "JRunSecurityManagerService.NoConfigFileProperty"));
	}
    }

    /**
     * Method for configuring the service upon startup
     */
    @Override
    public void start() throws Exception {
	SecurityContextCache tempUserCache = new SecurityContextCache(userTimeout);
	tempUserCache.init();
	// userCache is assigned only after the cache's init returns. From then on the authentication
	// path stores contexts in it instead of returning the default id.
	userCache = tempUserCache;
	// Registers the cache with the MBean server under the cache's own domain name, with service as
	// the key property and the cache's name as its value.
	server.registerMBean(tempUserCache,
	  new ObjectName(tempUserCache.getDomainName(), "service", tempUserCache.getName()));
	userCache.start();


        // create default anonymus context with name of the default guest principal
        SecurityContext context = new JRunSecurityContext(DEFAULT_SECURITY_ID,
            new SimplePrincipal (DEFAULT_USER_PRINCIPAL), "");
        // Both seeded contexts use NO_TIMEOUT so they stay resolvable for the whole run. The guest
        // context is keyed by the fixed string Anonymous rather than a random id.
        userCache.put(DEFAULT_SECURITY_ID, context, SecurityContextCache.NO_TIMEOUT);
        // the context of the server's own identity, which runs as server-admin
        SecurityIdentityItfc identity = JRunIdentityService.getLocalServerIdentity();
        // Keyed by the identity's own security id, which is also what authenticateServerIdentity
        // returns after a successful verify, so that returned id resolves through
        // getSecurityContext.
        userCache.put(identity.getSecurityId(), new JRunSecurityContext(identity.getSecurityId(), identity), SecurityContextCache.NO_TIMEOUT);
        // set property
	System.setProperty("jrun.security.guestAcceccAllowed", isGuestAccessAllowed() ? "true" : "false");
    }

    /**
     * Method for stopping the service
     */
    @Override
    public void stop() throws Exception {
	// The service base stops first, then the cache. Relies on start having assigned userCache.
	super.stop();
	userCache.stop();
    }

    /**
     * The Object-principal overloads all reach the four-argument form. Omitted arguments become a
     * null timeout and replication set to true.
     */
    public synchronized Object authenticateSecurityContext(Object principalname, Object credential)
    throws JRunSecurityException {
        return authenticateSecurityContext(principalname, credential, (Integer)null);
    }

        public synchronized Object authenticateSecurityContext(Object principalname, Object credential, Integer timeout)
	    throws JRunSecurityException {
            return authenticateSecurityContext(principalname, credential, timeout, true);
    }

        public synchronized Object authenticateSecurityContext(Object principalname, Object credential, boolean replicateSecurityContext)
	    throws JRunSecurityException {
            return authenticateSecurityContext(principalname, credential, (Integer)null, replicateSecurityContext);
    }

    /**
     * Dispatches on the type of principalname. Null takes the guest path, a server identity is
     * verified, and a Principal is logged in as is. Anything else is wrapped in a SimplePrincipal
     * built from toString(), so the String "alice" becomes a principal named alice.
     */
    public synchronized Object authenticateSecurityContext(Object principalname, Object credential, Integer timeout, boolean replicateSecurityContext)
    throws JRunSecurityException {

        if (principalname == null) {
            // This path drops timeout, replicateSecurityContext and credential. It throws when
            // guest access is off and otherwise yields a context for the default guest principal.
            return authenticateSecurityContext ((Principal)null, null);
        }

        // if the principal is an identity itself we use a special shortcut here
        if (principalname instanceof SecurityIdentityItfc) {
            // authenticateServerIdentity returns null only when a verified identity carries a null
            // security id. Only then, and only for identity types other than SimpleServerIdentity,
            // is a fresh random-id context created for it.
            Object id = authenticateServerIdentity((SecurityIdentityItfc)principalname);
            if (!(principalname instanceof SimpleServerIdentity) && id == null)
                id = createSecurityContext((SecurityIdentityItfc)principalname, timeout, replicateSecurityContext);
            return id;
        }

        // convert a non-principal object to a principal object
        if (principalname instanceof Principal) {
            // internal is false here, so the principal always goes through a JAAS login against
            // securityDomain.
            return authenticateSecurityContext((Principal)principalname, credential, timeout, false, replicateSecurityContext);
        } else {
            return authenticateSecurityContext (new SimplePrincipal (principalname.toString()), credential, timeout, false, replicateSecurityContext);
        }
    }

    /**
     * Verification is delegated to the local server identity. A verified identity yields its own
     * id, and an unverified one yields the fixed string set below, so a caller receives an id in
     * both cases.
     */
    public Object authenticateServerIdentity(SecurityIdentityItfc identity)
            throws JRunSecurityException {
        Object secureId = null;
        if (JRunIdentityService.getLocalServerIdentity().verifyIdentity(identity)) {
            // if the identity is valid, we create the security context using the security id contained in it
            secureId = identity.getSecurityId();
        }
        // if we can not verify it we return an arbitrary id. This id does not need to exist
        else {
            secureId = "AuthenticationError";
        }
        return secureId;
    }

    /**
     * Trusts the calling host instead of the credential. If hostName equals an entry of hostNames,
     * or any entry is "*", a context is created with no login. Otherwise, or when hostName or
     * hostNames is null, the method returns null.
     */
    public Object authenticateSecurityContext(Object principalname, Object credential, String hostName) throws Exception {
        SimplePrincipal principal = new SimplePrincipal(principalname.toString());
        Object secId = null;

	if (hostName == null || hostNames == null) return null;

	for (int i=0;i<hostNames.size();i++) {
	    String host = (String)hostNames.get(i);
	    if (host.equals("*") || hostName.equals(host)) {
		// Goes straight to createSecurityContext, so the credential is stored in the context
		// unverified, with a null timeout and replication on.
		secId = createSecurityContext(principal, credential, null);
		break;
	    }
	}
	return secId;
    }

    /**
     * Method for authenticating a security context and returning an ID
     */
    public Object authenticateSecurityContext(Principal principal)
            throws JRunSecurityException {
        // Put or reassociate user with id
        return createSecurityContext(principal, null, null);
    }

    /**
     * Method for authenticating a security context and returning an ID
     */
    public Object authenticateSecurityContext(Principal principal, Object credential)
            throws JRunSecurityException {
        // Put or reassociate user with id
        return authenticateSecurityContext(principal, credential, null, false);
    }

    /**
     * Method for authenticating a security context and returning an ID.
     */
    public Object authenticateInternalSecurityContext(Principal principal, Object credential)
            throws JRunSecurityException {

        // this method does not authenticate the caller, therefore it must
        // be protected by permissions
        AccessController.checkPermission(new RuntimePermission("authenticateInternally"));

        // Put or reassociate user with id
        return authenticateSecurityContext(principal, credential, null, true);
    }

    /**
     * Method for authenticating a security context and returning an ID
     */
    private synchronized Object authenticateSecurityContext(Principal principal, Object credential, Integer timeout,
        boolean internal) throws JRunSecurityException {
        // The internal and credential-only entry points always request replication.
        return authenticateSecurityContext(principal, credential, timeout, internal, true);
    }

    private synchronized Object authenticateSecurityContext(Principal principal, Object credential, Integer timeout,
        boolean internal, boolean replicateSecurityContext) throws JRunSecurityException {

        // don't really authenticate a token if userCache is null
        if (userCache == null) {
            // Before start assigns userCache, every caller, authenticated or not, gets the shared
            // guest id and no login takes place.
            return DEFAULT_SECURITY_ID;
        }

        if (principal == null) {
            // Internal callers, which passed the authenticateInternally permission check, and
            // setups with guest access enabled both fall back to the guest principal. Only a
            // non-internal call with guest access disabled is rejected.
            if (!internal && !guestAccessAllowed)
                throw new JRunSecurityException (RB.getString(this, "JRunSecurityManagerService.PrincipalNull"));
            principal = new SimplePrincipal(DEFAULT_USER_PRINCIPAL);
            if (Trace.security) {
                Trace.trace("Null principal, setting to Default Principal without authentication");
            }
        } else {
	    try {
		// A failed JAAS login throws rather than returning null, so reaching the next line means
		// the login modules accepted the credential.
		Subject subject = authenticate("USER", principal, credential, securityDomain);
		if (subject != null) {
		    // set the principal to the principal in the subject set by the login module
		    principal = subject.getPrincipals().iterator().next();
		}
		if (Trace.security) {
		    Trace.trace("Successfully Authenticated principal: " + principal);
		}
	    }

	    // rethrow the JRunSecurityException unchanged
	    catch (JRunSecurityException jse) {
		// Kept apart from the generic catch so the specific expired or failed message built in
		// authenticate is not wrapped a second time.
		throw jse;
	    }

	    // wrap all other exceptions in a JRunSecurityException
	    catch (Exception e) {
		throw new JRunSecurityException (RB.getString(this,
		    "JRunSecurityManagerService.SecurityContextNotAuthenticated") + " " + e.getMessage());
	    }
        }

        // Put or reassociate user with id
        return createSecurityContext(principal, credential, timeout, replicateSecurityContext);
    }

     /**
     * Method for creating security context
     */
    private Object createSecurityContext(SecurityIdentityItfc identity, Integer timeout, boolean replicateSecurityContext)
    throws JRunSecurityException {

        // Generate clientid
        Object idObj = createSecurityId();

        if (Trace.security) {
            Trace.trace("Generated ID is: " + idObj);
        }
        // Wraps the identity itself, whereas the Principal variant below stores a principal and
        // credential.
        SecurityContext context = new JRunSecurityContext(idObj, identity);
        try {
            // Any exception from the cache becomes a JRunSecurityException carrying the cause's
            // message. The id is returned only after a successful put.
            userCache.put(idObj, context, replicateSecurityContext, timeout);
        } catch (Exception e) {
            throw new JRunSecurityException(RB.getString(this,
                "JRunSecurityManagerService.SecurityContextNotAuthenticated") + " " + e.getMessage());
        }
        return idObj;
    }

    private Object createSecurityContext(Principal principal, Object credential, Integer timeout, boolean replicateSecurityContext)
    throws JRunSecurityException {

        // Generate clientid
        Object idObj = createSecurityId();

	if (Trace.security) {
	    Trace.trace("Generated ID is: " + idObj);
	}
	SecurityContext context = new JRunSecurityContext(idObj, principal, credential);
	try {
	    userCache.put(idObj, context, replicateSecurityContext, timeout);
	} catch (Exception e) {
	    throw new JRunSecurityException(RB.getString(this,
		    "JRunSecurityManagerService.SecurityContextNotAuthenticated") + " " + e.getMessage());
	}
	return idObj;
   }

    /**
     * The three-argument form always requests replication.
     */
    private Object createSecurityContext(Principal principal, Object credential, Integer timeout)
        throws JRunSecurityException {
            return createSecurityContext(principal, credential, timeout, true);
    }

    /**
     * Method for getting security context from ID
     */
    public SecurityContext getSecurityContext(Object Id) {
        // Returns null for an id the cache does not return and also when the lookup throws. Before
        // start, the null userCache makes the lookup throw, which is caught here. A thrown error
        // is logged as an error, while a plain miss is logged only at debug level.
        SecurityContext jrsc = null;
        try {
            jrsc = userCache.get(Id);
        } catch (Exception e) {
            getLogger().logError(
                RB.getString(this,
                "JRunSecurityManagerService.SecurityContextError"), e);
                jrsc = null;
        }
        if (jrsc == null) {
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this,
                    "JRunSecurityManagerService.InvalidContextId"));
            }
        }
        return jrsc;
    }

    /**
     * Method for validating a principal from a container security context
     */
    public synchronized boolean isPrincipalValid(Principal p, Object credential,
            String containerSecurityDomain) {
        Subject subject = null;
        // A null or empty domain falls back to securityDomain, so a container without its own
        // domain shares the service's login configuration.
        if(containerSecurityDomain == null ||
           containerSecurityDomain.length() == 0)
            containerSecurityDomain = securityDomain;
        try {
            // Any failure, including a null principal or a rejected login, is logged and reported
            // as false rather than thrown.
            subject = authenticate("USER", p, credential, containerSecurityDomain);
        } catch(Exception e) {
            Logger logger = getLogger();
	    if(logger.isWarningEnabled())
		getLogger().logWarning(RB.getString(this,
		 "JRunSecurityManagerService.UserAuthenticationFailure",
                            p, containerSecurityDomain), e);
	    if(logger.isDebugEnabled()) {
		getLogger().logError(e);
            }
        }

        return subject != null;
    }

    /**
     * Method for validating a principal from a container security context in a specified role
     */
    public synchronized boolean isPrincipalInRole(Principal principal, Collection roles,
						  String containerRoleMapDomain) {
	Subject subject = null;
	try {
	    if(containerRoleMapDomain == null ||
	       containerRoleMapDomain.length() == 0)
		containerRoleMapDomain = roleMappingDomain;
	    if(principal != null)
	    {
		// A role named "*" grants access with no login: roles [admin, *] returns true before the
		// role-mapping domain is consulted. A non-String role makes the cast throw, which the
		// catch turns into false.
		Iterator i = roles.iterator();
		for (String roleName; i.hasNext();)
		    if ("*".equals(roleName = (String) i.next()))
			return true;
		// In ROLE mode the roles collection itself is passed as the credential, and the callback
		// handler carries it to the login modules.
		subject = authenticate("ROLE", principal, roles, containerRoleMapDomain);
	    }else{
		// A null principal is logged as an invalid context id, and the method then returns false.
		getLogger().logError(RB.getString(this,
				"JRunSecurityManagerService.InvalidContextId"));
	    }
	} catch(Exception e) {
	    Logger logger = getLogger();
	    if(logger.isWarningEnabled())
		getLogger().logWarning(RB.getString(this,
				"JRunSecurityManagerService.RoleAuthenticationFailure",
				principal, roles, containerRoleMapDomain));
	    if(logger.isDebugEnabled()) {
		getLogger().logError(e);
            }
        }

        return subject != null;
    }

    /**
     * Method for logging into a security domain.
     */
    protected Subject authenticate(String mode, Principal p, Object credential,
				   String securityDomain)
    throws JRunSecurityException {
        // Builds a fresh LoginContext per call. The domain name selects the entry in the active
        // JAAS Configuration.
        if(p == null)
            throw new JRunSecurityException (RB.getString(this, "JRunSecurityManagerService.PrincipalNull"));
	LoginContext lc = null;
	try {
	    Logger logger = getLogger();
	    if (logger != null && logger.isDebugEnabled() && Trace.security) {
		Trace.trace("JRunSecurityManagerService.authenticate: begin authenticate, mode = "+
			    mode + ", principal = " + p);
	    }
	    CallbackHandler handler;
	    // Mode ROLE hands the credential, a role collection, to RolesCallbackHandler; every other
	    // mode string uses DefaultCallbackHandler.
	    if (mode.equals("ROLE")) {
		handler = new RolesCallbackHandler(p, credential);
	    } else {
		handler = new DefaultCallbackHandler(p, credential);
	    }
	    lc = new LoginContext(securityDomain, handler);
	    lc.login();

	    return (lc.getSubject());
	} catch (AccountExpiredException aee) {
	    // The expired and failed subclasses are caught before LoginException, which then catches
	    // every other login failure under the generic failed message.
	    throw new JRunSecurityException(RB.getString(this,
		    "JRunSecurityManagerService.AccountExpired",aee.getMessage()));
	} catch (CredentialExpiredException cee) {
	    throw new JRunSecurityException(RB.getString(this,
		    "JRunSecurityManagerService.CredentialsExpired",cee.getMessage()));
	} catch (FailedLoginException fle) {
	    throw new JRunSecurityException(RB.getString(this,
		    "JRunSecurityManagerService.AuthenticationFailed",fle.getMessage()));
	} catch (LoginException le) {
	    throw new JRunSecurityException(RB.getString(this,
		    "JRunSecurityManagerService.AuthenticationFailed",le.getMessage()));
	}
    }


    public void closeSecurityContext(Object securityContextId) {
	try {
	    // Any exception, including the one a null cache raises before start, is swallowed, so
	    // callers never see a failure from closing.
	    userCache.remove(securityContextId, true);
	} catch (Exception ignore) {}
    }

    public JRunSecurityManager getJRunSecurityManager() {
        return this;
    }

    /**
     * Create a long random number as a security context ID
     *
     * @return context id
     */
    private static Object createSecurityId() {
        long randVal = 0;
        // Because rand is static, this lock serializes id generation across every instance. Ids
        // are boxed Longs drawn from the full long range and may be negative.
        synchronized(rand) {
            randVal = rand.nextLong();
        }
        return new Long (randVal);
    }

    /**
     * Checks the target role permissions against the user that
     * this role runs as could be in the same AAA system, indicating
     * that the user can change roles from the caller identity to
     * the runAs identity without checking with the runtime
     *
     * @param thisRole  the simple principal that the use will run as
     * @param permissions  the roles that the user is permissioned for
     * @return true  if we should resume running as the calling identity
     * @return false if we need to swap back to the calling identity through the runtime
     */
    public boolean checkSharedPrincipals (Collection permissions, SimplePrincipal thisRole) {
        // only check when shared principal checking is enabled
        if (!checkForSharedPrincipals)
            return false;

        // Returns true as soon as a user mapped to the run-as role name also appears among the
        // users of any permitted role. Example: runner maps to [bob] and editor maps to [alice,
        // bob], so with permissions [editor] bob matches and the result is true.
        try {
            Collection runAsPrincipals = getUserManager().getUsers(thisRole.getName());
            Iterator iter = permissions.iterator();
            while (iter.hasNext()) {
                // getUserManager on the line above has already filled the userManager field, which
                // this line reads directly.
                Collection permissionedPrincipals = userManager.getUsers((String)iter.next());
                Iterator iter2 = permissionedPrincipals.iterator();
                while (iter2.hasNext()) {
                    Object permissionedPrincipal = iter2.next();
                    Iterator iter3 = runAsPrincipals.iterator();
                    while (iter3.hasNext()) {
                        if (((String)iter3.next()).equals(permissionedPrincipal)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (NamingException e) {
            getLogger().logWarning("JRunSecurityManagerService.CheckSharedPrincipalsLookupError",e);
            return false;
        }
    }

    public SimplePrincipal getRunAsIdentityPrincipal(SimplePrincipal thisRole) {
        // if we are not using shared principals, we need to keep our runAs as the principal that was passed in
        if (!checkForSharedPrincipals)
            return thisRole;
        try {
            // Only the first user mapped to the role is used, tagged as a USER principal. A role
            // with no users keeps the role principal.
            Collection runAsPrincipals = getUserManager().getUsers(thisRole.getName());
            Iterator iter = runAsPrincipals.iterator();
            if (iter.hasNext()) {
                return (new SimplePrincipal((String)iter.next(), "USER"));
            } else {
                return thisRole;
            }
        } catch (NamingException e) {
            getLogger().logWarning(RB.getString(this,
                "JRunSecurityManagerService.GetRunAsIdentityPrincipalLookupError"), e);
            return thisRole;
        }
    }

    /**
     * Returns one Properties object per login module of the domain, in the order the metadata
     * iterates them. The domain must exist in the configuration loaded by init.
     */
    public ArrayList getLoginModules(String domain) {
        ArrayList loginModules = new ArrayList();
        DomainMetaData domainMetaData = authConfigMetaData.getDomainByName(domain);
        for (Iterator iterator = domainMetaData.getLoginModules(); iterator.hasNext();) {
            LoginModuleMetaData loginModuleMetaData = (LoginModuleMetaData)iterator.next();
            Properties properties = loginModuleMetaData.createLoginModuleProperties();
            loginModules.add(properties);
        }
        return loginModules;
    }

    public void addLoginModule(String domain, Properties loginModule) throws JRunSecurityException {
        try {
            DomainMetaData domainMetaData = authConfigMetaData.getDomainByName(domain);
            // exportDocument writes the change back to the config file, and Configuration.refresh
            // then makes JAAS reread it so later LoginContexts use the new module.
            LoginModuleMetaData newLoginModuleMetaData = LoginModuleMetaData.createLoginModuleMetaData(loginModule);
            domainMetaData.addLoginModule(newLoginModuleMetaData);
            authConfigMetaData.exportDocument();
            Configuration config = Configuration.getConfiguration();
            config.refresh();
        }
        catch(JRunSecurityException jse) {
            getLogger().logError(jse.getMessage());
	        throw jse;
        }
    }

    public void removeLoginModule(String domain, Properties loginModule) throws JRunSecurityException {
        try {
            DomainMetaData domainMetaData = authConfigMetaData.getDomainByName(domain);
            // The module to remove is rebuilt from the given Properties and matched by the domain
            // metadata.
            LoginModuleMetaData removeLoginModuleMetaData = LoginModuleMetaData.createLoginModuleMetaData(loginModule);
            domainMetaData.removeLoginModule(removeLoginModuleMetaData);
            authConfigMetaData.exportDocument();
            Configuration config = Configuration.getConfiguration();
            config.refresh();
        }
        catch(JRunSecurityException jse) {
            getLogger().logError(jse.getMessage());
	        throw jse;
        }
    }

    public void modifyLoginModule(String domain,Properties originalModule,Properties updateModule) throws JRunSecurityException {
        try {
            DomainMetaData domainMetaData = authConfigMetaData.getDomainByName(domain);
            LoginModuleMetaData original = LoginModuleMetaData.createLoginModuleMetaData(originalModule);
            // A modify is a removal followed by an add, so the updated module lands wherever
            // addLoginModule places new entries.
            domainMetaData.removeLoginModule(original);
            LoginModuleMetaData update = LoginModuleMetaData.createLoginModuleMetaData(updateModule);
            domainMetaData.addLoginModule(update);
            authConfigMetaData.exportDocument();
            Configuration config = Configuration.getConfiguration();
            config.refresh();
        }
        catch(JRunSecurityException jse) {
            getLogger().logError(jse.getMessage());
	        throw jse;
        }
    }

    public void setUserTimeout(int sec) {
	userTimeout = sec;
    }

    /**
     * Synchronized so that concurrent first calls perform a single lookup. The initial context is
     * obtained inside doPrivileged, so it runs with this class's permissions rather than the
     * caller's.
     */
    private synchronized JRunUserManager getUserManager() throws NamingException {
        if (userManager == null) {
            Context _ctx = null;
            try {
                _ctx = (Context)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
		return JndiSecurityHelper.getInitialContext(null); }
        });
            } catch (PrivilegedActionException ex) {
                // The action can only fail with what getInitialContext throws, and that exception
                // is unwrapped and rethrown as a NamingException.
                throw (NamingException) ex.getException();
            }
            // Uses the same jrun:service/ prefix as the cache name constant.
            userManager =
	        (JRunUserManager)_ctx.lookup(SECURITY_CONTEXT_CACHE_PREFIX + "JRunUserManager");
        }
        return userManager;
    }

    /**
     * Return the security context cache.
     */
    public SecurityContextCache getSecurityContextCache()
    {
        // Null until start runs.
        return userCache;
    }

}
