/*
 * Holds a JMS destination's JNDI name, server-side name and type as unchecked strings, which
 * JmcHelper maps to Properties keys and back, leaving out nulls.
 */
package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

public class JmsDestinationMetaData extends XMLMetaData
{
    // For JNDI
    private String   jndiName;

    // Message transport/server specific destination name
    private String   destinationName;

    /**
     * Stored as text; nothing here turns it into a number.
     */
    private String   destinationType;

    public String getJNDIName() { return jndiName; }
    public void setJNDIName( String value ) { this.jndiName = value; }

    public String getDestinationName() { return destinationName; }
    public void setDestinationName( String value ) { this.destinationName = value; }

    public String getDestinationType() { return destinationType; }
    public void setDestinationType( String value ) { this.destinationType = value; }
}
