/*
 * Receives session replication requests from other server instances and applies them locally. init
 * looks up the web application's session service and the server-wide SessionReplicationService,
 * and service relies on both. service accepts only callers that resolve to localhost or match a
 * peer in the replication peer map. It then reads one ReplicableSession from the request body
 * through a restricted object stream and passes its sessionData and webAppName to
 * SessionReplicationService.replicate, answering 200 on success and 500 on any failure.
 */
package jrun.servlet.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.rmi.MarshalledObject;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.naming.NamingService;
import jrun.servlet.JRunServletConfig;

import solberel.logger.Logger;
import solberel.util.NetUtil;
import solberel.util.RB;
import solberel.util.Trace;

/*
 * The servlet that receives the replicated websession request from 
 * other instances
 */
public class JRunSessionReplicationServlet extends HttpServlet
{
    /**
     * Both are set once in init; service dereferences them without null checks, so init must have
     * completed first.
     */
    private SessionService sessionSvc;
    private SessionReplicationService sessionReplication;

    private Logger logger;

    public void init(ServletConfig cfg) throws ServletException
    {
        JRunServletConfig config = (JRunServletConfig)cfg;
        sessionSvc = 
            (SessionService)config.getWebApplication().getSessionService();
        logger = 
            config.getWebApplication().getLogger();
        try
        {
            sessionReplication = (SessionReplicationService)NamingService.
                lookupInServerContext("SessionReplicationService");
        }
        catch (NamingException naex)
        {
            // Without the replication service the servlet is reported unavailable, with 30 as the
            // number of seconds passed to UnavailableException.
            throw new UnavailableException(RB.getString(this, 
                    "SessionReplication.ServiceNotFound"), 
                    30);
        } 
    }

    public void service(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException
    {
        System.out.println("Replicating using Http....");
        // With no replication service on this instance the request is dropped, and this code sets
        // no status.
        if (!sessionSvc.isReplicationServicePresent())
        {
            return;
        }
        HashMap peerMap = sessionReplication.getPeerMap();
        String remoteIP = request.getRemoteAddr();
        boolean validCall = false;
        String localhost = "localhost";
        // Resolution failures are ignored, so the comparison falls back to the unresolved strings;
        // localhost is resolved the same way so that a loopback caller compares equal.
        try
        {
            remoteIP = NetUtil.resolveIP(remoteIP);
            localhost = NetUtil.resolveIP(localhost);
        } catch (UnknownHostException ex) {}
        
        if (remoteIP.equals(localhost))
        {
            validCall = true;
        }

        if (!validCall)
        {
            // The peer map is locked while iterating, guarding against changes made by code that
            // synchronizes on the same map.
            synchronized (peerMap)
            {
                Iterator itr = peerMap.values().iterator();
                while (itr.hasNext())
                {
                    ReplicationPeer peer = (ReplicationPeer)itr.next();
                    if (matches(peer.serverIP, remoteIP))
                    {
                        validCall = true;
                        break;
                    }
                }
            }
        }
        
        // Callers that are neither local nor a known peer get no body and no status from this
        // code.
        if (!validCall)
        {
            if (Trace.servlet) 
                Trace.trace("Attempt to replicate session from " +
                        remoteIP + " which is not in cluster");
            return;
        }
        
        try
        {
            // Only the classes allowed by openReplicationStream can be read; a rejected class, a
            // failed cast or an exception from replicate is reported as a 500 with the exception
            // message.
            ReplicableSession replicableSession = (ReplicableSession)
                    openReplicationStream(request.getInputStream()).
                    readObject();
            sessionReplication.replicate(replicableSession.sessionData, 
                    replicableSession.webAppName);
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception ex)
        {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                               ex.getLocalizedMessage());
        }
    }
    
    private ObjectInputStream openReplicationStream(InputStream in)
            throws IOException
    {
        // resolveClass admits only ReplicableSession, MarshalledObject, String and byte arrays
        // ("[B" is the JVM name for byte[]); any other class raises InvalidClassException before
        // it is resolved.
        return new ObjectInputStream(in)
        {
            protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                if (!name.equals(ReplicableSession.class.getName())
                        && !name.equals(MarshalledObject.class.getName())
                        && !name.equals(String.class.getName())
                        && !name.equals("[B"))
                {
                    throw new InvalidClassException(name,
                            "Unexpected class in replication request");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Passes the peer's configured address and the caller's address through NetUtil.getActualIP,
     * keeping either one as given if that throws UnknownHostException, then compares the results
     * as strings.
     */
    private boolean matches(String ip, String clientAddress)
    {
        try
        {
            ip = NetUtil.getActualIP(ip);
        } catch (UnknownHostException ex) {}
        
        try
        {
            clientAddress = NetUtil.getActualIP(clientAddress);
        } catch (UnknownHostException ex) {}
        
        return ip.equals(clientAddress);
    }
}
