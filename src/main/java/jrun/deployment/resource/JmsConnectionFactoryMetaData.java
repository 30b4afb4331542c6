/*
 * Holds the seven string settings of a JMS connection factory, each behind a plain getter and
 * setter with no checks, so any field may be null. JmcHelper fills it from Properties and writes
 * it back, skipping null fields.
 */
package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

public class JmsConnectionFactoryMetaData extends XMLMetaData
{
    // For human viewing
    private String factoryName;

    // For JNDI
    private String jndiName;

    /**
     * Copied to and from the "type" key as free text; nothing here limits its values.
     */
    private String type;

    private String transport;

    // Username for usage when connecting
    private String username;

    // Password for usage when connecting
    private String password;

    /**
     * A string rather than a boolean, stored unparsed.
     */
    private String authentication;

    public String getFactoryName() { return factoryName; }
    public void setFactoryName( String value ) { this.factoryName = value; }

    public String getJNDIName() { return jndiName; }
    public void setJNDIName( String value ) { this.jndiName = value; }

    public String getType() { return type; }
    public void setType( String value ) { this.type = value; }

    public String getTransport() { return transport; }
    public void setTransport( String value ) { this.transport = value; }

    public String getUsername() { return username; }
    public void setUsername( String value ) { this.username = value; }

    public String getPassword() { return password; }
    public void setPassword( String value ) { this.password = value; }

    public String getAuthentication() { return authentication;  }
    public void setAuthentication( String value ) { this.authentication = value; }

}
