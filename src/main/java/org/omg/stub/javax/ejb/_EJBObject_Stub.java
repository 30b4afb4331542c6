/*
 * Client-side proxy that forwards javax.ejb.EJBObject calls to a possibly remote bean over
 * RMI-IIOP. Each method first asks Util.isLocal whether the target shares this ORB. If not, it
 * marshals a request, reads the reply and maps CORBA failures to RemoteException. If so, it calls
 * the servant directly between _servant_preinvoke and _servant_postinvoke, copying arguments,
 * results and exceptions so callers keep pass-by-value semantics. The cached Class fields are
 * shared by all methods and are resolved lazily on first use.
 */
package org.omg.stub.javax.ejb;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

public class _EJBObject_Stub extends Stub implements EJBObject
{
  /**
   * Repository IDs this stub reports through _ids, which the ORB uses when checking whether a
   * reference supports this interface.
   */
  private static final String[] _type_ids = {
    "RMI:javax.ejb.EJBObject:0000000000000000"
  };
  
  public String[] _ids() { return _type_ids; }
  
  /**
   * Resolved by classForName the first time a method needs them, then reused, so the lookup
   * normally happens once per class.
   */
  static Class ejbHomeClass;
  static Class ejbObjectClass;
  static Class removeExceptionClass;
  
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
   * lookups can sit inside expressions without extra try blocks.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  public EJBHome getEJBHome()
    throws RemoteException
  {
    InputStream in = null;
    // Remote path: the request travels through the ORB; the colocated path further down skips
    // marshalling.
    if (!Util.isLocal(this))
    {
      try
      {
        try
        {
          // Read-only properties such as EJBHome are sent as operations named with the _get_
          // prefix, not as plain method names; the second argument asks for a reply.
          OutputStream out = _request("_get_EJBHome", true);
          in = _invoke(out);
          // The reply holds a plain object reference, so it must be narrowed to EJBHome before the
          // cast can succeed.
          EJBHome home = (EJBHome)PortableRemoteObject.narrow(in.read_Object(), ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = classForName("javax.ejb.EJBHome")));
          return home;
        }
        catch (ApplicationException e)
        {
          in = e.getInputStream();
          String exceptionId = in.read_string();
          // This operation declares no application exceptions, so any exception ID sent back is
          // reported as unexpected.
          throw new UnexpectedException(exceptionId);
        }
        catch (RemarshalException e) {}finally
        {
          // Runs on success, on error and on RemarshalException, so the reply stream is always
          // handed back before a retry or a return. When nothing was read, in is still null.
          _releaseReply(in);
        }
        // The request has to be sent again
        return getEJBHome();
      }
      catch (SystemException e)
      {
        // Converts CORBA system exceptions such as COMM_FAILURE into the matching java.rmi
        // exception that callers of this interface expect.
        throw Util.mapSystemException(e);
      }
    }
    // Colocated call: invoke the servant directly
    ServantObject servant = _servant_preinvoke("_get_EJBHome", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject")));
    // A null servant means the ORB cannot serve this call locally right now, so the whole method
    // is called again and isLocal is checked afresh.
    if (servant == null) {
      return getEJBHome();
    }
    try
    {
      // The result is copied through the ORB so the caller never shares mutable state with the
      // servant's own object.
      EJBHome home = (EJBHome)Util.copyObject(((EJBObject)servant.servant).getEJBHome(), _orb());
      return home;
    }
    catch (Throwable e)
    {
      // The thrown object is copied for the same reason as results; wrapException then turns it
      // into the client-side exception.
      Throwable copy = (Throwable)Util.copyObject(e, _orb());
      throw Util.wrapException(copy);
    }
    finally
    {
      // Must pair with every successful _servant_preinvoke, whatever the servant call did.
      _servant_postinvoke(servant);
    }
  }
  
