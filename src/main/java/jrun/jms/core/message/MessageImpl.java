/*
 * Holds a message's JMS header fields, its property map and the server-side bookkeeping, and
 * implements the property accessors plus the typed conversions the map and bytes body classes also
 * use. Header setters store values as given, except that the message id is parsed into a MessageId
 * and destinations are cast to JmsDestination. Two flags govern writability: m_readOnlyProperties
 * gates the property setters, and m_readOnlyBody, read through checkWriteable() and
 * checkReadable(), gates subclass body access. setReadOnly() sets both at once, while
 * clearProperties() and clearBody() each reset only their own.
 */
package jrun.jms.core.message;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsSession;

import solberel.util.RB;

/**
 * The provider's message: the JMS headers, the properties and the state the server keeps with a
 * message. It is also the plain message a session creates; the typed messages extend it.
 */
public class MessageImpl implements Message, Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    /**
     * Null until an id is assigned; getId() and getJMSMessageID() report that state as -1 and
     * null.
     */
    private MessageId m_messageId = null;
    private long m_timestamp = 0;
    private String m_correlationId = null;
    private JmsDestination m_replyTo = null;
    private JmsDestination m_destination = null;
    /**
     * Messages start persistent at the default priority; an expiration of 0 means the message
     * never expires, as isExpired() shows.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private boolean m_redelivered = false;
    private String m_type = null;
    private long m_expiration = 0;
    private int m_priority = Message.DEFAULT_PRIORITY;
    /**
     * Property names map to wrappers or Strings; setProperty() never stores a null or empty name.
     */
    private HashMap m_properties = new HashMap();

    // Server side: when the server accepted the message and whether it was processed.
    private long m_acceptedTime = 0;
    private boolean m_processed = false;

    // Delivery: the consumer a pushed message is meant for, and the producer's connection.
    private long m_consumerId = -1;
    private String m_connectionId = null;

    /**
     * Separate flags, so clearing the body leaves properties read-only and clearing properties
     * leaves the body read-only.
     */
    protected boolean m_readOnlyBody = false;
    protected boolean m_readOnlyProperties = false;

    // The session that received the message, for acknowledge().
    private transient JmsSession m_session = null;

    public MessageImpl()
    {
    }

    //-------------------------------------------------------------------------
    // Provider state
    //-------------------------------------------------------------------------

    public MessageId getMessageId()
    {
        return m_messageId;
    }

    public void setMessageId(MessageId id)
    {
        m_messageId = id;
    }

    /**
     * Returns the number of the message id, or -1 before the message is sent.
     */
    public long getId()
    {
        return (m_messageId == null) ? -1 : m_messageId.getId();
    }

    public long getAcceptedTime()
    {
        return m_acceptedTime;
    }

    public void setAcceptedTime(long time)
    {
        m_acceptedTime = time;
    }

    public boolean getProcessed()
    {
        return m_processed;
    }

    public void setProcessed(boolean processed)
    {
        m_processed = processed;
    }

    public long getConsumerId()
    {
        return m_consumerId;
    }

    public void setConsumerId(long consumerId)
    {
        m_consumerId = consumerId;
    }

    public String getConnectionId()
    {
        return m_connectionId;
    }

    public void setConnectionId(String connectionId)
    {
        m_connectionId = connectionId;
    }

    /**
     * Stamps the time the message is handed to a consumer; consumers read it back as the
     * property JMSXRcvTimestamp.
     */
    public void setReceiveTimestamp(long time)
    {
        // Writes straight into the map rather than through setProperty(), so it works even while
        // properties are read-only and skips the name check.
        m_properties.put("JMSXRcvTimestamp", new Long(time));
    }

    public void setSession(JmsSession session)
    {
        m_session = session;
    }

    /**
     * Makes body and properties read-only, as for a received message.
     */
    public void setReadOnly(boolean readOnly)
    {
        // BytesMessageImpl overrides this to flush its body and rewind reading as well, so callers
        // go through this method rather than setting the flags directly.
        m_readOnlyBody = readOnly;
        m_readOnlyProperties = readOnly;
    }

    public boolean isExpired(long now)
    {
        // 0 means no expiry; otherwise the message counts as expired from its expiration instant
        // on, e.g. an expiration of 5000 is expired at now = 5000 but not at 4999.
        return m_expiration != 0 && m_expiration <= now;
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone() copies every field, including the id, the destinations and the session
        // reference; only the property map is duplicated, so property changes on one copy don't
        // reach the other.
        MessageImpl _copy = (MessageImpl)super.clone();
        _copy.m_properties = (HashMap)m_properties.clone();
        return _copy;
    }

    //-------------------------------------------------------------------------
    // Headers
    //-------------------------------------------------------------------------

    public String getJMSMessageID() throws JMSException
    {
        // E.g. id 1234 reads as "ID:1234".
        return (m_messageId == null) ? null : m_messageId.getIdAsString();
    }

    public void setJMSMessageID(String id) throws JMSException
    {
        // Parsed by MessageId: an "ID:" prefix is stripped and the rest must be a long, so "ID:42"
        // stores 42 and a non-numeric id throws NumberFormatException.
        m_messageId = (id == null) ? null : new MessageId(id);
    }

    public long getJMSTimestamp() throws JMSException
    {
        return m_timestamp;
    }

    public void setJMSTimestamp(long timestamp) throws JMSException
    {
        m_timestamp = timestamp;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        // Converts with the platform's default charset, here and in the byte-array setter alike.
        return (m_correlationId == null) ? null : m_correlationId.getBytes();
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException
    {
        m_correlationId = (correlationID == null) ? null : new String(correlationID);
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException
    {
        m_correlationId = correlationID;
    }

    public String getJMSCorrelationID() throws JMSException
    {
        return m_correlationId;
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        return m_replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException
    {
        // The cast accepts null but throws ClassCastException for a Destination that isn't a
        // JmsDestination.
        m_replyTo = (JmsDestination)replyTo;
    }

    public Destination getJMSDestination() throws JMSException
    {
        return m_destination;
    }

    public void setJMSDestination(Destination destination) throws JMSException
    {
        // Same cast rule as setJMSReplyTo().
        m_destination = (JmsDestination)destination;
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        return m_deliveryMode;
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException
    {
        m_deliveryMode = deliveryMode;
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return m_redelivered;
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
        m_redelivered = redelivered;
    }

    public String getJMSType() throws JMSException
    {
        return m_type;
    }

    public void setJMSType(String type) throws JMSException
    {
        m_type = type;
    }

    public long getJMSExpiration() throws JMSException
    {
        return m_expiration;
    }

    public void setJMSExpiration(long expiration) throws JMSException
    {
        m_expiration = expiration;
    }

    public int getJMSPriority() throws JMSException
    {
        return m_priority;
    }

    public void setJMSPriority(int priority) throws JMSException
    {
        m_priority = priority;
    }

    //-------------------------------------------------------------------------
    // Properties
    //-------------------------------------------------------------------------

    public void clearProperties() throws JMSException
    {
        m_properties.clear();
        // Clearing also makes properties writable again; the body flag is untouched.
        m_readOnlyProperties = false;
    }

    public boolean propertyExists(String name) throws JMSException
    {
        return m_properties.containsKey(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException
    {
        return toBoolean(m_properties.get(name));
    }

    public byte getByteProperty(String name) throws JMSException
    {
        return toByte(m_properties.get(name));
    }

    public short getShortProperty(String name) throws JMSException
    {
        return toShort(m_properties.get(name));
    }

    public int getIntProperty(String name) throws JMSException
    {
        return toInt(m_properties.get(name));
    }

    public long getLongProperty(String name) throws JMSException
    {
        return toLong(m_properties.get(name));
    }

    public float getFloatProperty(String name) throws JMSException
    {
        return toFloat(m_properties.get(name));
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        return toDouble(m_properties.get(name));
    }

    public String getStringProperty(String name) throws JMSException
    {
        return toText(m_properties.get(name));
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return m_properties.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException
    {
        // A snapshot of the names, unaffected by later sets.
        return new Vector(m_properties.keySet()).elements();
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        setProperty(name, new Boolean(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        setProperty(name, new Byte(value));
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        setProperty(name, new Short(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        setProperty(name, new Integer(value));
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        setProperty(name, new Long(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        setProperty(name, new Float(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        setProperty(name, new Double(value));
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        setProperty(name, value);
    }

    /**
     * Only the primitive wrappers and String may be property values.
     */
    public void setObjectProperty(String name, Object value) throws JMSException
    {
        // Null, String, Boolean or any Number is accepted; Character and byte[], which map
        // messages allow, throw MessageFormatException here.
        if (value != null && !(value instanceof String) && !(value instanceof Boolean)
            && !(value instanceof Number))
            throw new MessageFormatException(RB.getString(this, "jms.message.InvalidPropertyType",
                                                          value.getClass().getName()));
        setProperty(name, value);
    }

    private void setProperty(String name, Object value) throws JMSException
    {
        // The read-only check runs before the name check and so takes precedence; a name already
        // present is replaced.
        if (m_readOnlyProperties)
            throw new MessageNotWriteableException(RB.getString(this, "jms.message.ReadOnlyProperties"));
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(RB.getString(this, "jms.message.InvalidPropertyName"));
        m_properties.put(name, value);
    }

    //-------------------------------------------------------------------------
    // Body and acknowledgement
    //-------------------------------------------------------------------------

    public void clearBody() throws JMSException
    {
        // Only resets the flag; each subclass empties its own body and calls this.
        m_readOnlyBody = false;
    }

    public void acknowledge() throws JMSException
    {
        // Without a session set through setSession() this does nothing.
        if (m_session != null)
            m_session.acknowledge();
    }

    protected void checkWriteable() throws JMSException
    {
        if (m_readOnlyBody)
            throw new MessageNotWriteableException(RB.getString(this, "jms.message.ReadOnlyBody"));
    }

    protected void checkReadable() throws JMSException
    {
        // Reading needs the read-only state, the inverse of checkWriteable(), so at any time a
        // body is either being written or being read.
        if (!m_readOnlyBody)
            throw new javax.jms.MessageNotReadableException(RB.getString(this, "jms.message.WriteOnlyBody"));
    }

    //-------------------------------------------------------------------------
    // The JMS conversions between value types, shared by properties, map and stream messages
    //-------------------------------------------------------------------------

    static boolean toBoolean(Object value) throws JMSException
    {
        // A Boolean is returned as is; a String follows Boolean.valueOf, so "TRUE" gives true and
        // "yes" gives false, and null gives false rather than an error; any other type is a
        // conversion error.
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        if (value == null || value instanceof String)
            return Boolean.valueOf((String)value).booleanValue();
        throw conversionError(value, "boolean");
    }

    static byte toByte(Object value) throws JMSException
    {
        // Only a Byte or a parsed String converts; e.g. "12" gives 12, while "300" or null throws
        // NumberFormatException from parseByte.
        if (value instanceof Byte)
            return ((Byte)value).byteValue();
        if (value == null || value instanceof String)
            return Byte.parseByte((String)value);
        throw conversionError(value, "byte");
    }

    static short toShort(Object value) throws JMSException
    {
        // Widening only: Byte and Short convert, but an Integer does not, however small.
        if (value instanceof Byte || value instanceof Short)
            return ((Number)value).shortValue();
        if (value == null || value instanceof String)
            return Short.parseShort((String)value);
        throw conversionError(value, "short");
    }

    static int toInt(Object value) throws JMSException
    {
        // Byte, Short and Integer widen to int and Long is refused; e.g. a Short 7 reads as 7.
        if (value instanceof Byte || value instanceof Short || value instanceof Integer)
            return ((Number)value).intValue();
        if (value == null || value instanceof String)
            return Integer.parseInt((String)value);
        throw conversionError(value, "int");
    }

    static long toLong(Object value) throws JMSException
    {
        // Every integral wrapper widens to long; a Float or Double is a conversion error.
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
            || value instanceof Long)
            return ((Number)value).longValue();
        if (value == null || value instanceof String)
            return Long.parseLong((String)value);
        throw conversionError(value, "long");
    }

    static float toFloat(Object value) throws JMSException
    {
        // Only Float converts; null throws NullPointerException here, whereas the integral
        // conversions get NumberFormatException from parsing null.
        if (value instanceof Float)
            return ((Float)value).floatValue();
        if (value == null)
            throw new NullPointerException();
        if (value instanceof String)
            return Float.parseFloat((String)value);
        throw conversionError(value, "float");
    }

    static double toDouble(Object value) throws JMSException
    {
        // Float widens to double, e.g. 1.5f reads as 1.5.
        if (value instanceof Float || value instanceof Double)
            return ((Number)value).doubleValue();
        if (value == null)
            throw new NullPointerException();
        if (value instanceof String)
            return Double.parseDouble((String)value);
        throw conversionError(value, "double");
    }

    static String toText(Object value) throws JMSException
    {
        // Every type but byte[] has a text form through toString(), e.g. Boolean true gives
        // "true"; null stays null.
        if (value instanceof byte[])
            throw conversionError(value, "String");
        return (value == null) ? null : value.toString();
    }

    static JMSException conversionError(Object value, String type)
    {
        // Calls value.getClass(), so value must not be null; every caller in these classes has
        // already excluded null before getting here.
        return new MessageFormatException(RB.getString(MessageImpl.class, "jms.message.CannotConvert",
                                                       value.getClass().getName(), type));
    }
}
