/*
 * Accepts naming-service client connections, drops those the connection filter rejects, and hands
 * each accepted socket to the naming service for handling. The constructor seeds thread-pool
 * defaults and then overrides them, along with socket settings, from system properties.
 * createRunnable calls accept and wraps the socket in a NamingEndpoint. invokeRunnable passes that
 * socket to NamingService.handleRequest and then closes it, and destroyRunnable closes it when the
 * endpoint is discarded.
 */
package jrun.naming;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import jrun.servlet.network.NetworkService;

import solberel.util.RB;

/**
 * The NetworkService subclass used by this JNDI implementation to
 * provide basic socket functionality.
 * <blockquote>
 *   <hr>
 *   <h4>Properties</h4>
 *   <ul>
 *     <li><b>NamingConstants.NETWORK_SOCKET_BACKLOG</b></li>
 *     <li><b>NamingConstants.NETWORK_SOCKET_TIMEOUT</b></li>
 *     <li><b>NamingConstants.NETWORK_THREADS_MINIMUM</b></li>
 *     <li><b>NamingConstants.NETWORK_THREADS_MAXIMUM</b></li>
 *     <li><b>NamingConstants.NETWORK_THREADS_ACTIVE</b></li>
 *     <li><b>NamingConstants.NETWORK_THREAD_TIMEOUT</b></li>
 *   </ul>
 *   <hr>
 * </blockquote>
 */