  public Handle getHandle()
    throws RemoteException
  {
    // Uses the CORBA 2.3 stream type because read_abstract_interface exists only there; Handle is
    // read as an abstract interface, so it may arrive as a value or a reference.
    org.omg.CORBA_2_3.portable.InputStream in = null;
    if (!Util.isLocal(this))
    {
      try
      {
        try
        {
          OutputStream out = _request("_get_handle", true);
          in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
          Handle handle = (Handle)in.read_abstract_interface();
          return handle;
        }
        catch (ApplicationException e)
        {
          in = (org.omg.CORBA_2_3.portable.InputStream)e.getInputStream();
          String exceptionId = in.read_string();
          throw new UnexpectedException(exceptionId);
        }
        catch (RemarshalException e) {}finally
        {
          _releaseReply(in);
        }
        // The request has to be sent again
        return getHandle();
      }
      catch (SystemException e)
      {
        throw Util.mapSystemException(e);
      }
    }
    // Colocated call: invoke the servant directly
    ServantObject servant = _servant_preinvoke("_get_handle", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject")));
    if (servant == null) {
      return getHandle();
    }
    try
    {
      Handle handle = (Handle)Util.copyObject(((EJBObject)servant.servant).getHandle(), _orb());
      return handle;
    }
    catch (Throwable e)
    {
      Throwable copy = (Throwable)Util.copyObject(e, _orb());
      throw Util.wrapException(copy);
    }
    finally
    {
      _servant_postinvoke(servant);
    }
  }
  
  public Object getPrimaryKey()
    throws RemoteException
  {
    InputStream in = null;
    if (!Util.isLocal(this))
    {
      try
      {
        try
        {
          OutputStream out = _request("_get_primaryKey", true);
          in = _invoke(out);
          // The primary key can be any serializable type, so it is read as a CORBA any instead of
          // a fixed type.
          Object primaryKey = Util.readAny(in);
          return primaryKey;
        }
        catch (ApplicationException e)
        {
          in = e.getInputStream();
          String exceptionId = in.read_string();
          throw new UnexpectedException(exceptionId);
        }
        catch (RemarshalException e) {}finally
        {
          _releaseReply(in);
        }
        // The request has to be sent again
        return getPrimaryKey();
      }
      catch (SystemException e)
      {
        throw Util.mapSystemException(e);
      }
    }
    // Colocated call: invoke the servant directly
    ServantObject servant = _servant_preinvoke("_get_primaryKey", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject")));
    if (servant == null) {
      return getPrimaryKey();
    }
    try
    {
      Object primaryKey = Util.copyObject(((EJBObject)servant.servant).getPrimaryKey(), _orb());
      return primaryKey;
    }
    catch (Throwable e)
    {
      Throwable copy = (Throwable)Util.copyObject(e, _orb());
      throw Util.wrapException(copy);
    }
    finally
    {
      _servant_postinvoke(servant);
    }
  }
  
  public boolean isIdentical(EJBObject object)
    throws RemoteException
  {
    InputStream in = null;
    if (!Util.isLocal(this))
    {
      try
      {
        try
        {
          boolean identical;
          OutputStream out = _request("isIdentical", true);
          // The argument is written as a remote object reference and not serialized by value.
          Util.writeRemoteObject(out, object);
          in = _invoke(out);
          identical = in.read_boolean();
          return identical;
        }
        catch (ApplicationException e)
        {
          in = e.getInputStream();
          String exceptionId = in.read_string();
          throw new UnexpectedException(exceptionId);
        }
        catch (RemarshalException e) {}finally
        {
          _releaseReply(in);
        }
        // The request has to be sent again
        return isIdentical(object);
      }
      catch (SystemException e)
      {
        throw Util.mapSystemException(e);
      }
    }
    // Colocated call: invoke the servant directly
    ServantObject servant = _servant_preinvoke("isIdentical", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject")));
    if (servant == null) {
      return isIdentical(object);
    }
    try
    {
      // The argument is copied before the servant sees it, so the servant never shares the
      // caller's instance, just as with the remote path.
      EJBObject objectCopy = (EJBObject)Util.copyObject(object, _orb());
      
      boolean identical = ((EJBObject)servant.servant).isIdentical(objectCopy);
      return identical;
    }
    catch (Throwable e)
    {
      Throwable copy = (Throwable)Util.copyObject(e, _orb());
      throw Util.wrapException(copy);
    }
    finally
    {
      _servant_postinvoke(servant);
    }
  }
  
  public void remove()
    throws RemoteException, RemoveException
  {
    org.omg.CORBA_2_3.portable.InputStream in = null;
    if (!Util.isLocal(this)) {
      try
      {
        try
        {
          _invoke(_request("remove", true));
        }
        catch (ApplicationException e)
        {
          in = (org.omg.CORBA_2_3.portable.InputStream)e.getInputStream();
          String exceptionId = in.read_string();
          // RemoveException is the only application exception this stub decodes; any other ID
          // becomes UnexpectedException.
          if (exceptionId.equals("IDL:javax/ejb/RemoveEx:1.0")) {
            // The exception body follows its ID in the stream and is read as a value of the
            // RemoveException class.
            throw ((RemoveException)in.read_value(removeExceptionClass != null ? removeExceptionClass : (removeExceptionClass = classForName("javax.ejb.RemoveException"))));
          }
          throw new UnexpectedException(exceptionId);
        }
        catch (RemarshalException e)
        {
          // The request must be marshalled again. Unlike the other methods, the retry happens
          // inside the catch block, and the finally block still releases the reply afterwards.
          remove();
        } finally {
          _releaseReply(in);
        }
      }
      catch (SystemException e)
      {
        throw Util.mapSystemException(e);
      }
    } else {
      ServantObject servant = _servant_preinvoke("remove", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = classForName("javax.ejb.EJBObject")));
      if (servant == null) {
        remove();
        return;
      }
      try
      {
        ((EJBObject)servant.servant).remove();
      }
      catch (Throwable e)
      {
        Throwable copy = (Throwable)Util.copyObject(e, _orb());
        // RemoveException is declared by remove, so it is thrown to the caller unchanged. Any
        // other Throwable is converted by wrapException.
        if ((copy instanceof RemoveException)) {
          throw ((RemoveException)copy);
        }
        throw Util.wrapException(copy);
      } finally {
        _servant_postinvoke(servant);
      }
    }
  }
}
