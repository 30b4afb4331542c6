package solberel.rmi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalledObject;
import java.util.ArrayList;

import solberel.cluster.ClusterAlgorithm;
import solberel.util.MethodUtils;

/**
 * One call on a remote or clustered service. It carries the method (by
 * name and signature, since a Method does not travel), the arguments, the
 * caller's security id and the services known to the caller; the reply
 * carries the result or the throwable. With RMI marshalling the arguments
 * and the result travel inside MarshalledObjects, so that the receiver
 * reads them with its own context class loader.
 */
public class Invocation implements Externalizable, Cloneable {

    private int system;
    private String subsystem;
    /**
     * Transient and never written out; a receiver has only methodName and signature, and getMethod
     * stays null until setMethod is called.
     */
    protected transient Method method;
    private String methodName;
    private String signature;
    private Object[] args;
    private Object methodResult;
    private Object marshalledArgs;
    private Object marshalledResult;
    private Object securityID;
    private ClusterAlgorithm clusterAlgorithm;
    private ArrayList knownServices;
    private int clientInvocationThread;
    private boolean rmiMarshalling = true;
    private Throwable throwable;

    public Invocation() {
    }

    public Invocation(int system, Method method, Object[] args, boolean rmiMarshalling) {
        this.system = system;
        this.rmiMarshalling = rmiMarshalling;
        // setMethod derives the signature but not the name, so the name is set here.
        setMethod(method);
        if (method != null) {
            this.methodName = method.getName();
        }
        this.args = args;
    }

    /**
     * Sends this invocation to one of the known services through the
     * cluster algorithm and returns the reply.
     */
    public Invocation invoke() throws Throwable {
        // The cluster algorithm must be set before this is called.
        return getClusterAlgorithm().invokeService(this);
    }

    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
        if (method != null) {
            // Changes the signature only; methodName stays as it was.
            this.signature = MethodUtils.getSignatureFromClasses(method.getParameterTypes());
        }
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * The parameter types of the method, in the form that
     * MethodUtils.getClassesFromSignature reads.
     */
    public String getSignature() {
        return signature;
    }

    public Object[] getArgs() {
        // Unmarshalled on first use; marshalledArgs stays, so writeExternal then marshalls args
        // again.
        if (args == null && marshalledArgs != null) {
            try {
                args = (Object[])unmarshall(marshalledArgs);
            }
            catch (Exception e) {
                // Unchecked, so the getter needs no throws clause; only the cause's message
                // survives.
                throw new IllegalStateException(e.toString());
            }
        }
        return args;
    }

    /**
     * Sets the arguments. Null drops the unmarshalled ones only: the
     * marshalled arguments go back with the reply, so that the caller can
     * send the same invocation to the other services of a broadcast.
     */
    public void setArgs(Object[] args) {
        this.args = args;
        // When the arguments arrived unmarshalled there are no marshalled ones, and a null here
        // leaves no arguments at all.
        if (args != null) {
            this.marshalledArgs = null;
        }
    }

    public Object getMethodResult() {
        // marshall never wraps null, so a marshalled result here is one not yet unmarshalled.
        if (methodResult == null && marshalledResult != null) {
            try {
                methodResult = unmarshall(marshalledResult);
            }
            catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
            // Dropped once read, so writeExternal marshalls the current methodResult instead.
            marshalledResult = null;
        }
        return methodResult;
    }

    public void setMethodResult(Object methodResult) {
        this.methodResult = methodResult;
        // Drops any marshalled result as well, so a null here clears the result entirely.
        this.marshalledResult = null;
    }

    public Object getSecurityID() {
        return securityID;
    }

    public void setSecurityID(Object securityID) {
        this.securityID = securityID;
    }

    public ClusterAlgorithm getClusterAlgorithm() {
        return clusterAlgorithm;
    }

    public void setClusterAlgorithm(ClusterAlgorithm clusterAlgorithm) {
        this.clusterAlgorithm = clusterAlgorithm;
    }

