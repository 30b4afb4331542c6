package jrun.naming;

/**
 * NamingConstants contains symbolic names of some JRun features.
 */

public interface NamingConstants {
    /**
     * Operation codes for naming requests; each must stay distinct. The numbers do not follow
     * declaration order: UNBIND is 3 and REBIND is 4. Every field in this interface is implicitly
     * public, static and final, so leaving out a modifier below changes nothing. PIN_TO_SERVER and
     * PINED_SERVER_NAME hold the same key string, "jrun.naming.pinnedrequest", so they name one
     * property. A value stored under either one is read back under the other.
     */
    int LOOKUP = 1;
    /**
     * Code 2; must not collide with any other operation code.
     */
    int BIND = 2;
    /**
     * Code 4, numerically after UNBIND even though it is declared before it.
     */
    int REBIND = 4;
    /**
     * Code 3, numerically between BIND and REBIND.
     */
    int UNBIND = 3;
    /**
     * Code 5.
     */
    int RENAME = 5;
    /**
     * Code 6, the highest operation code here; a new code must pick an unused number.
     */
    int CREATE_CTX = 6;


    /** If true all network requests received by this server will be
     *  pined. This server will resolve all unpined requests and will
     *  pin them to either this server or to a next server within a
     *  cluster. It also make multi-server space unaccessible.
     *  Note: A bean could override this by pinning a bean or method
     *  call to a specific server.
     *  <p/>
     *  Since variable PIN_TO_SERVER will be defined
     *  by first JRun bootstrap serve, and then copied to this server,
     *  it should not be used to stop a server from <i>pining</i> a 
     *  request further.
     */
    public static final String PIN_TO_SERVER =
        "jrun.naming.pinnedrequest";

    /**
     * A pinned server name. This name is set by bean wrapper before
     * calling bean method and reset on return. This name allow
     * switching call threads to specific JVM after request from remote
     * server. The pined server name stored in thread, not in 
     * OrbSystemExtension.
     */
    public static final String PINED_SERVER_NAME =
        "jrun.naming.pinnedrequest";
        
    /**
     * A cluster name. This name is set by bean wrapper before
     * calling bean method and reset on return. This name allows one
     * server to redirect initial stub request to other servers within
     * a cluster. This name is stored in thread and in OrbSystem
     * Extension.
     */
    
    public static final String CLUSTER_SERVER_NAME =
        "jrun.server.cluster.name";

    /** PropertyManager name for current context id */
    public static final String SECURITY_CONTEXT_ID =
        "jrun.naming.security.ContextId";

    /**
     * Identity of the server that handles current EJB request.
     *
     * Set by JRun EJB wrapper befor calling EJB methods on instance
     * and resets it to null on return it also has a protected setter
     * it could be defined in any spece and wouldn't be affected by
     * effects of <i>context</i> levels.
     *
     * This Identity is used to redirect EJB request from one JVM to
     * other while preserving security Context Id (default identity).
     * The second meaning is that some servers are or in cluster and
     * could restore security space and other don't do this.
     */
    public static final String SECURITY_SERVER_IDENTITY =
        "jrun.naming.security.ServerIdentity";

    /**
     * This name is not found in Naming Space and map global properties.
     * Request to create a Read Only context which allow
     * to get access to predefined environment only, all changes to the
     * space would do only to the thread copy of the space to allow
     * context name to travel between servers.
     */
    public static final String READ_ONLY =
        "jrun.naming.readOnly";

    /**
     * When searched map parameters name, heal a local identity.  If
     * in remote context - means that all references are tied to this
     * JVM (unless they are Corba Remote references) and could be used
     * inside the JVM on other threads.  If in local JVM context -
     * indicates that some of the references are tied to servers of
     * other kind, located within other JVMs and therefor not
     * available in local space.
     */
    public static final String JRUN_LOCAL_JNDI =
        "jrun.naming.local";
    
    /** The value "<var>localhost</var>". */
    static final String DEFAULT_HOST = "localhost";

    /**
     * A pluggable algorithm that determines the target of clustered method calls.
     */
    static final String DEFAULT_CLUSTER_ALGORITHM = "solberel.cluster.BroadcastAlgorithm";

    /**
     * Property key whose value names the clustering algorithm class. DEFAULT_CLUSTER_ALGORITHM
     * above is documented as the default, so a value given here is expected to be a fully
     * qualified class name of the same kind.
     */
    static final String CLUSTER_ALGORITHM = "jrun.naming.cluster.algorithm";

    /** The system property <var>jrun.naming.authorization</var>. */
    static final String JNDI_AUTHORIZATION = "jrun.naming.authorization";

