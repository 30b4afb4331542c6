/*
 * Serves one socket connection from a web-server proxy as a reusable servlet request and response
 * pair. It speaks a command protocol of big-endian ints and length-prefixed strings. readRequest
 * blocks on commands, handling attributes, dispatch targets, property queries and pings, until a
 * service command arrives; it then fills the request fields from either a text header block or a
 * binary block of set commands held in readBuf and mirrored in reqString. While a servlet runs,
 * getHeader and getRealPath can make round trips on the same socket, sharing cmdOut, cmdIn and
 * readBuf with request parsing. writeStatus, writeHeader and commit send the response head, and
 * close sends load, echoed attributes and the finish marker before the next readRequest.
 */
package jrun.servlet.jrpp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

import jrun.servlet.JRunResponse;
import jrun.servlet.ServletConnection;
import jrun.servlet.ServletEngine;
import jrun.servlet.ServletMapping;
import jrun.servlet.io.ReusableBufferedInputStream;
import jrun.servlet.session.ReplicationIdService;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.logger.Logger;
import solberel.scheduler.WorkerThread;
import solberel.util.Cache;
import solberel.util.IPUtil;
import solberel.util.NoCaseContainer;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * This class represents a connection from a JRun Proxy to the JRun
 * Servlet Engine.
 *
 * @see JRunProxyService
 */
