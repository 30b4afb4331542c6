/*
 * Keeps the body as a HashMap from names to values. Setters wrap primitives and go through put(),
 * which rejects writes to a read-only body and empty names. Getters hand the stored value to
 * MessageImpl's shared conversion helpers, so a value stored as one type can be read back as
 * another where those allow, such as a Short read by getInt().
 */
package jrun.jms.core.message;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

import solberel.util.RB;

/**
 * A message whose body is a set of named primitive values, Strings and byte arrays.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage
{
    static final long serialVersionUID = 1L;

    /**
     * Values are wrapper objects, Strings, byte arrays or null; keys are never null or empty.
     */
    private HashMap m_map = new HashMap();

    public MapMessageImpl()
    {
    }

    public Object clone() throws CloneNotSupportedException
    {
        MapMessageImpl _copy = (MapMessageImpl)super.clone();
        // The copy gets its own map, so entries set on either message don't show in the other; the
        // values themselves are shared.
        _copy.m_map = (HashMap)m_map.clone();
        return _copy;
    }

    public boolean getBoolean(String name) throws JMSException
    {
        return toBoolean(m_map.get(name));
    }

    public byte getByte(String name) throws JMSException
    {
        return toByte(m_map.get(name));
    }

    public short getShort(String name) throws JMSException
    {
        return toShort(m_map.get(name));
    }

    public char getChar(String name) throws JMSException
    {
        // Only a stored Character converts to char; a missing name or a null value throws
        // NullPointerException, and a String is not parsed.
        Object _value = m_map.get(name);
        if (_value == null)
            throw new NullPointerException();
        if (!(_value instanceof Character))
            throw conversionError(_value, "char");
        return ((Character)_value).charValue();
    }

    public int getInt(String name) throws JMSException
    {
        return toInt(m_map.get(name));
    }

    public long getLong(String name) throws JMSException
    {
        return toLong(m_map.get(name));
    }

    public float getFloat(String name) throws JMSException
    {
        return toFloat(m_map.get(name));
    }

    public double getDouble(String name) throws JMSException
    {
        return toDouble(m_map.get(name));
    }

    public String getString(String name) throws JMSException
    {
        return toText(m_map.get(name));
    }

    public byte[] getBytes(String name) throws JMSException
    {
        Object _value = m_map.get(name);
        // A missing name returns null, like a stored null; any value that isn't a byte array is a
        // conversion error.
        if (_value != null && !(_value instanceof byte[]))
            throw conversionError(_value, "byte[]");
        return (byte[])_value;
    }

    public Object getObject(String name) throws JMSException
    {
        return m_map.get(name);
    }

    public Enumeration getMapNames() throws JMSException
    {
        // Copies the keys into a Vector, so the enumeration is a snapshot that later sets don't
        // disturb.
        return new Vector(m_map.keySet()).elements();
    }

    public void setBoolean(String name, boolean value) throws JMSException
    {
        put(name, new Boolean(value));
    }

    public void setByte(String name, byte value) throws JMSException
    {
        put(name, new Byte(value));
    }

    public void setShort(String name, short value) throws JMSException
    {
        put(name, new Short(value));
    }

    public void setChar(String name, char value) throws JMSException
    {
        put(name, new Character(value));
    }

    public void setInt(String name, int value) throws JMSException
    {
        put(name, new Integer(value));
    }

    public void setLong(String name, long value) throws JMSException
    {
        put(name, new Long(value));
    }

    public void setFloat(String name, float value) throws JMSException
    {
        put(name, new Float(value));
    }

    public void setDouble(String name, double value) throws JMSException
    {
        put(name, new Double(value));
    }

    public void setString(String name, String value) throws JMSException
    {
        put(name, value);
    }

    public void setBytes(String name, byte[] value) throws JMSException
    {
        // The array is cloned, so later changes to the caller's array don't reach the message.
        put(name, (value == null) ? null : value.clone());
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
    {
        // Copies length bytes starting at offset; e.g. offset 2 and length 3 store value[2],
        // value[3] and value[4]. A range outside the array throws IndexOutOfBoundsException from
        // System.arraycopy before anything is stored.
        byte[] _part = new byte[length];
        System.arraycopy(value, offset, _part, 0, length);
        put(name, _part);
    }

    public void setObject(String name, Object value) throws JMSException
    {
        // Accepts null, String, Boolean, any Number, Character or byte[]; any other type throws
        // MessageFormatException. Arrays are cloned as in setBytes().
        if (value != null && !(value instanceof String) && !(value instanceof Boolean)
            && !(value instanceof Number) && !(value instanceof Character) && !(value instanceof byte[]))
            throw new MessageFormatException(RB.getString(this, "jms.message.InvalidPropertyType",
                                                          value.getClass().getName()));
        put(name, (value instanceof byte[]) ? ((byte[])value).clone() : value);
    }

    public boolean itemExists(String name) throws JMSException
    {
        return m_map.containsKey(name);
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        // super.clearBody() makes the body writable again; the new map drops every entry.
        m_map = new HashMap();
    }

    private void put(String name, Object value) throws JMSException
    {
        // The read-only check comes first, so on a read-only body even an empty name gives
        // MessageNotWriteableException; a name already present is overwritten.
        checkWriteable();
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException(RB.getString(this, "jms.message.InvalidPropertyName"));
        m_map.put(name, value);
    }
}
