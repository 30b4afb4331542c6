/*
 * Forwards each RMIIIOPProxy call either over IIOP or straight to a servant in the same ORB,
 * choosing per call with Util.isLocal. The remote path asks _request for a stream named after the
 * operation, writes any arguments, sends it with _invoke, reads the result and releases the reply
 * in a finally block. The local path gets the servant from _servant_preinvoke, calls it, and
 * passes arguments, results and exceptions through Util.copyObject so both sides see pass-by-value
 * semantics, then calls _servant_postinvoke. Class objects needed for unmarshalling are loaded
 * lazily into static fields that all instances share. A RemarshalException or a null servant makes
 * the method call itself again.
 */
package solberel.iiop;

import java.rmi.UnexpectedException;
import java.util.ArrayList;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import solberel.cluster.ServerInfo;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/**
 * RMI/IIOP client stub for RMIIIOPProxy.  Calls go over IIOP, or straight
 * to the servant when it is local to this ORB.
 */

public class _RMIIIOPProxy_Stub extends Stub implements RMIIIOPProxy {

    /**
     * Repository ids reported by _ids: the first names RMIIIOPProxy itself, and the other three
     * name further interfaces this stub answers for. The order puts the most specific type first.
     */
    private final static String[] _type_ids =
    {"RMI:solberel.iiop.RMIIIOPProxy:0000000000000000",
     "RMI:solberel.cluster.ClusterableService:0000000000000000",
     "RMI:javax.ejb.EJBObject:0000000000000000",
     "RMI:javax.ejb.EJBHome:0000000000000000"};

    public _RMIIIOPProxy_Stub() {
	super();
    }

    /**
     * Returns the shared id array rather than a copy; the ORB's type checks (such as _is_a)
     * compare a requested id against these entries.
     */
    public String[] _ids() {
	return _type_ids;
    }

    /**
     * Cached Class for solberel.rmi.Invocation, filled by loadClass on first use in invoke and
     * then reused for both writing the argument and reading the result.
     */
    static Class invocationClass;
    /**
     * Cached Class for RMIIIOPProxy, passed to every _servant_preinvoke call as the type the local
     * servant must have.
     */
    static Class rmiiiopProxyClass;
    /**
     * Resolves a class by name for the lazy caches. ClassNotFoundException is rethrown as
     * NoClassDefFoundError, which is unchecked, so callers need no throws clause; the message of
     * the original exception is kept.
     */
    static final Class loadClass(String cl) {
	try {
		return Class.forName(cl);
	} catch (ClassNotFoundException cnf) {
		throw new NoClassDefFoundError(cnf.getMessage());
	}
    }

