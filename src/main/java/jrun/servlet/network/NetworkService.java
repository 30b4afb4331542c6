/*
 * Abstract TCP listener built on a thread-pool service. Setters store the bind address, port,
 * backlog, allowed client pattern, socket factory class and timeout. start() reads single-IP mode
 * from the LicenseService MBean, builds the socket factory, binds the listening socket and then
 * lets the pool start. Worker code calls accept(), which limits concurrent accepts with a
 * semaphore, sets the read timeout and rejects clients outside the licensed or configured
 * addresses. init() must run before accept() so the semaphore exists. Metric indices are assigned
 * in createMetrics() and used by updateRequestMetrics().
 */
package jrun.servlet.network;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.management.ObjectInstance;
import javax.net.ServerSocketFactory;

import solberel.license.LicenseService;
import solberel.metrics.Metrics;
import solberel.scheduler.JSemaphore;
import solberel.scheduler.RunnableFactory;
import solberel.scheduler.ThreadPoolService;
import solberel.scheduler.WorkerThread;
import solberel.util.IPUtil;
import solberel.util.RB;
import solberel.util.StringUtils;

public abstract class NetworkService extends ThreadPoolService 
                                     implements NetworkServiceMBean, 
                                                RunnableFactory
{
    /**
     * "*" means listen on every local address: bindToSocket then passes a null InetAddress to the
     * factory.
     */
    private   String    bindAddress     = "*";
    /**
     * -1 means the port is unset; bindToSocket refuses to bind while it is negative.
     */
    private   int       port            = -1;
    private   int       backlog         = 1000;
    /**
     * Pattern that accept() matches against the client's address and host name; a null value or
     * "*" turns the check off.
     */
    private   String    iface           = IPUtil.getLocalHostAsNumber();
    private   String    socketFactoryName;
    /**
     * Kept in milliseconds (300 * 1000 is 300 seconds). It is both the wait for an accept permit
     * and the socket read timeout.
     */
    private   int       timeoutMs       = 300 * 1000;
    /**
     * Set in start() from the LicenseService MBean; when true, accept() admits only the addresses
     * LicenseService allows.
     */
    protected boolean singleIP;

    public final static String BYTES_IN  = ".bytesIn";
    public final static String BYTES_OUT = ".bytesOut";
    public final static String HANDLED_RQ = ".handledRq";
    public final static String HANDLED_MS = ".handledMs";
    /**
     * Metric indices come from createMetric in createMetrics(); they stay 0 when no Metrics object
     * exists.
     */
    protected int metricsIndexIn;
    protected int metricsIndexOut;
    protected int metricsServicedIndex;
    protected int metricsElapsedIndex;
    protected ServerSocketFactory serverSocketFactory;
    /**
     * Created by bindToSocket and closed by stop(); closing it makes a thread blocked in
     * ss.accept() get a SocketException.
     */
    protected ServerSocket ss;
    /**
     * Limits how many threads wait in ss.accept() at the same time.
     */
    protected JSemaphore  semaphore;

    public NetworkService() {
        setMaxHandlerThreads(1000);
    }
 
    public void init() throws Exception {
        super.init();
        // Created after super.init(), with one permit for each of the minimum handler threads.
        semaphore = new JSemaphore(getMinHandlerThreads());
    }
    
    public void setBindAddress(String addr) {
        bindAddress= addr;
    }
 
    public String getBindAddress() {
        return bindAddress;
    }
  
    public void setPort(int port) {
        this.port= port;
    }
 
    public int getPort() {
        return port;
    }

    /**
     * Tries ports startPort through startPort + portCount inclusive, so 8000 and 2 probe 8000,
     * 8001 and 8002. A successful connect means the port is taken and the loop goes on. The first
     * port where connecting throws is returned, or -1 if every probe connected.
     */
    public int getAvailablePort(int startPort, int portCount) {
	for (int port = startPort; port <= (startPort + portCount); port++ ) {
	    try {
		Socket s = new Socket(IPUtil.getLocalHostAsNumber(), port);
		try {
		    s.close();
		} catch (Exception e) {
		    // couldn't close, but whatever
		}
	    } catch (Exception ex) {
		return port;
	    }
	}
	return -1;
    }

    public void setBacklog(int backlog) {
        this.backlog= backlog;
    }
 
    public int getBacklog() {
        return backlog;
    }

    public void setInterface(String iface) {
        this.iface = iface;
    }

    public String getInterface() {
        return iface; 
    }

    public void setSocketFactoryName(String className) {
        socketFactoryName = className;
    }

    public String getSocketFactoryName() {
        return socketFactoryName;
    }

    public void setTimeout(int seconds) {
        // For example, setTimeout(30) stores 30000 and getTimeout() gives 30 back.
        timeoutMs= seconds * 1000; 
    }
 
    public int getTimeout() {
        return timeoutMs/1000; 
    }  

    protected int getTimeoutMs()
    {
        return timeoutMs;
    }

    public void start() throws Exception {
        // With no LicenseService MBean registered, start fails before any socket is bound.
        ObjectInstance oi = findObjectInstance("LicenseService");
        if( oi == null ) 
            throw new Exception(RB.getString(this, "JRunServiceDeployer.MissingLicenseService"));
	
        singleIP = ((Boolean)invokeMethod(oi.getObjectName(),"isSingleIP", null, null)).booleanValue();
        
        // The factory must exist before bindToSocket uses it, and the socket is bound before
        // super.start() hands over to the pool.
        initServerSocketFactory();
        bindToSocket();
        getLogger().logInfo(RB.getString(this, "TcpServiceEndpoint.Ready", 
				     getServiceName(), 
				     bindAddress + ":" + port));
        super.start();
    }

    /**
     * The pool receives this service itself as its RunnableFactory.
     */
    public RunnableFactory getRunnableFactory(){
	return this;
    }    

    public Metrics createMetrics()
    {
        // If the superclass gives no Metrics, null is returned and the four indices are left at 0.
        Metrics m = super.createMetrics();
        if (m != null) {
            String group = getMetricsPrefix();
            // Each name is the subclass prefix plus a suffix; prefix "web" gives "web.bytesIn".
            metricsIndexIn  = m.createMetric(group + BYTES_IN, true);
            metricsIndexOut = m.createMetric(group + BYTES_OUT, true);
            metricsServicedIndex = m.createMetric(group + HANDLED_RQ, true);
            metricsElapsedIndex = m.createMetric(group + HANDLED_MS, true);
        }
        return m;
    }


    public void stop() throws Exception {
        // The pool is shut down first. Closing ss then wakes any thread blocked in accept(); close
        // errors are ignored so super.stop() still runs.
        if (threadPool != null) {
            threadPool.shutdown();
        }
        if (ss != null){
            try {
                ss.close();
            } catch (Exception e) {
            }
        }
        super.stop();
    }

    /**
     * Return the prefix for all metric names of this service.
     */
    public abstract String getMetricsPrefix();

    public abstract String getServiceName(); 

    /**
     * Calls the named class's static getDefault() by reflection. The listed reflection errors are
     * logged as warnings, and the JDK default factory is used instead.
     */
    private void initServerSocketFactory() {
        //
        // If socketFactoryName is set, attempt
        // to use getDefault() from the
        // class specified, otherwise load the default
        // ServerSocketFactory
        //
        if (socketFactoryName != null) {
            try {
                Class serverSocketFactoryClass = Class.forName(socketFactoryName);
                Method getDefaultMethod = serverSocketFactoryClass.getMethod("getDefault", null);
                // The receiver argument of invoke is ignored for a static method.
                serverSocketFactory = (ServerSocketFactory)getDefaultMethod.invoke(serverSocketFactoryClass,null);
            } catch (ClassNotFoundException classNotFoundException) {
                getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.FactoryNotFound",
			socketFactoryName));
            } catch (IllegalAccessException illegalAccessException) {
                getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.DoNotHavePermission",
			socketFactoryName));
            } catch (IllegalArgumentException illegalArgumentException) {
                getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.IllegalArguments",
			socketFactoryName));
            } catch (NoSuchMethodException noSuchMethodException) {
                getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.NoSuchMethod", 
			socketFactoryName));
            } catch (InvocationTargetException invocationTargetException) {
                getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.NoSuchMethod", 
			socketFactoryName));
            }
        }
        // Reached with no factory when no class was named or its lookup failed.
        if(serverSocketFactory == null) {
            serverSocketFactory = ServerSocketFactory.getDefault();
        }
    }
  
    /**
     * An unresolvable bind address is only logged and leaves the address null, so the socket then
     * listens on all local addresses. A BindException is rethrown with a localized port-in-use
     * message.
     */
    protected void bindToSocket() throws IOException {
        InetAddress bindAddress = null;
        if (port < 0)
          throw new IOException(RB.getString(this, "TcpServiceEndpoint.PortMissing"));

        try {
          if("*".equals(getBindAddress()) == false){
            bindAddress= InetAddress.getByName(getBindAddress());
          }
        }catch (UnknownHostException e) {
          getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.ErrorBinding", getBindAddress()), e);
        }

        try {
          ss = serverSocketFactory.createServerSocket(port, backlog, bindAddress);
        }catch (BindException be) {
        	throw new BindException(RB.getString(this, "TcpServiceEndpoint.PortInUse", new Integer(port)));
        }
    }

  protected Socket accept() throws IOException, InterruptedException {
	// Waits up to timeoutMs for a permit; if none frees in time, the wait is reported as an
	// InterruptedException naming the timeout.
	if (!semaphore.acquire(timeoutMs)) {
	    throw new InterruptedException(
		RB.getString(this, "TcpServiceEndpoint.EndpointTimedout", 
		    new Integer(timeoutMs)));
	}
	Socket s = null;
	try {
	    // The permit covers only the blocking accept; the finally block releases it whether accept
	    // returns or throws.
	    s = ss.accept();
	} catch (SocketException ex) {
	    // A SocketException, such as one caused by stop() closing ss, is rethrown as-is when
	    // getStatus() is 3 and otherwise becomes an InterruptedException.
	    if (getStatus() == 3)
		throw ex;
	    // Interrupt machinery is simulated via socket closure....
	    throw new InterruptedException();
	} finally {
	   semaphore.release();
	}

        // Uses the same value as the permit wait, so by default an idle client fails a read after
        // 300 seconds.
        s.setSoTimeout(timeoutMs);

        // The license check runs before the interface check, and each rejected socket is closed
        // before its IOException is thrown.
        if (singleIP && ! LicenseService.checkRestrictedIPs(s.getInetAddress())) {
            s.close();
            throw new IOException(
                    RB.getString(this, "TcpServiceEndpoint.InvalidConnectSingleIP",
                                 LicenseService.getAllowedIPs(),
                                 s.getInetAddress().getHostAddress()));
        }

	//
	// If we've been configured to listen on only one interface and
	// the incoming connection isn't from that interface, close the
	// connection.
	//
	if (iface != null && ! iface.equals("*") && 
	    ! StringUtils.matchString(iface ,s.getInetAddress().getHostAddress()) &&
	    ! StringUtils.matchString(iface ,s.getInetAddress().getHostName())) {
	    // getHostName() may do a reverse lookup, so this check can take longer than the address
	    // match.
	    s.close();
	    throw new IOException(
		RB.getString(this, "TcpServiceEndpoint.InvalidConnect", 
		    iface, s.getInetAddress().getHostAddress()));
	}
	return s;
    }

    /**
     * Return the metrics manager/generator for this service.
     * @return this service's <code>Metrics</code> or null if no metrics 
     *         is available.
     */
    public Metrics getMetrics()
    {
        return metrics;
    }

    /**
     * Return the metric whose value is the number of bytes written.
     */
    public int getOutputMetricIndex() {
        return metricsIndexOut;
    }

    /**
     * Return the metric whose value is the number of bytes read.
     */
    public int getInputMetricIndex() {
        return metricsIndexIn;
    }

    /**
     * Index of the metric representing the number of requests handled.
     */
    public int getServicedMetricIndex() {
        return metricsServicedIndex;
    }

    public final void updateRequestMetrics()
    {
        // Time elapsed since the value WorkerThread.currentTimeMillis() returns for this thread,
        // cast to int for updateMetric.
        long elapsed = System.currentTimeMillis() - 
                    WorkerThread.currentTimeMillis();
        synchronized(metrics) {
            // one lock for both metric updates
            metrics.updateMetric(metricsServicedIndex, 1);
            metrics.updateMetric(metricsElapsedIndex, (int) elapsed);
        }
    }

}
