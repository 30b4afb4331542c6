/*
 * Authenticates a user by name and password, signalling failure with JMSException.
 */
package jrun.jms.security;

import javax.jms.JMSException;

public interface JMSSecurityManagerItf
{
    public void authenticate(String name, String password) throws JMSException;
}