    public ArrayList getKnownServices() {
        return knownServices;
    }

    public void setKnownServices(ArrayList knownServices) {
        this.knownServices = knownServices;
    }

    /**
     * Adds a service to the known services, on a copy, since the list may
     * be shared with the handler that made this invocation.
     */
    public void addService(Object service) {
        // Copies rather than changes the list; a service already known leaves the contents as they
        // were.
        ArrayList services = (knownServices == null) ? new ArrayList() : new ArrayList(knownServices);
        if (!services.contains(service)) {
            services.add(service);
        }
        knownServices = services;
    }

    public void removeService(Object service) {
        if (knownServices != null) {
            // remove drops only the first equal entry; with no list there is nothing to do.
            ArrayList services = new ArrayList(knownServices);
            services.remove(service);
            knownServices = services;
        }
    }

    public int getClientInvocationThread() {
        return clientInvocationThread;
    }

    public void setClientInvocationThread(int clientInvocationThread) {
        this.clientInvocationThread = clientInvocationThread;
    }

    public boolean isRmiMarshalling() {
        return rmiMarshalling;
    }

    public void setRmiMarshalling(boolean rmiMarshalling) {
        this.rmiMarshalling = rmiMarshalling;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void clearThrowable() {
        this.throwable = null;
    }

    public boolean threwThrowable() {
        return throwable != null;
    }

    /** Marshalls if RMI marshalling is used. */
    protected Object marshall(Object obj) throws IOException {
        // Null is never wrapped; without RMI marshalling the object goes as it is.
        if (rmiMarshalling && obj != null) {
            return new MarshalledObject(obj);
        }
        return obj;
    }

    /** Unmarshalls what marshall made. */
    protected Object unmarshall(Object obj) throws IOException, ClassNotFoundException {
        // Anything else comes back unchanged, so plain values sent without RMI marshalling pass
        // through.
        if (obj instanceof MarshalledObject) {
            return ((MarshalledObject)obj).get();
        }
        return obj;
    }

    public Object clone() {
        try {
            // Shallow: the clone shares args, knownServices and the rest. addService and
            // removeService replace the list, so the other copy keeps its own.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Can't happen, since this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * The order of the writes must match readExternal exactly; the Method itself is not written.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(system);
        out.writeObject(subsystem);
        out.writeObject(methodName);
        out.writeObject(signature);
        // Prefers args and marshalls them anew; otherwise the marshalled arguments still held go
        // as they were.
        out.writeObject(args != null ? marshall(args) : marshalledArgs);
        // A null methodResult sends the marshalled result, which may also be null.
        out.writeObject(methodResult != null ? marshall(methodResult) : marshalledResult);
        out.writeObject(securityID);
        out.writeObject(clusterAlgorithm);
        out.writeObject(knownServices);
        out.writeInt(clientInvocationThread);
        out.writeBoolean(rmiMarshalling);
        out.writeObject(throwable);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        system = in.readInt();
        subsystem = (String)in.readObject();
        methodName = (String)in.readObject();
        signature = (String)in.readObject();
        Object a = in.readObject();
        // An Object[] arrived unmarshalled; anything else, null included, is taken as the
        // marshalled form.
        if (a instanceof Object[]) {
            args = (Object[])a;
        }
        else {
            marshalledArgs = a;
        }
        Object r = in.readObject();
        // Only a MarshalledObject is kept marshalled; any other value, null included, is the
        // result itself.
        if (r instanceof MarshalledObject) {
            marshalledResult = r;
        }
        else {
            methodResult = r;
        }
        securityID = in.readObject();
        clusterAlgorithm = (ClusterAlgorithm)in.readObject();
        knownServices = (ArrayList)in.readObject();
        clientInvocationThread = in.readInt();
        rmiMarshalling = in.readBoolean();
        throwable = (Throwable)in.readObject();
    }
}