public final class ProxyEndpoint
    extends ServletConnection
    implements Runnable, JRunProxyProtocol, ProxyEndPointInterface
{
    // ----------------------------------------------------------- Constructor

    ProxyEndpoint( JRunProxyService svc, Socket socket, int timeout )
        throws IOException, Exception
    {
        // Metric indexes from the service let the superclass count bytes in and out. proxyIn reads
        // through this endpoint rather than the raw socket, and becomes the request input stream
        // so servlets read the body through it.
        super( svc.getMetrics(),
               svc.getInputMetricIndex(),
               svc.getOutputMetricIndex() );
        
	this.engine = svc.getServletEngine();
        this.logger = svc.getLogger();
        this.extraHeaders = new NoCaseContainer();
        
        OutputStream socketOut = socket.getOutputStream();
        InputStream socketIn   = socket.getInputStream();
        
        this.cmdIn   = new ReusableBufferedInputStream(socketIn);
        // Status, header and attribute commands written to cmdOut are followed by an explicit
        // flush in commit, close, getHeader, getRealPathFromServer or proxyGetProps.
        this.cmdOut  = new JrppBufferedOutputStream(socketOut, 1500);
        this.proxyOut = new JrppOutputStream(this, socketOut);
        this.proxyIn  = new JrppInputStream(this);
        
        super.setInputStream(proxyIn);
        this.socket  = socket;
        this.svc     = svc;
        this.timeout = timeout;
        this.clusterHelper = svc.getClusterHelper();
        // The clustering flag is read once here; close and the service commands check this cached
        // value on every request.
        this.isClusteringEnabled = clusterHelper.isClusteringEnabled();
    }
    
    Socket getSocket() {
        return socket;
    }

    /**
     * Names of proxy-supplied attributes that close echoes back; it is cleared at each
     * readRequest, and a name set twice is listed twice.
     */
    Vector           externalAttributeNames = new Vector();
    /**
     * Set once a service command has been read for the current request; close reports server load
     * only when it is true.
     */
    boolean          hasRequest;
    /**
     * Dispatch target sent by the proxy for the current request, reset to null in readRequest.
     */
    DispatchTarget   jrunTarget;
    /**
     * Shared scratch buffer for every read from cmdIn. It starts at four bytes, enough for one
     * int, and readFully(int) grows it, so any new read overwrites what parseInt and parseString
     * are still using.
     */
    private byte[]   readBuf = new byte[4];
    /**
     * Copy of the binary request block with one char per byte, so parseString can cut strings at
     * the same offsets that parseInt uses in readBuf.
     */
    private String   reqString;

    // ------------------------------------------------- Commands -------------------------------
    
    public void closeInputStream()
        throws IOException
    {
        /*
         * Skip any remaining data from the client
         * so we can accept the next request
         */
        cmdIn.resetBuffer();
        // readRemaining consumes any request body the servlet left unread; otherwise those bytes
        // would be parsed as the next command.
        proxyIn.readRemaining();
    }
    
    /**
     * called when all done with the request
     */
    public void close()
        throws IOException
    {
        // Load is reported only after a real service request with clustering on, so a connection
        // that only answered property queries sends none.
        if (hasRequest && isClusteringEnabled) {
            setServerLoad();
        }
  
      
        // Process external attributes
        int nAttr = externalAttributeNames.size();
        // Each attribute the proxy set is sent back with its current value, so a change made by a
        // servlet reaches the proxy; attributes that are now null are skipped, and a name recorded
        // twice is sent twice.
        for(int i=0;i<nAttr;i++) {
            String sAttribName = (String)externalAttributeNames.elementAt(i);
            String sAttribValue = (String)this.getAttribute(sAttribName);
            if(sAttribValue != null) {
                cmdOut.writeInt(PROXY_SET_ATTRIBUTE); // set attribute
                cmdOut.writeString(sAttribName);
                cmdOut.writeString(sAttribValue);
            }
        }

        // PROXY_FINISH ends the reply for this request, and the flush pushes out every command
        // still buffered in cmdOut.
        cmdOut.writeInt(PROXY_FINISH); // end
        cmdOut.flush();
        // Leftover buffered input is dropped so the next readRequest starts reading fresh from the
        // socket.
        cmdIn.resetBuffer();

        /*
         * In case the stream was closed explicitly,
         * reopen it
         */
        setInputStream(proxyIn);
    }

    /*
     * Tell the proxy that we're busy if needed and close the socket.
     */
    void destroy(boolean isBusy)
    {
        // When the endpoint is torn down mid-request, PROXY_BUSY is flushed first so the proxy
        // learns the request was not served. shutdownOutput before close ends the stream after
        // that last command. Any IOException is only logged at debug level, so destroy never
        // throws.
        try {
            if(isBusy) 
            {
               cmdOut.writeInt(PROXY_BUSY); // destroy while busy
               cmdOut.flush();
            }
            socket.shutdownOutput();
            socket.close();
        }
        catch(IOException ex) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "ProxyService.ExWhileClosing"), ex);
            }
        }
    }

    // ---------------------------------------------- Request implementation ---------------

    /**
     * Reads commands from the proxy until the next request has been
     * received, handling attribute, target and property commands on the way.
     *
     * @exception IOException
     * @exception java.io.InterruptedIOException if the next command is not received within the configurable timeout
     */
    protected void readRequest()
        throws IOException
    {
        // The superclass reset runs first. Then every per-request field is cleared, so nothing
        // from the previous request on this reused connection carries into the next.
        super.readRequest();
        
        // With real-path caching turned off, cached lookups last only for one request.
        if (svc.getCacheRealPath() == false) {
            realpathCache.clear();
        }
        
        // Headers that getHeader fetched lazily are cached for one request only.
        extraHeaders.clear();

        // Reset values left over from the previous request
        servletPath = pathInfo = pathTranslated = serverName = remoteHost = remoteAddr = remoteUser = authType = protocol = method = query = uri = sessionId = null;
        // -1 means no port was reported; a missing or malformed SERVER_PORT leaves it at -1.
        serverPort = -1;
        secure = false;
        
        externalAttributeNames.setSize(0);
        jrunTarget = null;
        
        // The response is rewound: its buffer is emptied, sized to 3000 and marked uncommitted,
        // and hasRequest stays false until a service command arrives.
        resetBuffer();
        setBufferSize(3000);
        hasRequest = false;
        committed = false;
        
        // Deadline for the first command is timeout milliseconds from now. For example, a timeout
        // of 30000 allows about thirty one-second polls before the InterruptedIOException is
        // rethrown; with a timeout of 0 the first poll already passes the deadline.
        long now = System.currentTimeMillis();
        long expire = now+timeout;
        
        // Short poll interval so idle threads notice shutdown and expiry
        socket.setSoTimeout(1000);
        for(;;) {
            int command;
            try {
                // The idle wait runs in one-second slices. Each expired slice checks for engine
                // shutdown and for the deadline before trying again.
                command = readInt();
            }
            catch(InterruptedIOException iex) {
                now = System.currentTimeMillis();
                // The cast requires readRequest to run on a WorkerThread. A thread that is
                // shutting down gets the timeout rethrown so it can exit.
                if (((WorkerThread)Thread.currentThread()).isShutdown()) {
                    // yield to engine shutdown
                    throw iex;
                }
                if(now >= expire) {
                    if(Trace.clusterjrpp) {
                        Trace.trace("JRPP socket receive timeout, destroying thread");
                    }
                    throw iex;
                }
                // Clears any interrupt status left by the timed-out read before the next poll.
                Thread.interrupted();
                continue;
            }
            // Once any command arrives, the full timeout applies to the rest of that command and
            // to later reads in this loop, so the one-second polling covers only the idle wait for
            // the first command.
            socket.setSoTimeout(timeout);
            
            // Attribute, target, property and ping commands are handled in place and the loop
            // continues, while a service command returns. Any other command value falls through
            // the switch and is ignored.
            switch(command) {
                case PROXY_SERVICE:
                    // New request
                    sendIndividualHeaders = false;
                    parseHeaders(readString());
                    hasRequest = true;
                    // The content length from the parsed headers tells proxyIn how many body bytes
                    // belong to this request.
                    proxyIn.setContentLength(getContentLength());
                    return;
                case PROXY_SET_ATTRIBUTE:
                    String name = readString();
                    String value = readString();
                    setAttribute(name, value);
                    break;
                case PROXY_SET_JRUN_TARGET:
                    jrunTarget = new DispatchTarget(readString());
                    break;
                case PROXY_SERVICE_30:
                case PROXY_SERVICE_40:
                    // Until the web apps are deployed, these commands fail with
                    // FileNotFoundException, which ends readRequest.
                    if (!svc.isServerReady()) {
                        throw new FileNotFoundException("JRun web apps not finished deploying");
                    }
                    
                    sendIndividualHeaders = true;
                    // Binary format: an int length followed by that many bytes of set commands,
                    // with a PROXY_SERVICE_30 marker inside the block ending them.
                    int len = readInt();
                    if(metrics!=null) {
                        metrics.updateMetric(bytesIn, len);
                    }
                    readFully(len);
                    // off must restart at zero because parseHeaders walks readBuf and reqString
                    // from the start of the block. The hibyte String constructor maps each byte to
                    // one char, which keeps char and byte offsets equal.
                    off = 0;
                    reqString = new String(readBuf,0,0,len);
                    parseHeaders();
                    hasRequest = true;
                    proxyIn.setContentLength(getContentLength());

                    // Only the newer service command gets the cluster sequence, and only when it
                    // is nonzero. It is written without a flush and goes out with the next flush
                    // of cmdOut.
                    if(isClusteringEnabled && (command==PROXY_SERVICE_40)) {
                        int currSeq = svc.getClusterSequence();
                        if(currSeq != 0) {
                            cmdOut.writeInt(PROXY_PUT_CLUSTER_SEQ,currSeq); // cluster sequence
                        }
                    }
                    return;

                // A property query is answered at once with its own flush, and the loop then waits
                // for the next command.
                case PROXY_GET_PROPS:
                    if (!svc.isServerReady()) {
                        throw new FileNotFoundException("JRun web apps not finished deploying");
                    }
                    proxyGetProps();
                    break;
                // A ping needs no reply; the loop just goes on to the next command.
                case PROXY_PING:
                    if (!svc.isServerReady()) {
                        throw new FileNotFoundException("JRun web apps not finished deploying");
                    }
		  	    	break;
            }
        }
    }

    /**
     * Answers a property query. It reads the property name, then writes PROXY_PUT_PROPS, one
     * string of newline-terminated entries and PROXY_FINISH, and flushes. An unknown name still
     * gets an empty string, so the reply keeps the same shape.
     */
    protected void proxyGetProps() throws IOException
    {
        String name = readString();
        StringBuffer buf = new StringBuffer();
        cmdOut.writeInt(PROXY_PUT_PROPS); // properties
        
        if (name.equals("servlet-mappings"))
        {
            Set maps = engine.getExpandedMappings();
            Iterator iterator = maps.iterator();
            while (iterator.hasNext())
            {
                ServletMapping mapping = (ServletMapping)iterator.next();
                // The root mapping is left out of the list.
                if ("/".equals(mapping.getPath()))
                    continue;
                
                String s = mapping.toString();
                buf.append(s);
                buf.append("\n");
            }
            
            String s = buf.toString();
            cmdOut.writeString(s);
        }
        else if (name.equals("clustered-servers"))
        {
            boolean bClustered = false;    //assume not clustered

            try
            {
                ArrayList clusterMembers = new ArrayList();
                // The loop walks a clone of the peer list rather than the list itself.
                clusterMembers = (ArrayList)clusterHelper.getPeers().clone();
                String sClientHostName = socket.getInetAddress().getHostName();
                String sClientIP = socket.getInetAddress().getHostAddress();

                // Without clustering or peers, the reply lists only this server, as name=host:port
                // keyed by the proxy's host name.
                if (isClusteringEnabled==false || clusterMembers.isEmpty())
                {
                    String sPort = new Integer(svc.getPort()).toString();
                    
                    if("127.0.0.1".equals(sClientIP) ||
                       "[0:0:0:0:0:0:0:1]".equals(sClientIP) ||
                       "[::1]".equals(sClientIP)) {
                        String sHost = sClientIP;
                        
                        String s = sClientHostName + "=" + sHost + ":" + sPort;
                        buf.append(s);
                        buf.append("\n");
                    }
                    else {
                        /* Note that there is no clustered-server */
                        String sBind = svc.getBindAddress();
                        // When bound to all interfaces, every address of the local host name is
                        // listed, keyed name_0, name_1 and so on. For example, client web with two
                        // addresses gives web_0=addrA:port and web_1=addrB:port.
                        if ("*".equals(sBind))
                        {
                            try 
                            {
                                String sLocalName = InetAddress.getLocalHost().getHostName();
                                InetAddress[] inaHosts = InetAddress.getAllByName(sLocalName);
                                
                                for (int i = 0; i < inaHosts.length; i++)
                                {
                                    String sHost = inaHosts[i].getHostAddress();
                                    
                                    String s = sClientHostName+"_"+i + "=" + sHost + ":" + sPort;
                                    buf.append(s);
                                    buf.append("\n");
                                }
                            } 
                            catch (UnknownHostException uhe) 
                            {
                                /* can't resolve local host ip? */
                                String sHost = IPUtil.getLocalHostAsNumber();
                                // If the local host name cannot be resolved, a single entry uses
                                // the numeric local address from IPUtil.
                                String s = sClientHostName + "=" + sHost + ":" + sPort;
                                buf.append(s);
                                buf.append("\n");
                            }
                        }
                        else
                        {
                            // A specific bind address is reported exactly as configured.
                            String s = sClientHostName + "=" + sBind + ":" + sPort;
                            buf.append(s);
                            buf.append("\n");
                        }
                    }
                }
                else
                {
                    bClustered = true;
                    
                    try
                    {
                        Iterator it = clusterMembers.iterator();
                        
                        while(it.hasNext())
                        {
                            try
                            {
                                ClusterableService cs = (ClusterableService)it.next();
                                // Each peer's remote stub supplies its proxy host and port. A host
                                // of * is replaced by the peer's IP from its server info, and the
                                // entry key is the peer's host name.
                                JRunProxyClusterHelperRemote chRem = (JRunProxyClusterHelperRemote)cs.toStub();
                                ServerInfo info = cs.getServerInfo();
                                
                                String sHost = chRem.getJrppHost();
                                if ("*".equals(sHost))
                                    sHost = info.getIP();
                                
                                String sName = info.getHost();
                                String sPort = chRem.getJrppPort();
                                
                                String s = sName + "=" + sHost + ":" + sPort;
                                buf.append(s);
                                buf.append("\n");
                            }
                            catch(RemoteException e)
                            {
                                // A peer that refuses the connection is skipped and logged. Any
                                // other remote failure leaves the loop and is handled by the outer
                                // catch.
                                if(e.detail instanceof ConnectException) {
                                    String msg = "    could not return a clustered-server because unreachable "+e.getLocalizedMessage();
                                    if(logger.isDebugEnabled()) {
                                        logger.logDebug(msg);
                                    }
                                    else if(Trace.clusterjrpp) {
                                        Trace.trace(msg);
                                    }
                                }
                                else {
                                    throw e;
                                }
                            }
                        }
                        
                    }
                    catch(RemoteException re)
                    {
                        // Any other remote failure discards every entry collected so far and
                        // reports a lone newline. Setting bClustered to false also suppresses the
                        // cluster sequence.
                        bClustered = false;
                        buf.replace(0,buf.length(),"\n");
                        
                        String msg = "  could not report clustered-servers: " + re.getMessage();
                        if(logger.isDebugEnabled()) {
                            logger.logDebug(msg);
                        }
                        else if(Trace.clusterjrpp) {
                            Trace.trace(msg);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Other exceptions are printed, and the finally block still sends whatever the
                // buffer holds.
                e.printStackTrace();
            }
            finally
            {
                // Sending the string in finally keeps the reply framed as PROXY_PUT_PROPS, string,
                // PROXY_FINISH whatever happened above.
                String s = buf.toString();
                cmdOut.writeString(s);
                if(bClustered) {
                    if(Trace.clusterjrpp) {
                        Trace.trace("  reported clustered-servers: " + s);
                    }

                    // Only a clustered reply carries the cluster sequence, and only when it is
                    // nonzero.
                    int currSeq = svc.getClusterSequence();
                    if(currSeq != 0) {
                        cmdOut.writeInt(PROXY_PUT_CLUSTER_SEQ,currSeq); // cluster sequence
                        if(Trace.clusterjrpp) {
                            Trace.trace("  reported cluster_seq: " + currSeq);
                        }
                    }
                }
            }
        }
        else if (name.equals("server-props"))
        {
            // Four key=value lines are always sent: algorithm, weight, mapcheck and sticky. A
            // rep_id line is added only when the replication id service answers.
            String s = "algorithm=" + svc.getLoadBalancingAlgorithm();
            buf.append(s);
            buf.append("\n");
            s = "weight=" + svc.getServerWeight();
            buf.append(s);
            buf.append("\n");
            s = "mapcheck=" + svc.getMapCheck();
            buf.append(s);
            buf.append("\n");
            s = "sticky=" + svc.getStickySessions();
            buf.append(s);
            buf.append("\n");
            try
            {
                ReplicationIdService ris = engine.getReplicationIdService();
                s = "rep_id=" + ris.getReplicationId();
                buf.append(s);
                buf.append("\n");
            }
            catch(Exception e)
            {
                // Without a replication id service, the rep_id line is omitted and the failure is
                // logged only at debug level.
                if(logger.isDebugEnabled()) {
                    logger.logDebug(RB.getString(this,"ProxyService.NoReplicationIdService"), e);
                }
            }
            cmdOut.writeString(buf.toString());
        }
        else
        {
            // An unrecognised property name gets an empty string, so the proxy still reads a value
            // before PROXY_FINISH.
            cmdOut.writeString("");
        }

        cmdOut.writeInt(PROXY_FINISH); // end
        cmdOut.flush();
    }

    /**
     * Caches real-path answers keyed by virtual path. On a miss, fetch asks the proxy over this
     * connection, and readRequest empties the cache for each request unless real-path caching is
     * configured on.
     */
    private final Cache realpathCache =
	new Cache(50) {

            protected Object fetch(Object key) { 
                String path = (String)key;
                return getRealPathFromServer(path);
            }
        };

    /**
     * Names of the server variables recognised in the text header format; their hash codes are
     * computed at the end of the class.
     */
    public static final String PATH_INFO = "PATH_INFO";
    public static final String PATH_TRANSLATED = "PATH_TRANSLATED";
    public static final String QUERY_STRING = "QUERY_STRING";
    public static final String REMOTE_HOST = "REMOTE_HOST";
    public static final String REMOTE_USER = "REMOTE_USER";
    public static final String REMOTE_ADDRESS = "REMOTE_ADDR";
    public static final String REQUEST_METHOD = "REQUEST_METHOD";
    public static final String REQUEST_URI = "URI";
    public static final String SCRIPT_NAME = "SCRIPT_NAME";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String SERVER_PORT = "SERVER_PORT";
    public static final String SERVER_PORT_SECURE = "SERVER_PORT_SECURE";
    public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";

    /**
     * Blocking round trip: writes PROXY_GET_REALPATH with the path, flushes, and reads the proxy's
     * string reply through readBuf. It therefore shares the stream and buffer with request
     * parsing. Read errors are logged and give null.
     */
    private String getRealPathFromServer(String path)
    {
        try {
            cmdOut.writeInt(PROXY_GET_REALPATH); // get real path
            cmdOut.writeString(path);
            cmdOut.flush();
            String realPath = readString();
            // an unrecognized path comes back as an empty
            // string, so convert it to null
            if (realPath != null && realPath.length() == 0)
                realPath = null;
            return realPath;
        }
        catch (IOException e)
        {
            logger.logError(RB.getString(this, "ProxyEndpoint.GetRealPathError"), e);
            return null;
        }
    }
    
    /**
     * Delegates to the cache, so a path asked for repeatedly avoids a new round trip while the
     * cache keeps it.
     */
    public String getRealPath(String path) {
	return (String)realpathCache.get(path);
    }
    
    /**
     * Reads len bytes from the proxy into the read buffer,
     * growing it if needed.
     */
    void readFully(int len)
        throws IOException
    {
        // Reads that fit are placed in the existing buffer starting at index 0.
        if(len <= readBuf.length) {
            readFully(readBuf,0,len);
            return;
        }
        // Larger reads grow the buffer by doubling, capped at len, and it stays grown for later
        // commands. For example, len 10 with a 4-byte buffer reads 4 bytes, grows to 8, reads 4
        // more, grows to 10 and reads the last 2.
        int filled = 0;
        while(filled < len)
        {
            if(filled == readBuf.length) {
                // The long multiply keeps the doubling from overflowing int before it is capped at
                // len.
                int size = (int)Math.min((long)len, readBuf.length * 2L);
                byte[] b = new byte[size];
                System.arraycopy(readBuf, 0, b, 0, filled);
                readBuf = b;
            }
            int count = cmdIn.read(readBuf, filled, Math.min(len, readBuf.length) - filled);
            // End of stream part-way through a value raises EOFException rather than leaving a
            // short buffer.
            if (count <= 0) throw new EOFException();
            filled += count;
        }
    }
    
    /**
     * Loops because one read may return fewer bytes than asked for. The parameters off and len
     * shadow the field off and track only this call's progress.
     */
    void readFully(byte[] b, int off, int len)
        throws IOException
    {
        while(len > 0)
        {
            int count = cmdIn.read(b, off, len);
            if (count <= 0) throw new EOFException();
            off += count;
            len -= count;
        }
    }
    
    /**
     * Reads four bytes into readBuf and decodes them from index 0. This overwrites readBuf, so it
     * cannot be mixed into parsing a binary block.
     */
    int readInt()
        throws IOException
    {
        readFully(4);
        off = 0;
        return parseInt();
    }
    
    /**
     * Decodes a big-endian int at off and advances off by four. The first byte needs no mask
     * because shifting it left 24 drops its sign-extended bits; the other bytes are masked. For
     * example, bytes 00 00 01 2C give 300.
     */
    int parseInt()
    {
        int o = off;
        int i = readBuf[o++] << 24 |
                readBuf[o++] << 16 & 0xFF0000 |
                readBuf[o++] <<  8 & 0xFF00 |
                readBuf[o++]       & 0xFF;
        off = o;
        return i;
    }
    
    /**
     * Reads a length at off, then takes that many chars from reqString at the same position; this
     * works because reqString holds readBuf one char per byte. For example, length 3 at off 10
     * returns chars 14 to 16 and leaves off at 17. A length of zero or less returns null and
     * consumes only the length.
     */
    String parseString()
    {
        int len = parseInt();
        if (len > 0) {
            off += len;
            return reqString.substring(off-len,off);
        }
        return null;
    }
    
    /**
     * Reads a length, then that many bytes into readBuf, and builds the string with a zero high
     * byte, one char per byte. A length of zero or less gives null and reads nothing more.
     */
    String readString()
        throws IOException
    {
        int len = readInt();
        if(len>0) {
            readFully(len);
            return new String(readBuf,0,0,len);
        }
        return null;
    }
    
    /**
     * Sorts proxy-supplied attributes. The SSL key size becomes an Integer, the client certificate
     * becomes an X509Certificate array, the cipher suite is stored as is, and only other names are
     * recorded for close to echo back.
     */
    public void setAttribute(String name, String value) {
        
        // A key size that is not a number is dropped with a debug log.
        if(name.trim().equals("javax.servlet.request.key_size"))  
        {
            try{
                java.lang.Integer iValue = new java.lang.Integer(value.trim());
                super.setAttribute(name,iValue);
            }    
            catch(java.lang.NumberFormatException objEx)
            {
                if(logger.isDebugEnabled()) {
                    logger.logDebug("Unable to infer the key size",objEx);
                }
            }
        }
        else if(name.equals("javax.servlet.request.X509Certificate")) {
            try{
                if(value != null) {
                    X509Certificate [] objCertificate = new X509Certificate[1];
                    byte[] certBuff = null;
                    // Each char is cast back to a byte, undoing the one-char-per-byte decoding of
                    // readString and parseString, so the factory receives the certificate bytes
                    // the proxy sent.
                    int certLength = value.length();    
                    certBuff = new byte[certLength];
                    for(int i=0 ; i<certLength; i++)
                        certBuff[i] = (byte)value.charAt(i); 
                    
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    objCertificate[0] = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(certBuff));
                    
                    // This call resolves to the inherited Object overload, not to this method,
                    // because an array is not a String. The attribute ends up holding a
                    // one-element array.
                    setAttribute(name,objCertificate);
                }
            }
            catch(CertificateException objEx){
                // A certificate that cannot be parsed is dropped with a debug log, and a null
                // value sets nothing at all.
                if(logger.isDebugEnabled()){
                    logger.logDebug("Unable to create the certificate",objEx);
                    
                }
            }  
        }
        else if(name.equals("javax.servlet.request.cipher_suite")) {
            // The cipher suite is stored but not recorded, so close does not send it back.
            super.setAttribute(name,value);
        }
        else {
            super.setAttribute(name,value);
            // Recording the name is what makes close send this attribute's final value back to the
            // proxy.
            externalAttributeNames.addElement(name);
        }
    }
    
    private final JRunProxyService svc;
    private final int timeout;
    /**
     * Only the binary format sets sessionId; after a text-format request it stays null from the
     * reset in readRequest.
     */
    public String getSessionId() {
        return sessionId;    
    }
    
    /**
     * Sends the serverload request attribute, if set, as an int with PROXY_PUT_LOAD_VALUE. It is
     * written without a flush and goes out with close's flush. I/O errors are printed and not
     * rethrown.
     */
    public void setServerLoad() {
        try {
            JRunProxyService svc = this.svc;
            final String serverloadAttr = "jrun.servlet.jrpp.ProxyService.serverload";
            Object attr = this.getAttribute(serverloadAttr);
            if(attr!=null) {
              String load = attr.toString();
              cmdOut.writeInt(PROXY_PUT_LOAD_VALUE,new Integer(load).intValue()); // server load
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final ServletEngine engine;
    /**
     * Sentinel stored in extraHeaders for a header the proxy reported as absent, so getHeader does
     * not ask for it again in the same request.
     */
    private static final Object NULL_HEADER = new Object();
    /**
     * Standard header names that getHeader never fetches from the proxy: if one is missing from
     * headersIn, it is treated as absent. It is shared by all endpoints and filled only by the
     * static block.
     */
    private static final NoCaseContainer requestHeaders = new NoCaseContainer();
    static {
        requestHeaders.put("Accept-Charset", NULL_HEADER);
        requestHeaders.put("Accept-Language", NULL_HEADER);
        requestHeaders.put("Content-Type", NULL_HEADER);
        requestHeaders.put("Content-Length", NULL_HEADER);
        requestHeaders.put("Cookie", NULL_HEADER);
        requestHeaders.put("Connection", NULL_HEADER);
        requestHeaders.put("Host", NULL_HEADER);
        requestHeaders.put("If-Modified-Since", NULL_HEADER);
        requestHeaders.put("Referer", NULL_HEADER);        
    }
    
    /**
     * True for the binary formats, where each response header is sent as its own command; false
     * for the text format, where headers are collected in responseHeaders.
     */
    private boolean          sendIndividualHeaders;
    private StringBuffer     responseHeaders;
    /**
     * Per-request cache of headers fetched from the proxy, holding either the string or
     * NULL_HEADER.
     */
    private final NoCaseContainer extraHeaders;
    
    /**
     * The endpoint is driven through readRequest and close, so calling run always throws.
     */
    public final void run() {
        throw new IllegalStateException("ProxyEndpoint.run() should never be called");
    }
    
    private final JRunProxyClusterHelper clusterHelper;
    private boolean isClusteringEnabled;

    // --------------------------------------------- Response implementation---------
    
    private String pathTranslated;
    private String pathInfo;
    private String servletPath;
    private String remoteAddr;
    private String remoteHost;
    private String serverName;
    private int    serverPort;
    private String remoteUser;
    private String authType;
    private String uri;
    private String query;
    private String method;
    private String protocol;
    private String sessionId;
    private boolean secure;
    
    /**
     * Read cursor into readBuf and reqString, advanced by parseInt and parseString and reset to
     * zero before each decode.
     */
    private int       off;
    private final Socket socket;
    /**
     * Command writer shared by every reply in this class; it is package-visible.
     */
    final JrppBufferedOutputStream cmdOut;
    final ReusableBufferedInputStream cmdIn;
    private final JrppOutputStream proxyOut;
    private final JrppInputStream proxyIn;
    private final Logger logger;
    
    /**
     * Sends the status and reason at once. In text mode it also starts a fresh header buffer, so
     * writeStatus must come before writeHeader.
     */
    public void writeStatus(int status,String reason) throws IOException {
        cmdOut.writeInt(PROXY_PUT_STATUS,status); // status
        cmdOut.writeString(reason);
        if(!sendIndividualHeaders) {
            responseHeaders = new StringBuffer();
        }
    }

    /**
     * Binary mode sends each header as its own command. Text mode appends a line instead; for
     * example, Content-Type and text/html add Content-Type: text/html followed by CRLF.
     */
    public void writeHeader(String name,String value) throws IOException {
        if(sendIndividualHeaders) {
            cmdOut.writeInt(PROXY_PUT_HEADER_VALUE); // single header
            cmdOut.writeString(name);
            cmdOut.writeString(value);
        }
        else {
            responseHeaders.append(name).append(": ").append(value).append("\r\n");
        }
    }
    
    /**
     * Only a call made before commit sends anything; later calls just return proxyOut. Server and
     * Date are removed from headersOut before the superclass commits the remaining headers. In
     * text mode the collected headers then follow as one PROXY_PUT_HEADER string.
     */
    public ServletOutputStream commit() throws IOException {
        if(!committed) {
            headersOut.remove("Server");
            headersOut.remove("Date");
            super.commitHeaders();
            if(!sendIndividualHeaders) {
                cmdOut.writeInt(PROXY_PUT_HEADER); // all headers
                String s = responseHeaders.toString();
                cmdOut.writeString(s);
            }
            // The flush puts status and headers on the socket before any body is written through
            // proxyOut.
            cmdOut.flush();
        }
        return proxyOut;
    }

    // -----------------------------------------------------  JRunRequest methods
    /**
     * Returns the value of a request header.
     *
     * @param name a <code>String</code> specifying the
     *	name of the header
     * @return a <code>String</code> containing the value of the 
     * 	requested header, or <code>null</code> if the request does 
     *	not have a header of that name
     */
    public String getHeader(String name)
    {
        // Lookup order: first headersIn by name; then, for names with underscores, a form with an
        // optional HTTP_ prefix removed and underscores turned into dashes; then the
        // standard-header list, which answers null; then the per-request extraHeaders cache; and
        // last a PROXY_GET_HEADER round trip whose answer is cached. For example,
        // HTTP_ACCEPT_ENCODING is retried as ACCEPT-ENCODING.
        String h = null;
        Object o = headersIn.get(name);
        if(o instanceof String) {
            h = (String)o;
        }
        else {
            String newName = name;
            if((newName.indexOf('_')!=-1)) {
                // regionMatches with true ignores case, so both http_ and HTTP_ are stripped.
                if(newName.regionMatches(true,0,"http_",0,5)) {
                    newName = newName.substring(5);
                }
                newName = newName.replace('_','-');
                o = headersIn.get(newName);
                if(o instanceof String) { 
                    return (String)o; 
                }
            }
            // A standard header missing from the request is known to be absent, so no round trip
            // is made.
            if(requestHeaders.get(newName)!=null) {
                return null;
            }
            // The cache and the proxy query use the caller's original name, not the converted one.
            o = extraHeaders.get(name);
            if(o instanceof String) {
                h = (String)o;
            }
            else if(o==NULL_HEADER) {
                h = null;
            }
            else {
                try {
                    cmdOut.writeInt(PROXY_GET_HEADER); // get header
                    cmdOut.writeString(name);
                    cmdOut.flush();
                    h = readString();
                }
                catch(Exception e) {
                    // A failed query is logged and treated as an absent header.
                    logger.logError(RB.getString(this,"JrppRequest.ErrorReadingHeader",name), e);
                    h = null;
                }
                // Absent answers are cached as NULL_HEADER, so each name costs at most one round
                // trip per request.
                extraHeaders.put(name,h==null?NULL_HEADER:h);
            }
        }
        return h;
    }
    
    /**
     * Returns an enumeration of all the values of the
     * named request header.
     *
     * @return an enumeration of the values of the header,
     * empty if the request does not have it
     */
    public Enumeration getHeaders(String name) {
        String[] v;
        // getHeader runs first and may fetch the header into extraHeaders, so getAll can find it
        // there. A header that resolves to null gives an empty enumeration.
        if(getHeader(name)!=null) {
            v = headersIn.getAll(name);
            if(v==null) {
                v = extraHeaders.getAll(name);
            }
            if(v==null) {
                v = new String[0];
            }
        }
        else {
            v = new String[0];
        }
        return new ObjectArrayEnumeration(v);
    }
    
    /**
     * Returns an enumeration of all the header names
     * this request contains.
     *
     * @return an enumeration of all the header names
     * contained in this request
     */
    public Enumeration getHeaderNames() {
        // Lists only headers that came with the request, not ones fetched later through getHeader.
        return headersIn.keys();
    }
    
    /*
     * Parse a serialized String of headers and HTTP request vars.
     */
    protected void parseHeaders(String header) {
        // Parses Name: value lines separated by CRLF. For example, URI: /a followed by Host: x
        // sets uri to /a and adds a Host header. Parsing stops at the first remaining text without
        // a colon, or without a carriage return after it.
        int start = 0;
        int endName, endValue;
        int hash;
        String name, value = null;
        while( (endName = header.indexOf(':',start)) != -1 ) {
            name = header.substring(start, endName);
            // Skips two chars, so the format requires exactly one space after the colon.
            endName += 2; // name and :<sp> ( ': ');
            
            if( (endValue=header.indexOf('\r',endName)) == -1 ) {
                break; // no \r\n
            }
            
            value = header.substring( endName, endValue );
            start = endValue + 2; // \r\n length 
            
            // Inline value
            hash = name.hashCode();
            if(hash == QUERY_STRING_HASH && name.equals("QUERY_STRING")) {
                query = value.length()>0?value:null;
            }
            else if(hash == REMOTE_HOST_HASH && name.equals("REMOTE_HOST")) {
                remoteHost = value.length()>0?value:null;
            }
            else if(hash == REMOTE_ADDRESS_HASH && name.equals("REMOTE_ADDR")) {
                remoteAddr = value.length()>0?value:null;
            }
            else if(hash == REQUEST_METHOD_HASH && name.equals("REQUEST_METHOD")) {
                method = value.length()>0?value:null;
            }
            else if(hash == REQUEST_URI_HASH && name.equals("URI")) {
                uri = value.length()>0?value:null;    
            }
            else if(hash == SERVER_NAME_HASH && name.equals("SERVER_NAME")) {
                serverName = value.length()>0?value:null;
            }
            else if(hash == SERVER_PORT_HASH && name.equals("SERVER_PORT")) {
                // NumberFormatException is an IllegalArgumentException, so a bad port becomes -1.
                try {
                    this.serverPort = Integer.parseInt(value);
                }
                catch(IllegalArgumentException e) {
                    this.serverPort = -1;
                }
            }
            else if(hash == SERVER_PROTOCOL_HASH && name.equals("SERVER_PROTOCOL")) {
                protocol = value.length()>0?value:null;
            }
            // Path-ish
            else if(hash == PATH_TRANSLATED_HASH && name.equals("PATH_TRANSLATED")) {
                pathTranslated = value.length()>0?value:null;
            } 
            else if(hash == PATH_INFO_HASH && name.equals("PATH_INFO")) {
                pathInfo = value.length()>0?value:null;
            }
            else if(hash == SCRIPT_NAME_HASH && name.equals("SCRIPT_NAME")) {
                servletPath = value.length()>0?value:null;
            }
            
            // Inline flag value
            else if(hash == SERVER_PORT_SECURE_HASH && name.equals("SERVER_PORT_SECURE")) {
                // Any nonzero number means secure; text that is not a number means not secure.
                try {
                    int val = Integer.parseInt(value);
                    this.secure = val!=0;
                }
                catch(IllegalArgumentException e) {
                    this.secure = false;
                }
            }
            
            // Real header
            else {
                // Every other name, REMOTE_USER included, is kept as an ordinary request header.
                headersIn.add(name,value);
            }
            
        }
        // Without a URI variable, the URI is rebuilt from the script name plus the path info,
        // unless the two are equal. For example, /app/s and /x give /app/s/x.
        if(uri==null) {
            uri = servletPath;
            if(!uri.equals(pathInfo)&&pathInfo!=null) {
                uri = uri+pathInfo;
            }
        }
    }
    
    /**
     * Decodes the binary request block from readBuf at off, one set command at a time, each
     * followed by its string values, until the PROXY_SERVICE_30 marker. Unlike the text format,
     * empty strings arrive here as null.
     */
    void parseHeaders()
        throws IOException
    {
        for(;;) {
            int command = parseInt();
            // PROXY_SERVICE_30 ends the block of request values
            if(command==PROXY_SERVICE_30) {
                return;
            }
            
            switch(command) {
                case PROXY_SET_ATTRIBUTE:
                    {
                        String name = parseString();
                        String value = parseString();
                        setAttribute(name,value);
                    }
                    break;
                    
                case PROXY_SET_QUERY_STRING:
                    query = parseString();
                    break;
                case PROXY_SET_REMOTE_HOST:
                    remoteHost = parseString();
                    break;
                case PROXY_SET_REMOTE_ADDRESS:
                    remoteAddr = parseString();
                    break;
                case PROXY_SET_REQUEST_METHOD:
                    method = parseString();
                    break;
                case PROXY_SET_REQUEST_URI:
                    uri = parseString();
                    break;
                case PROXY_SET_SERVER_NAME:
                    serverName = parseString();
                    break;
                case PROXY_SET_SERVER_PORT:
                    try {
                        this.serverPort = Integer.parseInt(parseString());
                    }
                    catch(IllegalArgumentException e) {
                        this.serverPort = -1;
                    }
                    break;
                case PROXY_SET_SERVER_PROTOCOL:
                    protocol = parseString();
                    break;
                case PROXY_SET_PATH_TRANSLATED:
                    // Path-ish
                    pathTranslated = parseString();
                    break;
                case PROXY_SET_PATH_INFO:
                    pathInfo = parseString();
                    break;
                case PROXY_SET_SCRIPT_NAME:
                    servletPath = parseString();
                    break;
                case PROXY_SET_JRUN_TARGET:
                    jrunTarget = new DispatchTarget(parseString());
                    break;
                case PROXY_SET_HEADER:
                    // Real header
                    {
                        String name = parseString();
                        String value = parseString();
                        // A header without a name is skipped, and a missing value is stored as an
                        // empty string.
                        if(name!=null) {
                            headersIn.add(name,value==null?"":value);
                        }
                    }
                    break;
                case PROXY_SET_SECURE:
                    // Only the exact string 1 turns secure on. Nothing here turns it off; that
                    // relies on the reset in readRequest.
                    if ("1".equals(parseString())) {
                        this.secure = true;
                    }
                    break;
                case PROXY_SET_REMOTE_USER:
                    remoteUser = parseString();
                    break;
                case PROXY_SET_AUTH_TYPE:
                    authType = parseString();
                    break;
                case PROXY_SET_JSESSIONID:
                    sessionId = parseString();
                    break;
                default:
                    // An unknown command aborts the request, since the position of the next
                    // command cannot be known.
                    throw new IOException(RB.getString(this,"JrppRequest.UnknownCommand",""+command));
            }
        }
    }
    
    /**
     * Returns the Internet Protocol (IP) address of the client that sent the request
     *
     * @return a <code>String</code> containing
     *	the IP address of the client that sent the request
     */
    public String getRemoteAddr() {
        return this.remoteAddr;
    }
    
    /**
     * Returns the name of the client that sent the request,
     * as reported by the proxy.
     *
     * @return a <code>String</code> containing the name of the client
     */
    public String getRemoteHost() {
        return this.remoteHost;
    }
    
    /**
     * Returns the host name of the server to which the request was sent,
     * as reported by the proxy.
     *
     * @return a <code>java.lang.String</code> containing the server name
     */
    public String getServerName() {
        return this.serverName;
    }
    
    /**
     * Returns the port number to which the request was sent.
     *
     * @return an <code>int</code> specifying the port number
     */
    public int getServerPort() {
        // -1 when the proxy sent no port or one that did not parse.
        return this.serverPort;
    }
    
    /**
     * Returns the part of this request's URL from the protocol name up to the query string
     * in the first line of the HTTP request.  For example, for the following
     * request line:
     *
     * <blockquote>
     * <code>POST /some/path.html HTTP/1.1</code>
     * </blockquote>
     *
     * <code>getRequestURI</code> returns:
     *
     * <blockquote>
     * <code>/some/path.html</code>
     * </blockquote>
     *
     * @return a <code>String</code> containing the part
     * 	of the URL from the protocol name up to the query string
     */
    public String getRequestURI() {
        // In the text format this may be the value rebuilt from the script name and path info.
        return this.uri;
    }

    /**
     * Returns the query string that is contained in the request URL
     * after the path.  This method returns <code>null</code> if the URL
     * does not have a query string.
     *
     * @return a <code>String</code> containing the query string
     * 	or <code>null</code> if the URL contains no query string
     */
    public String getQueryString() {
        return this.query;
    }
    
    /**
     * Returns the name of the HTTP method with which this request was made, for
     * example, GET, POST, or PUT.
     *
     * @return a <code>String</code> specifying the name
     * 	of the method with which this request was made
     */
    public String getMethod() {
        return this.method;
    }
    
    /**
     * Returns the name and version of the protocol the request uses
     * in the form <em>protocol/majorVersion.minorVersion</em>, for example, HTTP/1.1.
     *
     * @return a <code>String</code> containing the protocol name
     * 	and version number
     */
    public String getProtocol() {
        return this.protocol;
    }
    
    /**
     * Returns <code>true</code> if this request is has been made using a 
     * secure channel, such as HTTPS, as reported by the proxy.
     *
     * @return whether the request was made over a secure channel
     */
    public boolean isSecure() {
        return secure;
    }
    
    public String getRemoteUser() {
        return this.remoteUser;
    }
    
    public String getAuthType() {
        return this.authType;
    }
    
    /**
     * Returns the name of the scheme used to make this request, for example,
     * <code>http</code>, or <code>https</code>.
     *
     * <P>Applications can use this method along with <a href="#getServerName">
     * getServerName</a>, <a href="#getServerPort">getServerPort</a>, and
     * <a href="#getRequestURI">getRequestURI</a> to reconstruct the original
     * request URL.
     *
     * @return <code>http</code> or <code>https</code>
     *
     * <BR><BR>
     *
     * JRun implementation: The value returned is either
     * <code>http</code> or <code>https</code>, based upon
     * <a href="#isSecure">isSecure</a>.
     */
    public String getScheme() {
        // Derived only from the secure flag, never from the protocol string.
        return this.isSecure()?"https":"http";
    }
    
    // --------------------------------------------- OutputStream management
    
    public void flushBuffer()
        throws IOException
    {
        // Flushes body output written through proxyOut.
        proxyOut.flush();
    }
    
    public int getBufferSize() {
        // The size comes from the stream inside proxyOut, which setBufferSize also sets.
        return proxyOut.out.getBufferSize();
    }
    
    public ServletOutputStream getOutputStream()
        throws IOException
    {
        return proxyOut;
    }

    public void resetBuffer() {
        // Once the response is committed, its buffered output can no longer be discarded.
        if(committed) {
            throw new IllegalStateException(RB.getString(this,"JRunResponse.Committed"));
        }
        proxyOut.out.resetBuffer();
    }    
    
    /**
     * Nothing to reset here; per-request state is cleared in readRequest.
     */
    public void resetState() {
        //N/A
    }
    
    public void setBufferSize(int size) {
        if(committed) {
            throw new IllegalStateException(RB.getString(JRunResponse.class,"JRunResponse.Committed"));
        }
        // The buffer size can change only before commit; readRequest sets it to 3000 for each
        // request.
        proxyOut.setBufferSize(size);
    }

    /**
     * Hashes of the variable names, used by parseHeaders(String). The names are compile-time
     * constants, so these values are ready even though they are declared last.
     */
    public static final int PATH_INFO_HASH = PATH_INFO.hashCode(); 
    public static final int PATH_TRANSLATED_HASH = PATH_TRANSLATED.hashCode();
    public static final int QUERY_STRING_HASH = QUERY_STRING.hashCode(); 
    public static final int REMOTE_HOST_HASH = REMOTE_HOST.hashCode(); 
    public static final int REMOTE_USER_HASH = REMOTE_USER.hashCode(); 
    public static final int REMOTE_ADDRESS_HASH = REMOTE_ADDRESS.hashCode(); 
    public static final int REQUEST_METHOD_HASH = REQUEST_METHOD.hashCode(); 
    public static final int REQUEST_URI_HASH = REQUEST_URI.hashCode(); 
    public static final int SCRIPT_NAME_HASH = SCRIPT_NAME.hashCode(); 
    public static final int SERVER_NAME_HASH = SERVER_NAME.hashCode(); 
    public static final int SERVER_PORT_HASH = SERVER_PORT.hashCode(); 
    public static final int SERVER_PORT_SECURE_HASH = SERVER_PORT_SECURE.hashCode(); 
    public static final int SERVER_PROTOCOL_HASH = SERVER_PROTOCOL.hashCode();

}
