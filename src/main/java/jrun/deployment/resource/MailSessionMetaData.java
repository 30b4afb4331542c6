/*
 * Holds a mail session's settings as fourteen unchecked strings with plain accessors, so any of
 * them may be null. JmcHelper builds it from Properties, setting every field even when its key is
 * missing, and writes it back without the null ones.
 */
package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

public class MailSessionMetaData extends XMLMetaData
{
    // JNDI location where this mail session should be bound
    private String jndiName;
    // Human readable name/description of this session
    private String description;

    /**
     * Protocol names are free text; no set of allowed values is enforced here.
     */
    private String storeProtocol;
    private String transportProtocol;
    /**
     * host and user are kept apart from the smtp, imap and pop3 pairs below; each has its own
     * field and Properties key, and nothing here falls back from one to another.
     */
    private String host;
    private String user;
    private String smtpHost;
    private String smtpUser;
    private String imapHost;
    private String imapUser;
    private String pop3Host;
    private String pop3User;
    private String from;
    /**
     * Text rather than a boolean: whatever string the Properties held, such as "true" or "yes", is
     * stored and returned unchanged.
     */
    private String debug;

    public String getJNDIName() { return jndiName; }
    public void setJNDIName( String value ) { this.jndiName = value; }

    public String getDescription() { return description; }
    public void setDescription ( String value ) { this.description = value; }

    public String getStoreProtocol() { return storeProtocol; }
    public void setStoreProtocol( String value ) { this.storeProtocol = value; }

    public String getTransportProtocol() { return transportProtocol; }
    public void setTransportProtocol( String value ) { this.transportProtocol = value; }

    public String getHost() { return host; }
    public void setHost( String value ) { this.host = value; }

    public String getUser() { return user; }
    public void setUser( String value ) { this.user = value; }

    public String getSmtpHost() { return smtpHost; }
    public void setSmtpHost( String value ) { this.smtpHost = value; }

    public String getSmtpUser() { return smtpUser; }
    public void setSmtpUser( String value ) { this.smtpUser = value; }

    public String getImapHost() { return imapHost; }
    public void setImapHost( String value ) { this.imapHost = value; }

    public String getImapUser() { return imapUser; }
    public void setImapUser( String value ) { this.imapUser = value; }

    public String getPop3Host() { return pop3Host; }
    public void setPop3Host( String value ) { this.pop3Host = value; }

    public String getPop3User() { return pop3User; }
    public void setPop3User( String value ) { this.pop3User = value; }

    public String getFrom() { return from; }
    public void setFrom( String value ) { this.from = value; }

    public String getDebug() { return debug; }
    public void setDebug( String value ) { this.debug = value; }
}
