/*
 * Holds session replication settings: an active flag, a transport name and a list of buddy names.
 * The buddy list is stored and returned by reference, so a change made through either side is seen
 * by the other. All three fields start null.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.List;

import solberel.xml.XMLMetaData;

public class ReplicationConfigMetaData extends XMLMetaData
{
    public Boolean getActive()
    {
        return active;
    }

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public List getBuddyNames()
    {
        return buddyNames;
    }

    public void setBuddyNames(List buddyNames)
    {
        this.buddyNames = buddyNames;
    }

    public void setTransport(String transport)
    {
        this.transport = transport;
    }

    public String getTransport()
    {
        return this.transport;
    }

    private Boolean active;

    private String transport;

    private List buddyNames;
}
