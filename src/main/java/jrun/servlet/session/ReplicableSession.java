package jrun.servlet.session;

import java.io.Serializable;
import java.rmi.MarshalledObject;

/**
 * 
 * In distributed mode it is this object that is sent out
 * to the other instances for session replication.
 */
public class ReplicableSession implements Serializable
{
    String webAppName;
    /**
     * This is the form the replication servlet's class filter accepts; the session data travels
     * inside a MarshalledObject.
     */
    MarshalledObject sessionData;

    public ReplicableSession()
    {
    }

    public ReplicableSession(MarshalledObject sessionData, String webAppName)
    {
        this.webAppName = webAppName;
        this.sessionData = sessionData;
    }
}
