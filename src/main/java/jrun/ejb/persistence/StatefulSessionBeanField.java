/*
 * A serializable marker standing in for a bean's session context or user transaction; its type
 * byte says which one.
 */
package jrun.ejb.persistence;

import java.io.Serializable;

public final class StatefulSessionBeanField implements Serializable
{

    static final byte SESSION_CONTEXT = (byte)0;
    static final byte USER_TRANSACTION = (byte)1;

    byte type;

    public StatefulSessionBeanField(byte type)
    {
	this.type = type;
    }
}