public class NamingNetworkService extends NetworkService
    implements NamingNetworkServiceMBean
{
    private NamingService namingService;
    private JNDIConnectionFilterItfc customFilter;

    /**
     * The name of the naming network service.
     * <p>Its value is <code>NamingNetworkService</code>.
     */
    public static final String OBJECT_NAME = "NamingNetworkService";
    
    /**
     * The connection filter is fetched once here, so verifyRemoteAccess uses this instance for the
     * service's lifetime.
     */
    public NamingNetworkService(NamingService namingService) {
        this.namingService = namingService;
        this.customFilter = namingService.getConnectionFilter();

        setInterface("*");
        // Thread defaults are set before the property reads so that a missing or unparsable
        // property leaves them in force.
        setMinHandlerThreads(5);
        setMaxHandlerThreads(200);
        setActiveHandlerThreads(100);
        
        try {
            // An unset property makes getProperty return null and parseInt throw
            // NumberFormatException, which is caught and only logged at debug level; a backlog of
            // "abc" likewise leaves the backlog as NetworkService already had it.
            String socketBacklog = System.getProperty(NamingConstants.NETWORK_SOCKET_BACKLOG);
            setBacklog(Integer.parseInt(socketBacklog));
        } catch (Exception e) {
            if(getLogger().isDebugEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.usingDefaultSocketBacklog");
                getLogger().logDebug(message);
            }
        }
        
        try {
            String socketTimeout = System.getProperty(NamingConstants.NETWORK_SOCKET_TIMEOUT);
            setTimeout(Integer.parseInt(socketTimeout));
        } catch (Exception e) {
            if(getLogger().isDebugEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.usingDefaultSocketTimeout");
                getLogger().logDebug(message);
            }
        }
        
        try {
            String threadMinimum = System.getProperty(NamingConstants.NETWORK_THREADS_MINIMUM);
            setMinHandlerThreads(Integer.parseInt(threadMinimum));
        } catch (Exception e) {
            if(getLogger().isDebugEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.usingDefaultMinThreads");
                getLogger().logDebug(message);
            }
        }
        
        try {
            String threadMaximum = System.getProperty(NamingConstants.NETWORK_THREADS_MAXIMUM);
            // With jrun.naming.threads.maximum unset, the maximum stays at the 200 set above.
            setMaxHandlerThreads(Integer.parseInt(threadMaximum));
        } catch (Exception e) {
            if(getLogger().isDebugEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.usingDefaultMaxThreads");
                getLogger().logDebug(message);
            }
        }
        
        try {
            String threadActive = System.getProperty(NamingConstants.NETWORK_THREADS_ACTIVE);
            setActiveHandlerThreads(Integer.parseInt(threadActive));
        } catch (Exception e) {
            if(getLogger().isDebugEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.usingDefaultActiveThreads");
                getLogger().logDebug(message);
            }
        }
        
        try {
            String threadTimeout = System.getProperty(NamingConstants.NETWORK_THREAD_TIMEOUT);
            // The thread wait timeout, like the backlog and socket timeout, has no default set in
            // this class.
            setThreadWaitTimeout(Integer.parseInt(threadTimeout));
        } catch (Exception e) {
            if(getLogger().isDebugEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.usingDefaultThreadTimeout");
                getLogger().logDebug(message);
            }
        }
    }

    /**
     * Accepts remote connections as long as they pass the
     * connection filter.
     *
     * @return the accepted socket, or <code>null</code> if the
     *     connection was rejected
     */
    @Override
    public Socket accept() throws IOException, InterruptedException {
        Socket socket = null;
        try {
            socket = super.accept();
        } catch (IOException ioe) {
            throw ioe;
        }

        // Verify if we can accept this connection
        if (!verifyRemoteAccess(socket)) {
            // A rejected socket is closed here and any failure to close is ignored, since the
            // connection is being dropped anyway.
            try {
                socket.close();
            } catch (IOException ioe) {
                // ignore
            }
            return null;
        }
        return socket;
    }

    /**
     * Creates a JNDI <code>Runnable</code> instance
     * used to handle each client request.
     * @return A <code>NamingEndpoint</code> instance
     * @throws InterruptedException If the service is shutting down
     */
    public Runnable createRunnable() throws InterruptedException {
        // A null from accept means the filter rejected the peer, and that null is passed on rather
        // than an endpoint.
        try {
            Socket socket = this.accept();
            if (socket == null) {
                return null;
            }
            return new NamingEndpoint(namingService, socket);
        }
        catch (InterruptedIOException ie) {
            // An InterruptedIOException from accept, such as SocketTimeoutException, is turned
            // into InterruptedException, the signal this method documents for shutdown.
            throw new InterruptedException();
        }
        catch (InterruptedException iex) {
            throw iex;
        }
        catch (Exception e) {
            // Any other failure, including one from the NamingEndpoint constructor, is logged and
            // yields null instead of propagating.
            if(getLogger().isErrorEnabled()) {
                getLogger().logError(e.getLocalizedMessage(), e);
            }
            return null;
        }
    }

    /**
     * Closes the endpoint's socket; the reason code is not consulted, and a runnable that is not a
     * NamingEndpoint raises ClassCastException.
     */
    public void destroyRunnable(Runnable r, int reason) {
        ((NamingEndpoint)r).destroy();
    }
    
    @Override
    public String getMetricsPrefix() {  return "jndi"; }

    @Override
    public String getServiceName() {
        return "JRun Naming Service";
    }
    
    public void invokeRunnable(Runnable r) {
        NamingEndpoint endpoint = (NamingEndpoint) r;
        
        try {
            // The socket is closed after handleRequest returns, and also when it throws a
            // RuntimeException, which is rethrown after closing.
            namingService.handleRequest(endpoint.getSocket());
            ((NamingEndpoint)r).destroy();
        } catch (RuntimeException e) {
            ((NamingEndpoint)r).destroy();
            throw e;
        }
        // Request metrics are updated only when handling finished without an exception and metrics
        // is non-null.
        if (metrics != null) updateRequestMetrics();
    }

    public Runnable swapRunnable(Runnable r) throws InterruptedException {
        // Always null; this service supplies no replacement runnable.
        return null;
    }

    private boolean verifyRemoteAccess(Socket socket) {
        boolean valid = false;
        // customFilter must be non-null, since it is called without a check; a false result
        // rejects the connection.
        valid = customFilter.filterConnection(socket);
        if (!valid) {
            // Log the illegal access
            String ip = socket.getInetAddress().getHostAddress();
            if(getLogger().isErrorEnabled()) {
                String message = RB.getString(this, "NamingNetworkService.IllegalAccess", ip);
                getLogger().logError(message);
            }
        }
        return valid;
    }
}
