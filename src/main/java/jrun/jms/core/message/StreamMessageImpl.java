/*
 * Stores each written value as one list element: a boxed primitive, a String, a copy of a byte
 * array, or null. The values are read back through the cursor m_position. Each typed read peeks at
 * the element under the cursor, converts it, and only then advances. readBytes shares the cursor
 * but may stay on one array over several calls, and while it does, peek refuses other reads. Any
 * call to setReadOnly, and so reset, rewinds both cursors.
 */
package jrun.jms.core.message;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

import solberel.util.RB;

/**
 * A message whose body is a sequence of typed values, read back in the order written with the
 * JMS stream conversions. A value that cannot be converted is not consumed.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage
{
    static final long serialVersionUID = 1L;

    /**
     * Values in write order; writing only appends and reading only indexes, so reading never
     * removes a value.
     */
    private ArrayList m_values = new ArrayList();
    private int m_position = 0;

    // Bytes already read of a byte array value by readBytes, -1 when none is being read.
    private int m_bytesRead = -1;

    public StreamMessageImpl()
    {
    }

    public Object clone() throws CloneNotSupportedException
    {
        StreamMessageImpl _copy = (StreamMessageImpl)super.clone();
        // The list itself is copied, so values added to either message do not show in the other;
        // the elements are shared.
        _copy.m_values = (ArrayList)m_values.clone();
        return _copy;
    }

    public void setReadOnly(boolean readOnly)
    {
        super.setReadOnly(readOnly);
        // Rewinding here means reset starts from the first value and forgets a half-read byte
        // array.
        m_position = 0;
        m_bytesRead = -1;
    }

    public void reset() throws JMSException
    {
        setReadOnly(true);
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        m_values = new ArrayList();
        m_position = 0;
        m_bytesRead = -1;
    }

    private Object peek() throws JMSException
    {
        checkReadable();
        // While readBytes is part way through an array, other reads fail here instead of skipping
        // its remaining bytes.
        if (m_bytesRead >= 0)
            throw new MessageFormatException(RB.getString(this, "jms.message.BytesNotRead"));
        if (m_position >= m_values.size())
            throw new MessageEOFException(RB.getString(this, "jms.message.EndOfBody"));
        return m_values.get(m_position);
    }

    //-------------------------------------------------------------------------
    // Reading: each converts the next value, then moves past it
    //-------------------------------------------------------------------------

    public boolean readBoolean() throws JMSException
    {
        // Conversion comes before the increment, so when it throws, the same value can be read
        // again as another type; every read below keeps this order.
        boolean _value = toBoolean(peek());
        m_position++;
        return _value;
    }

    public byte readByte() throws JMSException
    {
        byte _value = toByte(peek());
        m_position++;
        return _value;
    }

    public short readShort() throws JMSException
    {
        short _value = toShort(peek());
        m_position++;
        return _value;
    }

    public char readChar() throws JMSException
    {
        Object _value = peek();
        // A null value throws NullPointerException rather than a conversion error, and the cursor
        // stays on it.
        if (_value == null)
            throw new NullPointerException();
        // Only a stored Character converts; a one-character String, for example, is refused.
        if (!(_value instanceof Character))
            throw conversionError(_value, "char");
        m_position++;
        return ((Character)_value).charValue();
    }

    public int readInt() throws JMSException
    {
        int _value = toInt(peek());
        m_position++;
        return _value;
    }

    public long readLong() throws JMSException
    {
        long _value = toLong(peek());
        m_position++;
        return _value;
    }

    public float readFloat() throws JMSException
    {
        float _value = toFloat(peek());
        m_position++;
        return _value;
    }

    public double readDouble() throws JMSException
    {
        double _value = toDouble(peek());
        m_position++;
        return _value;
    }

    public String readString() throws JMSException
    {
        String _value = toText(peek());
        m_position++;
        return _value;
    }

    public Object readObject() throws JMSException
    {
        Object _value = peek();
        m_position++;
        // A byte array is returned as a copy, so the caller cannot change the stored value.
        return (_value instanceof byte[]) ? ((byte[])_value).clone() : _value;
    }

    /**
     * Reads a byte array value in pieces: each call fills the buffer with what is left of the
     * array, and the call after its last byte returns -1 and moves to the next value.
     */
    public int readBytes(byte[] value) throws JMSException
    {
        // Skips peek, which would fail while m_bytesRead is set, because this method is the one
        // that continues a partly read array.
        checkReadable();
        if (m_position >= m_values.size())
            throw new MessageEOFException(RB.getString(this, "jms.message.EndOfBody"));
        Object _current = m_values.get(m_position);
        // A null value ends at once: it reads as -1 and is consumed.
        if (_current == null) {
            m_position++;
            return -1;
        }
        if (!(_current instanceof byte[]))
            throw conversionError(_current, "byte[]");
        byte[] _bytes = (byte[])_current;
        int _offset = (m_bytesRead < 0) ? 0 : m_bytesRead;
        // Example with a 5-byte array and a 4-byte buffer: the first call copies 4 and returns 4,
        // the second copies 1 and returns 1. The third call gets a count of 0 with m_bytesRead at
        // 5, so it returns -1 and moves on. An empty array returns 0 first, then -1.
        int _count = Math.min(value.length, _bytes.length - _offset);
        if (_count <= 0 && m_bytesRead >= 0) {
            m_bytesRead = -1;
            m_position++;
            return -1;
        }
        System.arraycopy(_bytes, _offset, value, 0, _count);
        m_bytesRead = _offset + _count;
        return _count;
    }

    //-------------------------------------------------------------------------
    // Writing
    //-------------------------------------------------------------------------

    private void add(Object value) throws JMSException
    {
        checkWriteable();
        m_values.add(value);
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        add(new Boolean(value));
    }

    public void writeByte(byte value) throws JMSException
    {
        add(new Byte(value));
    }

    public void writeShort(short value) throws JMSException
    {
        add(new Short(value));
    }

    public void writeChar(char value) throws JMSException
    {
        add(new Character(value));
    }

    public void writeInt(int value) throws JMSException
    {
        add(new Integer(value));
    }

    public void writeLong(long value) throws JMSException
    {
        add(new Long(value));
    }

    public void writeFloat(float value) throws JMSException
    {
        add(new Float(value));
    }

    public void writeDouble(double value) throws JMSException
    {
        add(new Double(value));
    }

    public void writeString(String value) throws JMSException
    {
        add(value);
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        // Stores a copy, so later changes to the caller's array do not alter the message; a null
        // array throws NullPointerException.
        add(value.clone());
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        // Only the range is kept, as its own array. A negative length throws
        // NegativeArraySizeException here, and a range outside value makes arraycopy throw
        // IndexOutOfBoundsException.
        byte[] _part = new byte[length];
        System.arraycopy(value, offset, _part, 0, length);
        add(_part);
    }

    public void writeObject(Object value) throws JMSException
    {
        // Accepts null, the types the typed writers store, and any subclass of Number; other types
        // are refused before anything is added.
        if (value != null && !(value instanceof String) && !(value instanceof Boolean)
            && !(value instanceof Number) && !(value instanceof Character) && !(value instanceof byte[]))
            throw new MessageFormatException(RB.getString(this, "jms.message.InvalidPropertyType",
                                                          value.getClass().getName()));
        add((value instanceof byte[]) ? ((byte[])value).clone() : value);
    }
}
