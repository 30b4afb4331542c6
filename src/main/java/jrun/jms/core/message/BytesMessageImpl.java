/*
 * Keeps the message body as a byte array that is written through a DataOutputStream and read back
 * through a DataInputStream. Writes go to a buffer seeded with the bytes already in the body, and
 * flush() moves that buffer back into the array whenever the message is cloned, serialized or made
 * read-only. Reading needs a read-only body and starts again at byte 0 each time the body is made
 * read-only, because the reader is dropped then. Every IOException from the streams becomes a JMS
 * exception through error().
 */
package jrun.jms.core.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

import solberel.util.RB;

/**
 * A message whose body is a stream of bytes, written and read in the java.io.Data* formats.
 * The body is written until reset() (or delivery) makes it read-only.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage
{
    static final long serialVersionUID = 1L;

    /**
     * The body as of the last flush; bytes written since then sit in m_bytesOut until flush()
     * copies them here. The array is only ever replaced, never changed in place, so a clone may
     * share it.
     */
    private byte[] m_data = new byte[0];

    /**
     * Transient because they are rebuilt on demand from m_data; the writer pair exists only while
     * writing and the reader only while reading.
     */
    private transient ByteArrayOutputStream m_bytesOut = null;
    private transient DataOutputStream m_out = null;
    private transient DataInputStream m_in = null;

    public BytesMessageImpl()
    {
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Flushing first puts pending writes into m_data, so the copy, which shares that array,
        // sees every byte; the copy then starts with no streams of its own, so it neither appends
        // into this message's buffer nor shares its read position.
        flush();
        BytesMessageImpl _copy = (BytesMessageImpl)super.clone();
        _copy.m_bytesOut = null;
        _copy.m_out = null;
        _copy.m_in = null;
        return _copy;
    }

    public void setReadOnly(boolean readOnly)
    {
        // The flush lets the reader see every written byte, and clearing m_in makes the next read
        // start again at offset 0.
        super.setReadOnly(readOnly);
        flush();
        m_in = null;
    }

    public void reset() throws JMSException
    {
        // This is setReadOnly(true): it flushes pending writes and rewinds reading to the first
        // byte.
        setReadOnly(true);
    }

    public void clearBody() throws JMSException
    {
        // super.clearBody() makes the body writable again; dropping the streams makes the next
        // write start from an empty buffer.
        super.clearBody();
        m_data = new byte[0];
        m_bytesOut = null;
        m_out = null;
        m_in = null;
    }

    private void flush()
    {
        if (m_bytesOut != null) {
            // With no writer open this changes nothing.
            m_data = m_bytesOut.toByteArray();
            m_bytesOut = null;
            m_out = null;
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        flush();
        // The streams are transient, so bytes still in the writer would be lost from the
        // serialized form without the flush.
        stream.defaultWriteObject();
    }

    private DataOutputStream out() throws JMSException
    {
        checkWriteable();
        // The first write after a flush copies m_data into a fresh buffer and appends after it;
        // e.g. a 4-byte body followed by writeShort() gives 6 bytes.
        if (m_out == null) {
            m_bytesOut = new ByteArrayOutputStream();
            m_bytesOut.write(m_data, 0, m_data.length);
            m_out = new DataOutputStream(m_bytesOut);
        }
        return m_out;
    }

    private DataInputStream in() throws JMSException
    {
        // Throws MessageNotReadableException until the body is read-only, for example before
        // reset().
        checkReadable();
        if (m_in == null)
            m_in = new DataInputStream(new ByteArrayInputStream(m_data));
        return m_in;
    }

    private JMSException error(IOException e)
    {
        // Running past the end gives MessageEOFException; any other IOException, such as a
        // malformed UTF string, gives MessageFormatException; either way the cause stays linked.
        JMSException _error = (e instanceof EOFException)
            ? (JMSException)new MessageEOFException(RB.getString(this, "jms.message.EndOfBody"))
            : new MessageFormatException(e.toString());
        _error.setLinkedException(e);
        return _error;
    }

    //-------------------------------------------------------------------------
    // Reading
    //-------------------------------------------------------------------------

    public boolean readBoolean() throws JMSException
    {
        try { return in().readBoolean(); } catch (IOException e) { throw error(e); }
    }

    public byte readByte() throws JMSException
    {
        try { return in().readByte(); } catch (IOException e) { throw error(e); }
    }

    public int readUnsignedByte() throws JMSException
    {
        try { return in().readUnsignedByte(); } catch (IOException e) { throw error(e); }
    }

    public short readShort() throws JMSException
    {
        try { return in().readShort(); } catch (IOException e) { throw error(e); }
    }

    public int readUnsignedShort() throws JMSException
    {
        try { return in().readUnsignedShort(); } catch (IOException e) { throw error(e); }
    }

    public char readChar() throws JMSException
    {
        try { return in().readChar(); } catch (IOException e) { throw error(e); }
    }

    public int readInt() throws JMSException
    {
        try { return in().readInt(); } catch (IOException e) { throw error(e); }
    }

    public long readLong() throws JMSException
    {
        try { return in().readLong(); } catch (IOException e) { throw error(e); }
    }

    public float readFloat() throws JMSException
    {
        try { return in().readFloat(); } catch (IOException e) { throw error(e); }
    }

    public double readDouble() throws JMSException
    {
        try { return in().readDouble(); } catch (IOException e) { throw error(e); }
    }

    public String readUTF() throws JMSException
    {
        try { return in().readUTF(); } catch (IOException e) { throw error(e); }
    }

    public int readBytes(byte[] value) throws JMSException
    {
        return readBytes(value, value.length);
    }

    /**
     * Returns the number of bytes read, or -1 at the end of the body.
     */
    public int readBytes(byte[] value, int length) throws JMSException
    {
        try {
            // Reads at most length bytes from the current position; e.g. with 3 bytes left and
            // length 5 this returns 3 and the next call returns -1. For a length of 0 the stream's
            // own result is passed through.
            int _read = in().read(value, 0, length);
            return (_read <= 0 && length > 0) ? -1 : _read;
        } catch (IOException e) {
            throw error(e);
        }
    }

    //-------------------------------------------------------------------------
    // Writing
    //-------------------------------------------------------------------------

    public void writeBoolean(boolean value) throws JMSException
    {
        try { out().writeBoolean(value); } catch (IOException e) { throw error(e); }
    }

    public void writeByte(byte value) throws JMSException
    {
        try { out().writeByte(value); } catch (IOException e) { throw error(e); }
    }

    public void writeShort(short value) throws JMSException
    {
        try { out().writeShort(value); } catch (IOException e) { throw error(e); }
    }

    public void writeChar(char value) throws JMSException
    {
        try { out().writeChar(value); } catch (IOException e) { throw error(e); }
    }

    public void writeInt(int value) throws JMSException
    {
        try { out().writeInt(value); } catch (IOException e) { throw error(e); }
    }

    public void writeLong(long value) throws JMSException
    {
        try { out().writeLong(value); } catch (IOException e) { throw error(e); }
    }

    public void writeFloat(float value) throws JMSException
    {
        try { out().writeFloat(value); } catch (IOException e) { throw error(e); }
    }

    public void writeDouble(double value) throws JMSException
    {
        try { out().writeDouble(value); } catch (IOException e) { throw error(e); }
    }

    public void writeUTF(String value) throws JMSException
    {
        try { out().writeUTF(value); } catch (IOException e) { throw error(e); }
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        // The bytes go in raw with no length prefix, so a reader must know how many to read back.
        try { out().write(value, offset, length); } catch (IOException e) { throw error(e); }
    }

    /**
     * Writes a primitive wrapper, a String or a byte array in its own format.
     */
    public void writeObject(Object value) throws JMSException
    {
        // Dispatches on the runtime type to the matching write method, so an Integer takes 4 bytes
        // and a String takes writeUTF's 2-byte length plus its encoded bytes. Null throws
        // NullPointerException and any other type MessageFormatException, in both cases before
        // anything is written.
        if (value instanceof Boolean)
            writeBoolean(((Boolean)value).booleanValue());
        else if (value instanceof Byte)
            writeByte(((Byte)value).byteValue());
        else if (value instanceof Short)
            writeShort(((Short)value).shortValue());
        else if (value instanceof Character)
            writeChar(((Character)value).charValue());
        else if (value instanceof Integer)
            writeInt(((Integer)value).intValue());
        else if (value instanceof Long)
            writeLong(((Long)value).longValue());
        else if (value instanceof Float)
            writeFloat(((Float)value).floatValue());
        else if (value instanceof Double)
            writeDouble(((Double)value).doubleValue());
        else if (value instanceof String)
            writeUTF((String)value);
        else if (value instanceof byte[])
            writeBytes((byte[])value);
        else if (value == null)
            throw new NullPointerException();
        else
            throw new MessageFormatException(RB.getString(this, "jms.message.InvalidPropertyType",
                                                          value.getClass().getName()));
    }
}
