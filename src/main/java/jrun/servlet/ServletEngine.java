package jrun.servlet;

import java.util.Set;

import jrun.servlet.security.ServletUsers;
import jrun.servlet.session.ReplicationIdService;
import jrun.servlet.session.SessionReplicationService;

/**
 * Servlet engine service: maps request paths to web applications and dispatches connections to
 * them.
 */
public interface ServletEngine extends ServletEngineServiceMBean
{
    public void setWebAppMapping( WebAppMapping mapping ) throws Exception;

    /**
     * Picks the web application whose mapping matches the given request path.
     */
    WebApplication findWebApplication( String path );

    public Set getExpandedMappings();

    /**
     * Passes a connection to the web application that should handle it.
     */
    void dispatch( ServletConnection conn );

    /***
     * Returns the MBean that provides ServletUsers
     */
    public ServletUsers getServletUsers();

    /***
     * Returns the ReplicationIdService for this instance of JRun
     */
    public ReplicationIdService getReplicationIdService();

    /***
     * Provides replication services for newly created sessions
     */
    public SessionReplicationService getSessionReplicationService();

    WebApplication getWebAppByName ( String appName );

    boolean isServerReady();
}
