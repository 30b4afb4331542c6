/*
 * Keeps the body as the bytes of a Java serialization stream. setObject writes the object with an
 * ObjectOutputStream, and getObject reads a new object from those bytes on each call. Both methods
 * turn a failure into a MessageFormatException that links the original exception.
 */
package jrun.jms.core.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

import solberel.util.RB;

/**
 * A message whose body is a serializable object. The object is kept in its serialized form, so
 * the sender may change it after sending and every receiver gets its own copy, loaded through
 * the receiving thread's class loader.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage
{
    static final long serialVersionUID = 1L;

    /**
     * Serialized body; null when no object was set or the body was cleared, and getObject then
     * returns null without reading.
     */
    private byte[] m_bytes = null;

    public ObjectMessageImpl()
    {
    }

    public void setObject(Serializable object) throws JMSException
    {
        checkWriteable();
        if (object == null) {
            m_bytes = null;
            return;
        }
        try {
            ByteArrayOutputStream _out = new ByteArrayOutputStream();
            ObjectOutputStream _stream = new ObjectOutputStream(_out);
            _stream.writeObject(object);
            // Closing flushes the object stream, so the byte array is taken only after every byte
            // has reached it.
            _stream.close();
            m_bytes = _out.toByteArray();
        } catch (IOException e) {
            throw formatError(e);
        }
    }

    public Serializable getObject() throws JMSException
    {
        if (m_bytes == null)
            return null;
        try {
            ObjectInputStream _stream = new ObjectInputStream(new ByteArrayInputStream(m_bytes)) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    ClassLoader _loader = Thread.currentThread().getContextClassLoader();
                    try {
                        // Passing false loads the class without running its static initializers;
                        // when the context loader does not find the class, the stream's default
                        // resolution is tried.
                        return Class.forName(desc.getName(), false, _loader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            return (Serializable)_stream.readObject();
        } catch (Exception e) {
            throw formatError(e);
        }
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        m_bytes = null;
    }

    private JMSException formatError(Exception e)
    {
        JMSException _error = new MessageFormatException(RB.getString(this, "jms.message.ObjectNotSerializable",
                                                                      e.toString()));
        _error.setLinkedException(e);
        return _error;
    }
}
