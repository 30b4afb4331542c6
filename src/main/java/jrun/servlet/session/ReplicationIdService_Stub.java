/*
 * Client-side proxy for the replication id service: each interface method is forwarded through the
 * RemoteRef to the remote object and its result cast back to the declared type. Method objects are
 * resolved once when the class loads and passed to RemoteRef.invoke with each method's hash. Every
 * method applies the same exception rule: RuntimeException and RemoteException pass through
 * unchanged, and any other checked exception is wrapped in UnexpectedException, since the
 * interfaces declare only RemoteException.
 */
package jrun.servlet.session;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class ReplicationIdService_Stub extends RemoteStub implements ReplicationIdServiceRemote, ClusterableService {
    /**
     * RemoteStub is serializable and stubs travel between VMs, so the serialized form is pinned to
     * this value.
     */
    private static final long serialVersionUID = 2L;
    /**
     * One cached Method per remote operation, set in the static block and used to name the call in
     * RemoteRef.invoke.
     */
    private static Method $method_getPeers_0;
    private static Method $method_getRemoteHostIP_1;
    private static Method $method_getRemoteHostName_2;
    private static Method $method_getRemoteServerName_3;
    private static Method $method_getReplicationId_4;
    private static Method $method_getServerInfo_5;
    private static Method $method_invoke_6;
    private static Method $method_killRemoteServer_7;
    private static Method $method_numPeers_8;
    private static Method $method_toStub_9;

    static {
        try {
            // getReplicationId is looked up on ReplicationIdServiceRemote and the rest on
            // ClusterableService, the interfaces that declare them.
            $method_getPeers_0 = ClusterableService.class.getMethod("getPeers");
            $method_getRemoteHostIP_1 = ClusterableService.class.getMethod("getRemoteHostIP");
            $method_getRemoteHostName_2 = ClusterableService.class.getMethod("getRemoteHostName");
            $method_getRemoteServerName_3 = ClusterableService.class.getMethod("getRemoteServerName");
            $method_getReplicationId_4 = ReplicationIdServiceRemote.class.getMethod("getReplicationId");
            $method_getServerInfo_5 = ClusterableService.class.getMethod("getServerInfo");
            $method_invoke_6 = ClusterableService.class.getMethod("invoke", Invocation.class);
            $method_killRemoteServer_7 = ClusterableService.class.getMethod("killRemoteServer");
            $method_numPeers_8 = ClusterableService.class.getMethod("numPeers");
            $method_toStub_9 = ClusterableService.class.getMethod("toStub");
        } catch (NoSuchMethodException e) {
            // A missing method makes class initialization fail with an Error, so the stub cannot
            // be used at all rather than failing per call.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * The RemoteRef carries the remote object's location and performs every call made through this
     * stub.
     */
    public ReplicationIdService_Stub(RemoteRef remoteRef) {
        super(remoteRef);
    }

    public ArrayList getPeers() throws RemoteException {
        try {
            // No arguments are sent, so null is passed as the argument array; the long is the
            // method hash identifying the operation to the remote side.
            return (ArrayList) this.ref.invoke(this, $method_getPeers_0, null, -8790763571676905126L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e2) {
            // Reached only by a checked exception that is neither a RemoteException nor declared,
            // so it is wrapped to fit the throws clause.
            throw new UnexpectedException("undeclared checked exception", e2);
        }
    }

    public String getRemoteHostIP() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, $method_getRemoteHostIP_1, null, -9037869108964932374L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public String getRemoteHostName() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, $method_getRemoteHostName_2, null, -1148839637478716581L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public String getRemoteServerName() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, $method_getRemoteServerName_3, null, 9038091486255654629L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public String getReplicationId() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, $method_getReplicationId_4, null, 6228626267459627622L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public ServerInfo getServerInfo() throws RemoteException {
        try {
            return (ServerInfo) this.ref.invoke(this, $method_getServerInfo_5, null, 1659500068726469587L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public Invocation invoke(Invocation invocation) throws RemoteException {
        try {
            // The single argument is sent in a one-element array; the remote side returns an
            // Invocation carrying the result.
            return (Invocation) this.ref.invoke(this, $method_invoke_6, new Object[]{invocation}, 5198076187567123511L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public void killRemoteServer() throws RemoteException {
        try {
            // The return value is ignored since the method is void; only exceptions reach the
            // caller.
            this.ref.invoke(this, $method_killRemoteServer_7, null, -8423288583314632874L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public int numPeers() throws RemoteException {
        try {
            // The result comes back boxed as an Integer and is unboxed here, so a null reply would
            // raise NullPointerException.
            return ((Integer) this.ref.invoke(this, $method_numPeers_8, null, 6736565850047604099L)).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }

    public Remote toStub() throws RemoteException {
        try {
            // The returned object is cast to Remote; a reply of another type raises
            // ClassCastException, which passes through as a RuntimeException.
            return (Remote) this.ref.invoke(this, $method_toStub_9, null, -2304636231455611435L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e3) {
            throw e3;
        } catch (Exception e4) {
            throw new UnexpectedException("undeclared checked exception", e4);
        }
    }
}
