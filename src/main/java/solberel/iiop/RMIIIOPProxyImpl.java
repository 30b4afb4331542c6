/*
 * Servant exported over IIOP for an EJB proxy. Invocations and the clusterable service operations
 * are forwarded unchanged to the broker given at construction. The EJB object and home operations
 * go to the proxy set through setProxy, cast to EJBObject or EJBHome at each call. Until setProxy
 * runs, proxy is null and every EJB operation fails with NullPointerException.
 */
package solberel.iiop;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.rmi.PortableRemoteObject;

import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;
import solberel.rmi.RMIBroker;

/**
 * The IIOP servant of an EJB proxy, exported when it is made: its reference is what CosNaming
 * holds for the bean, and what the proxy's handler calls. Invocations and the clusterable
 * service operations go to the server's broker; the home and object operations go to the proxy.
 */
public class RMIIIOPProxyImpl extends PortableRemoteObject implements RMIIIOPProxy {

    private RMIBroker broker;
    private Object proxy;

    /**
     * The PortableRemoteObject constructor exports this object, which is why this constructor can
     * throw RemoteException.
     */
    public RMIIIOPProxyImpl(RMIBroker broker) throws RemoteException {
        this.broker = broker;
    }

    public void setProxy(Object proxy) {
        this.proxy = proxy;
    }

    public Object getProxy() {
        return proxy;
    }

    public ArrayList getPeers() throws RemoteException {
        return broker.getPeers();
    }

    public String getRemoteHostIP() throws RemoteException {
        return broker.getRemoteHostIP();
    }

    public String getRemoteHostName() throws RemoteException {
        return broker.getRemoteHostName();
    }

    public String getRemoteServerName() throws RemoteException {
        return broker.getRemoteServerName();
    }

    public ServerInfo getServerInfo() throws RemoteException {
        return broker.getServerInfo();
    }

    /**
     * The broker's returned Invocation is passed straight back to the caller, carrying the result
     * or the error.
     */
    public Invocation invoke(Invocation inv) throws RemoteException {
        return broker.invoke(inv);
    }

    public void killRemoteServer() throws RemoteException {
        broker.killRemoteServer();
    }

    public int numPeers() throws RemoteException {
        return broker.numPeers();
    }

    /**
     * This returns the IIOP stub of this exported servant, not of the proxy.
     */
    public Remote toStub() throws RemoteException {
        return PortableRemoteObject.toStub(this);
    }

    public EJBHome getEJBHome() throws RemoteException {
        // The cast happens per call, so a proxy that implements only EJBHome throws
        // ClassCastException on the object operations.
        return ((EJBObject)proxy).getEJBHome();
    }

    public Object getPrimaryKey() throws RemoteException {
        return ((EJBObject)proxy).getPrimaryKey();
    }

    public void remove() throws RemoteException, RemoveException {
        ((EJBObject)proxy).remove();
    }

    public Handle getHandle() throws RemoteException {
        return ((EJBObject)proxy).getHandle();
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException {
        return ((EJBObject)proxy).isIdentical(obj);
    }

    /**
     * The home operations need the proxy to implement EJBHome; a proxy that is only an EJBObject
     * fails the cast here.
     */
    public EJBMetaData getEJBMetaData() throws RemoteException {
        return ((EJBHome)proxy).getEJBMetaData();
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        return ((EJBHome)proxy).getHomeHandle();
    }

    /**
     * The two remove overloads differ only by argument type, a Handle or a primary key, and both
     * delegate to the home.
     */
    public void remove(Handle handle) throws RemoteException, RemoveException {
        ((EJBHome)proxy).remove(handle);
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException {
        ((EJBHome)proxy).remove(primaryKey);
    }
}
