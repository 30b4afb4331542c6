/*
 * Writes and reads EJB object and home references for handles, choosing between the ORB's own
 * reference encoding and plain Java serialization. Each write or read first asks isUsingCORBA; on
 * that path it looks for the first loadable IIOP stream class in the name tables and, when the
 * given Java stream is of that class, reflectively fetches its ORB stream through getOrbStream.
 * After reading, a CORBA stub is connected to the ORB from ORBManager and the result is narrowed
 * to EJBObject or EJBHome. A reference should be read back by the same delegate path that wrote
 * it.
 */
package jrun.ejb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import solberel.iiop.ORBManager;
import solberel.util.Trace;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * This is a concrete implementation for the SPI javax.ejb.HandleDelegate.
 * It is mostly written in a generic way using java.lang.reflect classes to
 * call IIOP-specific methods if CORBA is detected to be in use.
 * 
 */
public class JRunHandleDelegate
    implements HandleDelegate, Serializable
{
    /**
     * Candidate IIOP output stream classes, tried in this order; the first one that loads is the
     * only one matched against the caller's stream.
     */
    public static final String[] CORBA_O_STREAMS = 
    {
        "com.sun.corba.se.internal.io.IIOPOutputStream",
        "com.ibm.rmi.io.IIOPOutputStream"
    };

    /**
     * Input counterpart of CORBA_O_STREAMS, searched the same way by
     * getApplicableInputStreamClass.
     */
    public static final String[] CORBA_I_STREAMS = 
    {
        "com.sun.corba.se.internal.io.IIOPInputStream",
        "com.ibm.rmi.io.IIOPInputStream"
    };
    
    public void writeEJBObject(EJBObject ejbObj, ObjectOutputStream ostream)
        throws IOException
    {
        writeStub(ostream, ejbObj);
    }

    public EJBObject readEJBObject(ObjectInputStream istream)
        throws IOException, ClassNotFoundException
    {
        // PortableRemoteObject.narrow throws ClassCastException if the object read cannot be
        // narrowed to EJBObject.
        return (EJBObject)readStub(istream, EJBObject.class);
    }
    
    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream)
        throws IOException
    {
        writeStub(ostream, ejbHome);
    }

    public EJBHome readEJBHome(ObjectInputStream istream)
        throws IOException, ClassNotFoundException
    {
        return (EJBHome)readStub(istream, EJBHome.class);
    }
    
    /**
     * The ORB encoding is used only when CORBA is enabled, the reference is a CORBA object and an
     * ORB stream can be obtained; every other case falls back to ObjectOutputStream.writeObject.
     */
    private void writeStub(ObjectOutputStream ostream, Remote stub)
        throws IOException
    {
        OutputStream orbStream = null;
        if ( isUsingCORBA() )
        {
            boolean bWroteIt = false;
            // Only CORBA object references can go through write_Object, so other Remote
            // implementations skip this branch.
            if ( stub instanceof org.omg.CORBA.Object )
            {
                // Try to use a corba 2.3 stream (IIOP implementation)
                orbStream = getORBOutputStream(ostream);
                if ( orbStream != null )
                {
                    orbStream.write_Object( ((org.omg.CORBA.Object)stub) );
                    bWroteIt = true;
                }
            }
            // Reached when the stub is not a CORBA object or getORBOutputStream returned null
            // because the stream is not an IIOP stream.
            if ( !bWroteIt )
            {
                // default serialization of stub
                ostream.writeObject( stub );
            }
        }
        else
        {
            // default serialization of stub
            ostream.writeObject( stub );
        } 
    }

    /**
     * Mirrors writeStub: reads through the ORB stream when one is available, otherwise through
     * readObject, then connects and narrows the result to stubClass.
     */
    private Object readStub(ObjectInputStream istream, Class stubClass)
        throws IOException, ClassNotFoundException
    {
        Object obj = null;
        InputStream inStream = null;
        if ( isUsingCORBA() )
        {
            boolean bReadIt = false;
            {
                // Try to use a corba 2.3 stream (IIOP implementation)
                inStream = getORBInputStream(istream);
                if ( inStream != null )
                {
                    obj = inStream.read_Object();
                    bReadIt = true;
                }
            }
            if ( !bReadIt )
            {
                // default de-serialization of stub
                obj = istream.readObject();
            }
        }
        else
        {
            // default de-serialization of stub
            obj = istream.readObject();
        }
        
        // A deserialized RMI-IIOP stub must be attached to an ORB before it can make remote calls,
        // so connect happens before narrowing.
        if ( obj instanceof Stub )
        {
            Stub stub = (Stub)obj;
            // ensure stub is connected to ORB
            stub.connect( ORBManager.getORB() );
        }
        
        // narrow the stub
        obj = PortableRemoteObject.narrow(obj, stubClass);
        return obj;
        
    }    
    
    /**
     * return null if not supported.
     */
    private OutputStream getORBOutputStream(ObjectOutputStream ostream)
        throws IOException
    {
        // Null here means no IIOP stream class is loadable, and the method returns null without
        // reflecting.
        Class outStreamClass = getApplicableOutputStreamClass();
        OutputStream outStream = null;
        if ( outStreamClass != null 
                && ostream != null 
                && outStreamClass.isAssignableFrom(ostream.getClass()) 
            )
        {
            try
            {
                // getOrbStream is looked up by name; a missing method, access failure or exception
                // thrown inside it leaves outStream null, so the caller falls back to writeObject.
                Method meth = outStreamClass.getMethod("getOrbStream");
                if ( meth != null )
                    outStream = (OutputStream)meth.invoke(ostream, new Class[0]);
            }
            catch (NoSuchMethodException nsme) { }
            catch (IllegalAccessException iae) { }
            catch (InvocationTargetException ite) { }
        }
        return outStream;
    }

    /**
     * return null if not supported.
     */
    private InputStream getORBInputStream(ObjectInputStream istream)
        throws IOException
    {
        InputStream inStream = null;
        Class inputStreamClass = getApplicableInputStreamClass();
        if ( inputStreamClass != null 
                && istream != null 
                && inputStreamClass.isAssignableFrom(istream.getClass()) 
           )
        {
            try
            {
                // Same reflective lookup as the output side; any of the three caught failures
                // yields null and makes readStub use readObject.
                Method meth = inputStreamClass.getMethod("getOrbStream");
                if ( meth != null )
                    inStream = (InputStream)meth.invoke(istream, new Class[0]);
            }
            catch (NoSuchMethodException nsme) { }
            catch (IllegalAccessException iae) { }
            catch (InvocationTargetException ite) { }
        }
        return inStream;
    }

    /** 
     * Returns the first loadable IIOP output stream class, or null.
     */
    private Class getApplicableOutputStreamClass()
    {
        Class applicableStreamClass = null;
        // The loop stops at the first class that loads: if the first name fails and the second
        // loads, the second is returned; if both fail, null.
        for (int i = 0; 
             (i < CORBA_O_STREAMS.length) && (applicableStreamClass == null) ; 
             i++ 
            )
        {
            String oClassName = CORBA_O_STREAMS[i];
            try
            {
                applicableStreamClass = Class.forName(oClassName);
            }
            catch (ClassNotFoundException cnfe)
            {
                applicableStreamClass = null;
                if (Trace.iiop)
                {
                    Trace.trace("JRunHandleDelegate.getApplicableOutputStreamClass(), got ClassNotFound exception for : " + oClassName);
                }
            }
        }
        
        return applicableStreamClass;
    }

    /** 
     * Returns the first loadable IIOP input stream class, or null.
     */
    private Class getApplicableInputStreamClass()
    {
        Class applicableStreamClass = null;
        for (int i = 0; 
             (i < CORBA_I_STREAMS.length) && (applicableStreamClass == null) ; 
             i++ 
            )
        {
            String oClassName = CORBA_I_STREAMS[i];
            try
            {
                applicableStreamClass = Class.forName(oClassName);
            }
            catch (ClassNotFoundException cnfe)
            {
                applicableStreamClass = null;
                if ( Trace.iiop )
                {
                    Trace.trace("JRunHandleDelegate.getApplicableInputStreamClass(), got ClassNotFoundException for: " + oClassName);
                }
            }
        }
        
        return applicableStreamClass;
    }
    
    private boolean isUsingCORBA()
    {
        // Starts true so that an exception while reading the property, such as a
        // SecurityException, leaves CORBA handling on.
        boolean bResult = true;
        try
        {
            // Boolean(String) is true only for "true" in any case, so an unset property or any
            // other text turns CORBA handling off.
            Boolean bEnabled = new Boolean(System.getProperty("jrun.naming.orb.enable"));
            bResult = bEnabled.booleanValue();
        }
        catch (Exception ex) { }
        return bResult;
    }
}