    /**
     * Property key for the connection filter. NamingNetworkService gets its filter from
     * NamingService.getConnectionFilter() once, in its constructor, and consults it for every
     * accepted socket. A socket the filter rejects is closed, and the client address is logged at
     * error level. Because the filter is captured at construction, later changes are not seen by
     * an existing network service.
     */
    static final String JNDI_CONNECTION_FILTER  = "jrun.naming.connection.filter";

    /** The default RMI port is 0, which selects any available port. */
    static final int DEFAULT_RMI_PORT = 0;
    /** The default port is 1099. */
    static final int DEFAULT_PORT = 1099;
    /** The system property <var>jrun.naming.rmi.port</var>. */
    static final String RMI_PORT = "jrun.naming.rmi.port";

    /** The network service's maximum queue length for incoming connection indications. */
    static final String NETWORK_SOCKET_BACKLOG = "jrun.naming.socket.backlog";
    /** The network service's lengthtime in milliseconds that blocking socket operations will block before throwing a <code>java.io.InterruptedIOException</code>. */
    static final String NETWORK_SOCKET_TIMEOUT = "jrun.naming.socket.timeout";
    /** The minimum number of threads to create. */
    static final String NETWORK_THREADS_MINIMUM = "jrun.naming.threads.minimum";
    /** The maximum number of threads to create. */
    static final String NETWORK_THREADS_MAXIMUM = "jrun.naming.threads.maximum";
    /** The threshold that determines the number of active threads to keep alive. */
    static final String NETWORK_THREADS_ACTIVE = "jrun.naming.threads.active";
    /** The time in milliseconds that threads should wait before timing out. */
    static final String NETWORK_THREAD_TIMEOUT = "jrun.naming.thread.timeout";

    /** <var>jrun.naming.file.enable</var>. */
    static final String USE_FILE_FEDERATION = "jrun.naming.file.enable";
    /** <var>false</var>. */
    static final boolean DEFAULT_USE_FILE_FEDERATION = false;

    /** <var>900</var>. */
    static final int DEFAULT_ORB_PORT = 900;
    /** <var>true</var> */
    static final boolean DEFAULT_USE_CORBA = true;
    /** <var>tnameserv</var>. */
    static final String ORB_STARTUP_COMMAND = "tnameserv";    
    /** <var>null</var>. */
    static final String DEFAULT_ORB_HOST = null;
    /** <var>jrun.naming.orb.enable</var>. */
    static final String USE_CORBA = "jrun.naming.orb.enable";
    /** <var>jrun.naming.orb.host</var>. */
    static final String ORB_HOST = "jrun.naming.orb.host";
    /** <var>jrun.naming.orb.port</var>. */
    static final String ORB_PORT = "jrun.naming.orb.port";
    /** <var>java.naming.corba.orb</var>. */
    static final String JNDI_ORB_ENV_NAME = "java.naming.corba.orb";

    /** 
     * For an existing name in the naming tree, are client rebinds allowed?
     * True means that clients can rebind names that are already bound.
     * This is <b>not</b> the default JNDI behavior.
     */
    static final String PERMIT_CLIENT_REBINDS = "jrun.naming.rebind.enable";
    /** True. */
    static final boolean DEFAULT_PERMIT_CLIENT_REBINDS = true;

    /** For new naming bindings, are client binds allowed? */
    static final String PERMIT_CLIENT_BINDS = "jrun.naming.bind.enable";
    /** True. */
    static final boolean DEFAULT_PERMIT_CLIENT_BINDS = true;

    /** Default principal. */
    static final Object DEFAULT_SECURITY_ID = "Anonymous";

    /**
     * Error code used for pre-authentication invocation.
     */
    public static final String AUTHENTICATION_ERROR = "AuthenticationError";

    /** Boolean (system) property to force apps to use auth data for
        stubbs generation.  Otherwise no get/getBean call done unless
        socket auth data set for client commucation.
     */
    public static final String AUTH_ONLY = "jrun.naming.auth.only";

    /**
     * Not part of the JNDI spec, but useful for getting remote
     * references to RMI and CORBA objects without instantiating them.
     * Used mainly by tools developers or those who know what they are doing.
     * To use, just specify:
     *      Properties p = new Properties();
     *      p.put("jrun.naming.stubs.only", "true");
     *      Context ctx = new InitialContext(p);
     *      MyBeanRemote mbr = (MyBeanRemote)ctx.lookup("myEJB");
     *
     * This will not instantiate MyBeanRemote, but rather just
     * return a "hollow" object.
     */
    public static final String STUBS_ONLY = "jrun.naming.stubs.only";

}