    /**
     * Fetches the home object. The remote branch reads an object reference from the reply; the
     * local branch asks the servant directly.
     */
    public javax.ejb.EJBHome getEJBHome () throws java.rmi.RemoteException {
	// isLocal is true when the target lives in this ORB, so the call can skip marshalling
	// entirely.
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    // The second argument true marks the request as expecting a reply, so _invoke blocks
		    // until one arrives.
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_EJBHome", true);
		    _input = this._invoke(_output);
		    // read_Object yields a plain CORBA reference; narrow turns it into a stub of type
		    // EJBHome, loading and caching that Class on the first call.
		    return (javax.ejb.EJBHome) PortableRemoteObject.narrow(_input.read_Object(), ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome")));
		} catch(ApplicationException _ex) {
		    // An ApplicationException means the server raised a checked exception; its stream
		    // starts with the exception's repository id. This method declares none, so any id
		    // becomes an UnexpectedException carrying that id.
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    // RemarshalException means the ORB wants the request sent again (for example after a
		    // location forward), so the whole method is simply called again.
		    return getEJBHome();
		} finally {
		    // Runs on every exit; _input is still null when _invoke failed before a reply was
		    // read.
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		// CORBA system exceptions are turned into the matching java.rmi.RemoteException so callers
		// only see RMI exception types.
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    // Asks the ORB for the local servant, checking it implements RMIIIOPProxy.
	    ServantObject _so = _servant_preinvoke("_get_EJBHome", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    // A null ServantObject means the local call cannot be made now; calling the method again
	    // re-checks isLocal and may take the remote path instead.
	    if(_so == null) {
		return getEJBHome();
	    }
	    try {
		// The returned home is copied into this ORB's context so the caller does not share the
		// servant's object, as it would not over the wire.
		return (javax.ejb.EJBHome)Util.copyObject(((RMIIIOPProxy)_so.servant).getEJBHome(), _orb());
	    } catch (Throwable ex) {
		// The thrown exception is copied first, then wrapped into a RemoteException form by
		// Util.wrapException.
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		// Always pairs with the successful _servant_preinvoke above, even when the servant throws.
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Fetches the bean's metadata, which travels as a value type and is read with read_value using
     * the cached EJBMetaData class.
     */
    public javax.ejb.EJBMetaData getEJBMetaData () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_EJBMetaData", true);
		    // The CORBA_2_3 stream subtype is needed for read_value, which the base InputStream
		    // lacks.
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (javax.ejb.EJBMetaData)_input.read_value(ejbMetaDataClass != null ? ejbMetaDataClass : (ejbMetaDataClass = loadClass("javax.ejb.EJBMetaData")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getEJBMetaData();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_EJBMetaData", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getEJBMetaData();
	    }
	    try {
		// Copying the metadata keeps later changes by the caller from reaching the servant's
		// instance.
		return (javax.ejb.EJBMetaData)Util.copyObject(((RMIIIOPProxy)_so.servant).getEJBMetaData(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Fetches the bean handle. Handle is read as an abstract interface, so the reply may hold
     * either a value or an object reference and read_abstract_interface decides which.
     */
    public javax.ejb.Handle getHandle () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_handle", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (javax.ejb.Handle)_input.read_abstract_interface();
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getHandle();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_handle", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getHandle();
	    }
	    try {
		// Handle result is copied before return, matching pass-by-value in the remote case.
		return (javax.ejb.Handle)Util.copyObject(((RMIIIOPProxy)_so.servant).getHandle(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Same flow as getHandle but for the home handle, under operation name _get_homeHandle.
     */
    public javax.ejb.HomeHandle getHomeHandle () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_homeHandle", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    // read_abstract_interface again, since HomeHandle is marshalled as an abstract
		    // interface.
		    return (javax.ejb.HomeHandle)_input.read_abstract_interface();
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getHomeHandle();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_homeHandle", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getHomeHandle();
	    }
	    try {
		return (javax.ejb.HomeHandle)Util.copyObject(((RMIIIOPProxy)_so.servant).getHomeHandle(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Cached Class for java.util.ArrayList, used to unmarshal the peer list in getPeers.
     */
    static Class arrayListClass;
    /**
     * Returns the list of peers as a serialized ArrayList value; the local branch copies the whole
     * list so the caller gets its own instance.
     */
    public ArrayList getPeers () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_peers", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    // The list comes back as a value type, so its elements are unmarshalled with it rather
		    // than as references.
		    return (ArrayList)_input.read_value(arrayListClass != null ? arrayListClass : (arrayListClass = loadClass("java.util.ArrayList")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getPeers();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_peers", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getPeers();
	    }
	    try {
		return (ArrayList)Util.copyObject(((RMIIIOPProxy)_so.servant).getPeers(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Returns the primary key, whose static type is Object, so the reply is read with
     * Util.readAny, which handles whatever type the server wrote.
     */
    public java.lang.Object getPrimaryKey () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_primaryKey", true);
		    _input = this._invoke(_output);
		    return Util.readAny(_input);
		} catch(ApplicationException _ex) {
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getPrimaryKey();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_primaryKey", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getPrimaryKey();
	    }
	    try {
		// The cast to Object only satisfies the copyObject return type; the copy itself keeps
		// pass-by-value semantics.
		return (java.lang.Object)Util.copyObject(((RMIIIOPProxy)_so.servant).getPrimaryKey(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Returns the proxy object, read with Util.readAny for the same reason as getPrimaryKey.
     */
    public java.lang.Object getProxy () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_proxy", true);
		    _input = this._invoke(_output);
		    return Util.readAny(_input);
		} catch(ApplicationException _ex) {
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getProxy();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_proxy", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getProxy();
	    }
	    try {
		return (java.lang.Object)Util.copyObject(((RMIIIOPProxy)_so.servant).getProxy(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Cached Class for java.lang.String, shared by the three host and server name getters below.
     */
    static Class stringClass;
    /**
     * Returns the remote host address as a String value.
     */
    public java.lang.String getRemoteHostIP () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_remoteHostIP", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (java.lang.String)_input.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getRemoteHostIP();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_remoteHostIP", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getRemoteHostIP();
	    }
	    try {
		// The String result is returned without copyObject; String is immutable, so sharing the
		// servant's instance cannot let the caller change it.
		return ((RMIIIOPProxy)_so.servant).getRemoteHostIP();
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Same flow as getRemoteHostIP for the host name; the local result is again returned uncopied.
     */
    public java.lang.String getRemoteHostName () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_remoteHostName", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (java.lang.String)_input.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getRemoteHostName();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_remoteHostName", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getRemoteHostName();
	    }
	    try {
		return ((RMIIIOPProxy)_so.servant).getRemoteHostName();
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Same flow for the server name, under operation _get_remoteServerName.
     */
    public java.lang.String getRemoteServerName () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_remoteServerName", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (java.lang.String)_input.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getRemoteServerName();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_remoteServerName", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getRemoteServerName();
	    }
	    try {
		return ((RMIIIOPProxy)_so.servant).getRemoteServerName();
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Cached Class for ServerInfo, used to read the server description value in getServerInfo.
     */
    static Class serverInfoClass;
    /**
     * Returns server details as a ServerInfo value type, copied on the local path like other
     * mutable results.
     */
    public ServerInfo getServerInfo () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("_get_serverInfo", true);
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (ServerInfo)_input.read_value(serverInfoClass != null ? serverInfoClass : (serverInfoClass = loadClass("solberel.cluster.ServerInfo")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return getServerInfo();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("_get_serverInfo", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return getServerInfo();
	    }
	    try {
		return (ServerInfo)Util.copyObject(((RMIIIOPProxy)_so.servant).getServerInfo(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Sends one Invocation and returns the Invocation the server sends back. It is the only
     * getter-free call with a value argument written to the request.
     */
    public solberel.rmi.Invocation invoke (solberel.rmi.Invocation invocation) throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    org.omg.CORBA_2_3.portable.OutputStream _output = (org.omg.CORBA_2_3.portable.OutputStream)this._request("invoke", true);
		    // The argument is written as a value of the cached Invocation class before the request
		    // is sent; the same Class is reused to read the reply.
		    _output.write_value(invocation, invocationClass != null ? invocationClass : (invocationClass = loadClass("solberel.rmi.Invocation")));
		    _input = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(_output);
		    return (solberel.rmi.Invocation)_input.read_value(invocationClass != null ? invocationClass : (invocationClass = loadClass("solberel.rmi.Invocation")));
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return invoke(invocation);
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("invoke", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return invoke(invocation);
	    }
	    try {
		// Both directions are copied: the argument before the servant sees it and the result
		// before the caller does, so neither side can alter the other's Invocation.
		return (solberel.rmi.Invocation)Util.copyObject(((RMIIIOPProxy)_so.servant).invoke((solberel.rmi.Invocation)Util.copyObject(invocation, _orb())), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Asks whether obj refers to the same bean. The argument is written as a remote object
     * reference, and the answer is a single boolean read from the reply.
     */
    public boolean isIdentical (javax.ejb.EJBObject obj) throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("isIdentical", true);
		    // writeRemoteObject sends obj as a reference, not as serialized state.
		    Util.writeRemoteObject(_output, obj);
		    _input = this._invoke(_output);
		    return _input.read_boolean();
		} catch(ApplicationException _ex) {
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return isIdentical(obj);
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("isIdentical", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return isIdentical(obj);
	    }
	    try {
		// Only the argument needs copying here; the boolean result is a primitive.
		return ((RMIIIOPProxy)_so.servant).isIdentical((javax.ejb.EJBObject)Util.copyObject(obj, _orb()));
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Asks the server to shut down; there is no return value, so the reply is sent and not read.
     */
    public void killRemoteServer () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("killRemoteServer", true);
		    this._invoke(_output);
		} catch(ApplicationException _ex) {
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    // Retry after a RemarshalException has no result to return, so control falls through
		    // to the finally block.
		    killRemoteServer();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("killRemoteServer", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		// Falls back to a fresh call, then returns, since a void method has nothing to pass on.
		killRemoteServer();
		return;
	    }
	    try {
		((RMIIIOPProxy)_so.servant).killRemoteServer();
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Returns the peer count. read_long reads a CORBA long, which is 32 bits and matches Java int.
     */
    public int numPeers () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("numPeers", true);
		    _input = this._invoke(_output);
		    return _input.read_long();
		} catch(ApplicationException _ex) {
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return numPeers();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("numPeers", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return numPeers();
	    }
	    try {
		// The int result is a primitive, so no copy is made.
		return ((RMIIIOPProxy)_so.servant).numPeers();
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Cached Class for javax.ejb.RemoveException, used to unmarshal that exception when a remove
     * call reports it.
     */
    static Class removeExceptionClass;
    /**
     * Removes the bean. Unlike the getters, this can throw RemoveException, so the
     * ApplicationException handler checks the id before giving up.
     */
    public void remove () throws java.rmi.RemoteException, javax.ejb.RemoveException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    // The operation name carries a suffix to tell this no-argument remove apart from the
		    // two overloads below.
		    org.omg.CORBA.portable.OutputStream _output = this._request("remove__", true);
		    this._invoke(_output);
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    // Only this id is declared for remove; its value is read as a RemoveException and
		    // thrown as is, while any other id becomes UnexpectedException.
		    if(_id.equals("IDL:javax/ejb/RemoveEx:1.0")) {
			throw (javax.ejb.RemoveException)_input.read_value(removeExceptionClass != null ? removeExceptionClass : (removeExceptionClass = loadClass("javax.ejb.RemoveException")));
		    } else {
			throw new UnexpectedException(_id);
		    }
		} catch(RemarshalException _exx) {
		    remove();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("remove__", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		remove();
		return;
	    }
	    try {
		((RMIIIOPProxy)_so.servant).remove();
	    } catch (Throwable ex) {
		// The exception is copied before testing its type, so a RemoveException reaches the caller
		// as its own copy and everything else is wrapped.
		Throwable _ex = (Throwable) Util.copyObject(ex, _orb());
		if(_ex instanceof javax.ejb.RemoveException) {
		    throw(javax.ejb.RemoveException) _ex;
		} else {
		    throw Util.wrapException(_ex);
		}
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Removes by primary key. The key's static type is Object, so it is written with
     * Util.writeAny.
     */
    public void remove (java.lang.Object primaryKey) throws java.rmi.RemoteException, javax.ejb.RemoveException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    // The suffix in the operation name encodes the parameter type to select this overload
		    // on the server.
		    org.omg.CORBA.portable.OutputStream _output = this._request("remove__java_lang_Object", true);
		    Util.writeAny(_output, primaryKey);
		    this._invoke(_output);
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    if(_id.equals("IDL:javax/ejb/RemoveEx:1.0")) {
			throw (javax.ejb.RemoveException)_input.read_value(removeExceptionClass != null ? removeExceptionClass : (removeExceptionClass = loadClass("javax.ejb.RemoveException")));
		    } else {
			throw new UnexpectedException(_id);
		    }
		} catch(RemarshalException _exx) {
		    remove(primaryKey);
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("remove__java_lang_Object", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		remove(primaryKey);
		return;
	    }
	    try {
		((RMIIIOPProxy)_so.servant).remove((java.lang.Object)Util.copyObject(primaryKey, _orb()));
	    } catch (Throwable ex) {
		Throwable _ex = (Throwable) Util.copyObject(ex, _orb());
		if(_ex instanceof javax.ejb.RemoveException) {
		    throw(javax.ejb.RemoveException) _ex;
		} else {
		    throw Util.wrapException(_ex);
		}
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Removes by handle; the handle is written with writeAbstractObject because Handle is an
     * abstract interface type.
     */
    public void remove (javax.ejb.Handle handleObj) throws java.rmi.RemoteException, javax.ejb.RemoveException {
	if(!Util.isLocal(this)) {
	    try {
		org.omg.CORBA_2_3.portable.InputStream _input = null;
		try {
		    // The suffix selects the Handle overload on the server.
		    org.omg.CORBA.portable.OutputStream _output = this._request("remove__javax_ejb_Handle", true);
		    Util.writeAbstractObject(_output, handleObj);
		    this._invoke(_output);
		} catch(ApplicationException _ex) {
		    _input = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
		    String _id = _input.read_string();
		    if(_id.equals("IDL:javax/ejb/RemoveEx:1.0")) {
			throw (javax.ejb.RemoveException)_input.read_value(removeExceptionClass != null ? removeExceptionClass : (removeExceptionClass = loadClass("javax.ejb.RemoveException")));
		    } else {
			throw new UnexpectedException(_id);
		    }
		} catch(RemarshalException _exx) {
		    remove(handleObj);
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("remove__javax_ejb_Handle", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		remove(handleObj);
		return;
	    }
	    try {
		((RMIIIOPProxy)_so.servant).remove((javax.ejb.Handle)Util.copyObject(handleObj, _orb()));
	    } catch (Throwable ex) {
		Throwable _ex = (Throwable) Util.copyObject(ex, _orb());
		if(_ex instanceof javax.ejb.RemoveException) {
		    throw(javax.ejb.RemoveException) _ex;
		} else {
		    throw Util.wrapException(_ex);
		}
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Cached Class for java.rmi.Remote, used by toStub to narrow the returned reference.
     */
    static Class remoteClass;
    /**
     * Returns a Remote for this object; the remote path reads an object reference and narrows it
     * to java.rmi.Remote.
     */
    public java.rmi.Remote toStub () throws java.rmi.RemoteException {
	if(!Util.isLocal(this)) {
	    try {
		InputStream _input = null;
		try {
		    org.omg.CORBA.portable.OutputStream _output = this._request("toStub", true);
		    _input = this._invoke(_output);
		    return (java.rmi.Remote) PortableRemoteObject.narrow(_input.read_Object(), remoteClass != null ? remoteClass : (remoteClass = loadClass("java.rmi.Remote")));
		} catch(ApplicationException _ex) {
		    _input = _ex.getInputStream();
		    String _id = _input.read_string();
		    throw new UnexpectedException(_id);
		} catch(RemarshalException _exx) {
		    return toStub();
		} finally {
		    this._releaseReply(_input);
		}
	    } catch(SystemException _ex) {
		throw Util.mapSystemException(_ex);
	    }
	} else {
	    ServantObject _so = _servant_preinvoke("toStub", rmiiiopProxyClass != null ? rmiiiopProxyClass : (rmiiiopProxyClass = loadClass("solberel.iiop.RMIIIOPProxy")));
	    if(_so == null) {
		return toStub();
	    }
	    try {
		// The local result goes through copyObject; for a remote object this yields a stub rather
		// than a copy of state.
		return (java.rmi.Remote)Util.copyObject(((RMIIIOPProxy)_so.servant).toStub(), _orb());
	    } catch (Throwable ex) {
		throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
	    } finally {
		_servant_postinvoke(_so);
	    }
	}
    }

    /**
     * Cached Class for EJBHome, used by getEJBHome to narrow the returned reference.
     */
    static Class ejbHomeClass;
    /**
     * Cached Class for EJBMetaData, used by getEJBMetaData to read the returned value.
     */
    static Class ejbMetaDataClass;

}
