/*
 * Client-side RMI proxy for the deployment service. Each of its fourteen remote methods packs its
 * arguments into an Object array and forwards them through the RemoteRef held in the inherited ref
 * field. The target operation is named by a cached reflective Method plus a fixed long operation
 * number. The static initializer resolves all those Method objects once, when the class loads,
 * from DeployerServiceRemote and ClusterableService. Results come back as Object and are cast or
 * unboxed to the declared return type. Runtime, remote and declared deployment exceptions pass
 * through unchanged, while any other checked exception is wrapped in UnexpectedException.
 */
package jrun.deployment;

import java.net.URL;
import java.rmi.server.RemoteStub;

import solberel.cluster.ClusterableService;

public final class DeployerService_Stub
        extends RemoteStub
        implements DeployerServiceRemote, ClusterableService {
    /**
     * Fixed stream version: RemoteStub is Serializable, so stubs cross JVMs by serialization, and
     * a version mismatch with the receiving class would make deserialization fail.
     */
    private static final long serialVersionUID = 2;

    /**
     * Reflective handles for each remote operation, set once by the static initializer and shared
     * by every stub instance. Those for deploy, isDeployed, isStartupDeployComplete, redeploy and
     * undeploy come from DeployerServiceRemote; the other nine come from ClusterableService.
     */
    private static java.lang.reflect.Method $method_deploy_0;

    private static java.lang.reflect.Method $method_getPeers_1;

    private static java.lang.reflect.Method $method_getRemoteHostIP_2;

    private static java.lang.reflect.Method $method_getRemoteHostName_3;

    private static java.lang.reflect.Method $method_getRemoteServerName_4;

    private static java.lang.reflect.Method $method_getServerInfo_5;

    private static java.lang.reflect.Method $method_invoke_6;

    private static java.lang.reflect.Method $method_isDeployed_7;

    private static java.lang.reflect.Method $method_isStartupDeployComplete_8;

    private static java.lang.reflect.Method $method_killRemoteServer_9;

    private static java.lang.reflect.Method $method_numPeers_10;

    private static java.lang.reflect.Method $method_redeploy_11;

    private static java.lang.reflect.Method $method_toStub_12;

    private static java.lang.reflect.Method $method_undeploy_13;

    // Lazily resolved classes used to look up the remote methods
    static java.lang.Class deployerServiceRemoteClass;

    /**
     * Cached Class for java.net.URL, the parameter type of the four URL-taking operations: deploy,
     * isDeployed, redeploy and undeploy.
     */
    static java.lang.Class urlClass;

    /**
     * Cached ClusterableService class, shared by the nine lookups of cluster operations.
     */
    static java.lang.Class clusterableServiceClass;

    /**
     * Parameter type of invoke, loaded from solberel.rmi.Invocation when that lookup runs.
     */
    static java.lang.Class invocationClass;

    static {
        try {
            // Each lookup reuses the cached Class when it is already set, and otherwise loads it
            // by name through class$ and stores it, so each class is loaded at most once.
            // getMethod with the exact parameter array must match a public method of that
            // interface, or NoSuchMethodException is thrown.
            $method_deploy_0 = (deployerServiceRemoteClass != null
                    ? deployerServiceRemoteClass
                    : (deployerServiceRemoteClass = class$("jrun.deployment.DeployerServiceRemote"))).
                    getMethod("deploy",
                    new java.lang.Class[]{(urlClass != null ? urlClass : (urlClass = class$("java.net.URL")))});
            // Operations without parameters are looked up with an empty Class array.
            $method_getPeers_1 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("getPeers", new java.lang.Class[]{});
            $method_getRemoteHostIP_2 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("getRemoteHostIP", new java.lang.Class[]{});
            $method_getRemoteHostName_3 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("getRemoteHostName", new java.lang.Class[]{});
            $method_getRemoteServerName_4 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("getRemoteServerName", new java.lang.Class[]{});
            $method_getServerInfo_5 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("getServerInfo", new java.lang.Class[]{});
            // invoke is the only lookup whose parameter type is Invocation rather than URL.
            $method_invoke_6 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("invoke",
                    new java.lang.Class[]{(invocationClass != null ? invocationClass : (invocationClass = class$("solberel.rmi.Invocation")))});
            $method_isDeployed_7 = (deployerServiceRemoteClass != null
                    ? deployerServiceRemoteClass
                    : (deployerServiceRemoteClass = class$("jrun.deployment.DeployerServiceRemote"))).
                    getMethod("isDeployed",
                    new java.lang.Class[]{(urlClass != null ? urlClass : (urlClass = class$("java.net.URL")))});
            $method_isStartupDeployComplete_8 = (deployerServiceRemoteClass != null
                    ? deployerServiceRemoteClass
                    : (deployerServiceRemoteClass = class$("jrun.deployment.DeployerServiceRemote"))).
                    getMethod("isStartupDeployComplete", new java.lang.Class[]{});
            $method_killRemoteServer_9 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("killRemoteServer", new java.lang.Class[]{});
            $method_numPeers_10 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("numPeers", new java.lang.Class[]{});
            $method_redeploy_11 = (deployerServiceRemoteClass != null
                    ? deployerServiceRemoteClass
                    : (deployerServiceRemoteClass = class$("jrun.deployment.DeployerServiceRemote"))).
                    getMethod("redeploy",
                    new java.lang.Class[]{(urlClass != null ? urlClass : (urlClass = class$("java.net.URL")))});
            $method_toStub_12 = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = class$("solberel.cluster.ClusterableService"))).
                    getMethod("toStub", new java.lang.Class[]{});
            $method_undeploy_13 = (deployerServiceRemoteClass != null
                    ? deployerServiceRemoteClass
                    : (deployerServiceRemoteClass = class$("jrun.deployment.DeployerServiceRemote"))).
                    getMethod("undeploy",
                    new java.lang.Class[]{(urlClass != null ? urlClass : (urlClass = class$("java.net.URL")))});
        }
        catch (java.lang.NoSuchMethodException e) {
            // Throwing an Error from the static initializer makes class initialization fail. Any
            // later use of the class then gets NoClassDefFoundError, instead of a stub with null
            // Method fields.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * RemoteStub keeps this RemoteRef in the inherited ref field, and every method below calls
     * through it.
     */
    public DeployerService_Stub(java.rmi.server.RemoteRef $ref) {
        super($ref);
    }

    /**
     * Loads a class with Class.forName and turns the checked ClassNotFoundException into
     * NoClassDefFoundError. The static initializer catches only NoSuchMethodException, so it does
     * not have to handle this one.
     */
    static java.lang.Class class$(java.lang.String $s) {
        try {
            return java.lang.Class.forName($s);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    public void deploy(URL moduleURL)
            throws java.rmi.RemoteException, DeploymentException {
        try {
            // The single URL argument is boxed into a one-element array; no result is read because
            // the operation is void.
            java.lang.Object[] $params = new java.lang.Object[1];
            $params[0] = moduleURL;
            // The fourth argument is the constant operation number that RemoteRef.invoke takes
            // alongside the Method; each method passes its own value.
            ref.invoke(this, $method_deploy_0, $params, -6961028772101717966L);
        }
        catch (java.lang.RuntimeException e) {
            // Catch order matters. RuntimeException, RemoteException and the declared
            // DeploymentException are rethrown as they are before the final Exception clause,
            // which would otherwise wrap them.
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (DeploymentException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            // Only checked exceptions missing from the throws clause reach here. Java does not
            // allow rethrowing them directly, so they are wrapped with the original as the cause.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.util.ArrayList getPeers()
            throws java.rmi.RemoteException {
        try {
            // Operations without arguments pass null instead of a parameter array.
            java.lang.Object $result = ref.invoke(this, $method_getPeers_1, null, -8790763571676905126L);
            // A null result is returned as null. Any other result must be an ArrayList, or the
            // cast throws ClassCastException, which leaves through the RuntimeException clause.
            return ($result != null ? (java.util.ArrayList) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.lang.String getRemoteHostIP()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this,
                    $method_getRemoteHostIP_2,
                    null,
                    -9037869108964932374L);
            // Same pattern as getPeers: null passes through, anything else is cast to String.
            return ($result != null ? (java.lang.String) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.lang.String getRemoteHostName()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this,
                    $method_getRemoteHostName_3,
                    null,
                    -1148839637478716581L);
            return ($result != null ? (java.lang.String) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.lang.String getRemoteServerName()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this,
                    $method_getRemoteServerName_4,
                    null,
                    9038091486255654629L);
            return ($result != null ? (java.lang.String) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public solberel.cluster.ServerInfo getServerInfo()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this,
                    $method_getServerInfo_5,
                    null,
                    1659500068726469587L);
            // The server's reply is cast to ServerInfo; a null reply stays null.
            return ($result != null ? (solberel.cluster.ServerInfo) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public solberel.rmi.Invocation invoke(solberel.rmi.Invocation $param_Invocation_1)
            throws java.rmi.RemoteException {
        try {
            java.lang.Object[] $params = new java.lang.Object[1];
            $params[0] = $param_Invocation_1;
            // Sends one Invocation and returns the Invocation that comes back, or null.
            java.lang.Object $result = ref.invoke(this, $method_invoke_6, $params, 5198076187567123511L);
            return ($result != null ? (solberel.rmi.Invocation) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isDeployed(URL moduleURL)
            throws java.rmi.RemoteException, DeploymentException {
        try {
            java.lang.Object[] $params = new java.lang.Object[1];
            $params[0] = moduleURL;
            java.lang.Object $result = ref.invoke(this, $method_isDeployed_7, $params, -3962898861347979100L);
            // Primitive results travel boxed, and the Boolean is unwrapped here. A null reply
            // would end in NullPointerException rather than false.
            return ((java.lang.Boolean) $result).booleanValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (DeploymentException e) {
            // isDeployed declares DeploymentException, so a failure raised by the server-side
            // check reaches the caller with its own type and messages.
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isStartupDeployComplete()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this,
                    $method_isStartupDeployComplete_8,
                    null,
                    -1577281481245244603L);
            // Also unboxed from Boolean, with the same null behaviour as isDeployed.
            return ((java.lang.Boolean) $result).booleanValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void killRemoteServer()
            throws java.rmi.RemoteException {
        try {
            // Void call with no arguments: the parameter array is null and the result is
            // discarded.
            ref.invoke(this, $method_killRemoteServer_9, null, -8423288583314632874L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public int numPeers()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this, $method_numPeers_10, null, 6736565850047604099L);
            // numPeers arrives as an Integer and is unwrapped to int.
            return ((java.lang.Integer) $result).intValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void redeploy(URL moduleURL)
            throws java.rmi.RemoteException, DeploymentException {
        try {
            java.lang.Object[] $params = new java.lang.Object[1];
            $params[0] = moduleURL;
            // Same shape as deploy, with its own Method and operation number.
            ref.invoke(this, $method_redeploy_11, $params, 7916731982906292872L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (DeploymentException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.rmi.Remote toStub()
            throws java.rmi.RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this, $method_toStub_12, null, -2304636231455611435L);
            // Returns whatever Remote object the server sends back, or null.
            return ($result != null ? (java.rmi.Remote) $result : null);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void undeploy(URL moduleURL)
            throws java.rmi.RemoteException, DeploymentException {
        try {
            java.lang.Object[] $params = new java.lang.Object[1];
            $params[0] = moduleURL;
            // Like deploy and redeploy, a DeploymentException from this call is rethrown unchanged
            // below.
            ref.invoke(this, $method_undeploy_13, $params, -3379356303464153069L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (DeploymentException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
