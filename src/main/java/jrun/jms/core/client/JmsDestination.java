/*
 * Holds a destination name plus persistent and dynamic flags, and gives the name-based identity
 * that equals and hashCode use. getReference writes all three values as strings so that
 * JmsDestinationFactory can rebuild the object.
 */
package jrun.jms.core.client;

import java.io.Serializable;

import javax.jms.Destination;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A queue or topic of the provider, named by its destination name. Bound in JNDI as a
 * Reference that JmsDestinationFactory turns back into the destination.
 */
public abstract class JmsDestination implements Destination, Serializable, Cloneable, Referenceable
{
    static final long serialVersionUID = 1L;

    private String m_name;
    private boolean m_persistent = false;
    private boolean m_dynamic = false;

    public JmsDestination(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Two destinations are the same when they are of the same kind and have the same name.
     */
    public boolean isEqual(JmsDestination destination)
    {
        // The kind check only asks whether each side is a JmsQueue, so two non-queue destinations
        // with the same name compare equal.
        return destination != null && (destination instanceof JmsQueue) == (this instanceof JmsQueue)
            && m_name.equals(destination.getName());
    }

    public boolean isPersistent()
    {
        return m_persistent;
    }

    /**
     * Unboxes the Boolean, so a null argument throws NullPointerException; setDynamic behaves the
     * same way.
     */
    public void setPersistent(Boolean persistent)
    {
        m_persistent = persistent.booleanValue();
    }

    public void setPersistent(boolean persistent)
    {
        m_persistent = persistent;
    }

    public void setDynamic(Boolean dynamic)
    {
        m_dynamic = dynamic.booleanValue();
    }

    public boolean isTemporaryDestination()
    {
        return false;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public Reference getReference() throws NamingException
    {
        Reference _ref = new Reference(getClass().getName(), JmsDestinationFactory.class.getName(), null);
        _ref.add(new StringRefAddr("name", m_name));
        // Booleans are stored as the strings "true" or "false".
        _ref.add(new StringRefAddr("persistent", String.valueOf(m_persistent)));
        _ref.add(new StringRefAddr("dynamic", String.valueOf(m_dynamic)));
        return _ref;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof JmsDestination) && isEqual((JmsDestination)obj);
    }

    public int hashCode()
    {
        // Uses the name alone, which keeps destinations that are equal (same kind, same name) in
        // the same hash bucket.
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
