/*
 * Accepts proxy-protocol connections from a web server connector and hands each request to the
 * servlet engine. Each connection passes through a sequence of steps. createRunnable accepts a
 * socket and wraps it in a ProxyEndpoint, swapRunnable reads the request and applies the single-IP
 * license check, invokeRunnable dispatches it to the engine, and destroyRunnable tears it down on
 * error. init must run first, since it looks up the servlet engine and creates the cluster helper
 * that start, stop and destroy forward to. Load-balancing, session, path-caching and SSL settings
 * are held here and exposed through the management interface.
 */
package jrun.servlet.jrpp;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.management.ObjectInstance;
import javax.net.ssl.SSLSocket;

import jrun.servlet.ServletEngine;
import jrun.servlet.network.NetworkService;

import solberel.kernel.ServiceException;
import solberel.license.LicenseService;
import solberel.util.RB;
import solberel.util.Trace;

public class JRunProxyService
    extends    NetworkService
    implements JRunProxyServiceMBean,
               JRunProxyInterface
{    
    /**
     * Obtained in init from the ServletEngineService MBean and null until then, so dispatching and
     * isServerReady need a successful init first.
     */
    private ServletEngine engine;

    private String loadBalancingAlgorithm ="ROUNDROBIN"; 
    private int    serverWeight  = 1; 
    private int    mapCheck = 10;
    /**
     * Stored as 1 or 0 but exposed as the strings "true" and "false".
     */
    private int    stickySessions = 1; 
    private JRunProxyClusterHelper clusterHelper = null;
    /**
     * Highest cluster sequence seen so far; only setClusterSequence changes it, under seqLock.
     */
    private int     clusterSeq = 0;
    private Object  seqLock = new Object();
    /**
     * Turned on by any non-empty key store, key store password or trust store setting; nothing
     * here turns it off.
     */
    private boolean bSSL = false;
    private boolean cacheRealPath = true;

    public static final String SERVER_LOAD_ATTRIBUTE = 
	"jrun.servlet.jrpp.ProxyService.serverload";

    /**
     * Get the servlet info.
     * @return The servlet info.
     */
    public String getServletInfo()
    {
	return "JRunProxyService";
    }


    /**
     * Initialize the service. It will find the servlet engine and set up
     * the cluster helper.
     */
    public void init()
	throws Exception
    {
	super.init();

	// If no servlet engine service is registered, this throws ServiceException before
	// clusterHelper is created, which is why start, stop and destroy check it for null.
	ObjectInstance oi = findObjectInstance("ServletEngineService");
	if (oi == null)
	    throw new ServiceException(RB.getString(this, "ProxyService.NoServletEngine")); 

	engine = (ServletEngine)
	    invokeMethod(oi.getObjectName(), 
			 "getServletEngine", null, null);

	clusterHelper = new JRunProxyClusterHelper(this);
	clusterHelper.setBindToJNDI(true);
	clusterHelper.init();

	// Status values go to 1 after init, 2 and 3 around start, 4 and 5 around stop, and back to 0
	// after destroy.
	updateStatus(1);
    }


    /**
     * Start the service.
     */
    public void start()
	throws Exception
    {
	updateStatus(2);

	super.start();
	// The network service starts before the cluster helper.
	if (clusterHelper != null)
	    clusterHelper.start();

	updateStatus(3);
    }    


    public void stop()
	throws Exception
    {
	updateStatus(4);
	super.stop();
	if (clusterHelper != null)
	    clusterHelper.stop();
	updateStatus(5);
    }

    public void destroy()
	throws Exception
    {
	// Reverse of start: the helper is released before the base service.
	if (clusterHelper != null)
	    clusterHelper.destroy();
	super.destroy();
	updateStatus(0);
    }


    protected Socket accept()
	throws IOException, InterruptedException
    {
	// In SSL mode the socket from the base accept is cast to SSLSocket; otherwise it is returned
	// as is.
	if (bSSL)
	{
	    SSLSocket socket = (SSLSocket)super.accept();
	    return socket;
	}
	else
	{
	    Socket socket = super.accept();
	    return socket;
	}
    }


    /**
     * Creates the ProxyEndpoint as a runnable.
     * @return The created proxy endpoint.
     */
    public Runnable createRunnable() 
	throws InterruptedException
    {
	try 
	{
	    if (bSSL)
	    {
		SSLSocket socket = (SSLSocket)super.accept();
		// Nagle's algorithm is turned off so small protocol frames go out without delay.
		socket.setTcpNoDelay(true);
		return new ProxyEndpoint(this, socket, getTimeoutMs());
	    }
	    else
	    {
		Socket	socket = accept();
		socket.setTcpNoDelay(true);
		return new ProxyEndpoint(this, socket, getTimeoutMs());
	    }
	}
	catch (InterruptedIOException iex)
	{
	    // A timed-out or interrupted accept, including SocketTimeoutException as a subclass of
	    // InterruptedIOException, surfaces as InterruptedException.
	    throw new InterruptedException();	
	}
	catch (InterruptedException intex)
	{
	    throw intex;
	}
	catch (IOException ex)
	{
	    // Any other accept or setup failure is logged and yields null instead of an endpoint.
	    if (getLogger().isErrorEnabled())
		getLogger().logError(ex.getMessage(), ex);
	    return null;
	}
	catch (Exception e)
	{
	    if (getLogger().isErrorEnabled())
		getLogger().logError(e.getMessage(), e);
	    return null;
	}
    }


    /**
     * Reads the request that comes in on the connection.
     * @param r The runnable which is a ProxyEndpoint instance that contains
     * the connection.
     * @return The runnable if we are successful and null if we should
     * abort further processing.
     */
    public Runnable swapRunnable(Runnable r) throws InterruptedException
    {
        ProxyEndpoint conn = (ProxyEndpoint)r;
        // An endpoint without a socket is dropped by returning null.
        if(conn.getSocket() != null)
        {
            try 
            {
                conn.readRequest();
                // When singleIP is set, only clients whose address passes the license's
                // restricted-IP check proceed. A rejected client is logged and its endpoint
                // destroyed, and the final statement returns null.
                if (!singleIP ||
		    LicenseService.checkRestrictedIPs(
			InetAddress.getByName(conn.getRemoteAddr())))
                    return conn;
                getLogger().logError(
		    RB.getString(this,
				 "TcpServiceEndpoint.InvalidConnectSingleIP", 
				 LicenseService.getAllowedIPs(),
				 conn.getRemoteAddr()));
                conn.destroy(false);
                
            } 
            catch(InterruptedIOException iex)
            {
                throw new InterruptedException();
            }
            catch(FileNotFoundException eeex)
            {
                // Invalid file request
                getLogger().logDebug(eeex.getMessage());
                // Make sure there is no data in the socket or
                // another request will get this data instead
                conn.destroy(true);
                return null;
            } 
            catch(EOFException eex)
            {
                // This was probably due to the webserver
                // closing it's end of the socket
                if (getLogger().isDebugEnabled())
                    getLogger().logDebug("webserver closed it's socket");
                // This is the same non-draining destroy used for most failures here; only the
                // invalid-file case destroys with true.
                conn.destroy(false);
                return null;
            }
            catch(IOException ex)
            {
                // Socket errors are logged only at debug level; other I/O errors are logged as
                // errors.
                if(ex instanceof SocketException)
                {
                    if(Trace.clusterjrpp)
                        Trace.trace("socket exception " + ex.getMessage());
                    if (getLogger().isDebugEnabled())
                        getLogger().logDebug(ex.getMessage(), ex);
                }
                else
                    getLogger().logError(ex.getMessage(), ex);
                conn.destroy(false);
                return null;
            }
        }
        return null;
    }

    /**
     * If a serious error condition occurs, we will destroy the
     * connection.
     * @param r The runnable that should be destroyed..
     * @param reason Parameter to determine the reason to destroy.
     */
    public void destroyRunnable(Runnable r, int reason)
    {
        // Reason 1 destroys with true, the same flag used when no request data may stay on the
        // socket; any other reason destroys with false.
        if(reason == 1)
            ((ProxyEndpoint)r).destroy(true);
        else
            ((ProxyEndpoint)r).destroy(false);
    }

    /**
     * Invokes the request.
     * @param r The runnable which is a ProxyEndpoint that contains the request.
     */
    public void invokeRunnable(Runnable r)
    {
        ProxyEndpoint endpoint = (ProxyEndpoint)r;

        if (endpoint.hasRequest)
        {
	    // Dispatch happens only when the endpoint has no jrunTarget, but request metrics are
	    // updated in either case.
	    if (endpoint.jrunTarget == null)
            {
                try
		{
                    engine.dispatch(endpoint);
		} catch (RuntimeException re)
		{
		    // The endpoint is destroyed before the exception is rethrown, so its socket is torn
		    // down before the caller sees the error.
		    getLogger().logError("(" + this + ") " +
		                           "JRunPRoxyServer.invokeRunnable: ", re);
		    ((ProxyEndpoint)r).destroy(true);
		    throw re;
		}
            }
            if (metrics != null)
                updateRequestMetrics();
        }
    }

    public ServletEngine
    getServletEngine()
    {
	return engine;
    }

    public String
    getServiceName()
    {
	return RB.getString(this, "ProxyService.ServletInfo");
    }

    public String
    getMetricsPrefix()
    {
        return "jrpp";
    }

    public void setLoadBalancingAlgorithm(String algorithm)
    {
        loadBalancingAlgorithm = algorithm;
    }

    public String getLoadBalancingAlgorithm()
    {
        return loadBalancingAlgorithm;
    }

    public void setServerWeight(int weight)
    {
        serverWeight = weight;
    }

    public int getServerWeight()
    {
        return serverWeight;
    }

    public void setMapCheck(int time)
    {
        mapCheck = time;
    }

    public int getMapCheck()
    {
        return mapCheck;
    }

    public void setCacheRealPath(boolean cache)
    {
	cacheRealPath = cache;
    }

    public boolean getCacheRealPath()
    {
	return cacheRealPath;
    }


    public void setStickySessions(String sticky)
    {
        // Only the exact, case-sensitive "true" enables sticky sessions; any other string disables
        // them, and null throws NullPointerException.
        if (sticky.equals("true"))
            stickySessions = 1;
        else
            stickySessions = 0;
    }

    public String getStickySessions()
    {
        if (stickySessions != 0)
            return "true";
        return "false";
    }

    public void setKeyStore(String keyStore)
    {
        if (keyStore != null && !keyStore.equals(""))
        {
            // This is a JVM-wide system property, so the value applies to every SSL user in the
            // process, not only this service. Null or empty values are ignored and leave bSSL
            // unchanged.
            System.setProperty("javax.net.ssl.keyStore", keyStore);
            bSSL = true;
        }
    }

    public void setKeyStorePassword(String keyStorePassword)
    {
        if (keyStorePassword != null && !keyStorePassword.equals(""))
        {
            System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
            bSSL = true;
        }
    }

    public void setTrustStore(String trustStore)
    {
        if (trustStore != null && !trustStore.equals(""))
        {
            bSSL = true;
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    public boolean getSSL()
    {
        return bSSL;
    }

    public JRunProxyClusterHelper getClusterHelper()
    {
        return clusterHelper;
    }

    public void setClusterSequence(int seq)
    {
        // The sequence only rises: with clusterSeq at 5, a call with 3 or 5 changes nothing, while
        // 7 stores 7.
        synchronized(seqLock)
        {
            if (seq > clusterSeq)
            {
                if (Trace.clusterjrpp)
                    Trace.trace("JRunProxyService updating clusterSeq to: " +
				seq + " on " + getServerName() + ":" +
				getPort());
                clusterSeq = seq;
            }
        }
    }

    public int getClusterSequence()
    {
        return clusterSeq;
    }

    boolean isServerReady()
    {
        // Delegates to the engine, so init must have set engine.
        return engine.isServerReady();
    }
}
