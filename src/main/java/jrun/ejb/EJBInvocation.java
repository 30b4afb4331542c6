/*
 * Carries one EJB call across the wire. The superclass holds the method and arguments, and this
 * class adds the bean ID, a security context, a local flag and two per-thread values: the
 * transaction Xid and a map of entrants. The entrants map lists, per name, the objects currently
 * being entered on the calling thread, so pushEntrant, popEntrant and hasReentrants together track
 * reentrant calls. writeExternal copies the sending thread's Xid and entrants map into the stream,
 * and readExternal installs them into the receiving thread's ThreadLocals, so both sides see the
 * same transaction and call chain.
 */
package jrun.ejb;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.Xid;

import jrun.ejb.invocation.InvocationMarshalledObject;
import jrun.security.SecurityContext;

import solberel.rmi.Invocation;

public class EJBInvocation extends Invocation implements Externalizable {

    /**
     * Kept only in unmarshalled form for this process; writeExternal sends marshalledId instead,
     * and getID rebuilds this value lazily on the other side.
     */
    private transient Object id;
    private Object marshalledId;
    private SecurityContext securityContext;

    /**
     * Static and per thread, so every invocation on one thread sees the same Xid rather than a
     * value owned by this object.
     */
    private static ThreadLocal xidThreadLocal = new ThreadLocal();

    private transient Instance instance;

    /**
     * Holds either a Map from name to a List of entered objects or, right after readExternal, the
     * wrapped InvocationMarshalledObject form, which getEntrantsMap unwraps on first use.
     */
    private static ThreadLocal entrantsThreadLocal = new ThreadLocal();
    private boolean isLocal = true;

    public EJBInvocation() {
        super();
        setSystem(1);
        // Ensures the thread has an entrants map before any push or pop; an existing map is kept,
        // so nested invocations on one thread share it.
        initEntrants();
    }

    public EJBInvocation(Method method, Object[] args, boolean rmiMarshalling) {
        super(1, method, args, rmiMarshalling);
        this.isLocal = isLocal;
        initEntrants();
    }

    /**
     * Reports reentry only when obj occurs at least twice in the named list, found by comparing
     * its first and last equal positions: for [a, b, a], indexOf(a) is 0 and lastIndexOf(a) is 2,
     * so the result is true. obj is compared as given, without the unwrapping that pushEntrant
     * does, and an unknown name gives false.
     */
    public boolean hasReentrants(String name, Object obj) throws IOException, ClassNotFoundException {
        boolean hasReentrants = false;
        Map entrantsMap = getEntrantsMap();
        List entrants = (List) entrantsMap.get(name);
        if (entrants != null) {
            if (entrants.indexOf(obj) != entrants.lastIndexOf(obj))
                hasReentrants = true;
        }
        return hasReentrants;
    }

    private void initEntrants() {
        if (entrantsThreadLocal == null)
            entrantsThreadLocal = new ThreadLocal();

        if (entrantsThreadLocal.get() == null)
            entrantsThreadLocal.set(new HashMap());
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        this.isLocal = local;
    }

    public Object getID() throws Exception {
        // The ID is unmarshalled once and cached in id, and later calls return the cached object.
        if ((id == null) && (marshalledId != null)) {
            id = unmarshall(marshalledId);
        }
        return id;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setID(Object id) throws Exception {
        this.id = id;
        if (id != null) {
            // Storing the marshalled form is what lets the ID reach the other side, since
            // writeExternal writes marshalledId and not id.
            setMarshalledId(marshall(id));
        }
    }

    public void setMarshalledId(Object id) {
        this.marshalledId = id;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * Reads only the current thread's Xid, not anything stored in this invocation.
     */
    public static boolean hasTransaction() {
        return (getXid() != null);
    }

    public static Xid getXid() {
        return (Xid) xidThreadLocal.get();
    }

    public static void setXid(Xid xid) {
        xidThreadLocal.set(xid);
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * Unwraps marshalled wrappers exactly as pushEntrant does, so the object removed equals the
     * one added; List.remove drops only the first equal entry, so one pop undoes one push.
     */
    public void popEntrant(String name, Object obj) throws IOException, ClassNotFoundException {
        Map entrantsMap = getEntrantsMap();
        List entrants = (List) entrantsMap.get(name);
        if (obj instanceof MarshalledObject) {
            entrants.remove(((MarshalledObject) obj).get());
        }
        else if (obj instanceof InvocationMarshalledObject) {
            entrants.remove(((InvocationMarshalledObject) obj).get());
        }
        else {
            entrants.remove(obj);
        }
    }

    public void pushEntrant(String name, Object obj) throws IOException, ClassNotFoundException {
        Map entrantsMap = getEntrantsMap();
        List entrants = (List) entrantsMap.get(name);
        // The list for a name is created on its first push; pushing the same object again appends
        // a second entry, which is what hasReentrants detects.
        if (entrants == null) {
            entrants = new ArrayList();
            entrantsMap.put(name, entrants);
        }
        if (obj instanceof MarshalledObject) {
            entrants.add(((MarshalledObject) obj).get());
        }
        else if (obj instanceof InvocationMarshalledObject) {
            entrants.add(((InvocationMarshalledObject) obj).get());
        }
        else {
            entrants.add(obj);
        }
    }

    private Map getEntrantsMap() throws IOException, ClassNotFoundException {
        Object obj = entrantsThreadLocal.get();
        Map retVal = null;
        // After readExternal the thread local holds the wrapper written by writeExternal;
        // unwrapping it once and storing the Map back means later calls take the plain branch.
        if (obj instanceof InvocationMarshalledObject) {
            retVal = (Map) ((InvocationMarshalledObject) obj).get();
            entrantsThreadLocal.set(retVal);
        }
        else {
            retVal = (Map) obj;
        }
        return retVal;
    }

    /**
     * The client's proxies marshal the ID into an InvocationMarshalledObject, which is read back
     * here through the context class loader of the container.
     */
    protected Object unmarshall(Object obj) throws IOException, ClassNotFoundException {
        if (obj instanceof InvocationMarshalledObject)
            return ((InvocationMarshalledObject) obj).get();
        return super.unmarshall(obj);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("EJBInvocation-[Method:");
        buf.append(getMethodName());
        // With a known Method, the parameter type names follow the method name, e.g.
        // "foo(int,java.lang.String),"; without one nothing is added, not even the comma before
        // "EJB Name:".
        if (method != null) {
            buf.append("(");
            Class[] args = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                buf.append(args[i].getName());
                if ((i + 1) < args.length) {
                    buf.append(",");
                }
            }
            buf.append("),");
        }
        buf.append("EJB Name:");
        buf.append(getSubsystem());
        buf.append(",");
        buf.append("ID:");
        // Shows the id field directly, so an ID that has only been received in marshalled form
        // prints as null until getID is called.
        buf.append(id);
        buf.append(",");
        buf.append("Xid:");
        buf.append(getXid());
        buf.append(",");
        buf.append("SecurityID:");
        buf.append(getSecurityID());
        buf.append("]");
        return buf.toString();
    }

    /**
     * Stream layout, which readExternal must read in the same order: superclass data,
     * marshalledId, isLocal, a flag byte of 1 or 0, the Xid only when the flag is 1, then the
     * entrants object.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(marshalledId);
        out.writeBoolean(isLocal);
        if (getXid() != null) {
            out.writeByte(1);
            out.writeObject(getXid());
        }
        else {
            out.writeByte(0);
        }

        // a plain entrants map is wrapped in an InvocationMarshalledObject
        Object obj = entrantsThreadLocal.get();
        // The receiving thread keeps the map in this wrapped form until getEntrantsMap first needs
        // it.
        if (obj instanceof Map) {
            obj = new InvocationMarshalledObject(obj);
        }
        out.writeObject(obj);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        marshalledId = in.readObject();
        isLocal = in.readBoolean();

        byte txExists = in.readByte();
        // With flag 0, the receiving thread's current Xid is left as it was, not cleared.
        if (txExists == 1) {
            EJBInvocation.setXid((Xid) in.readObject());
        }

        // Replaces whatever entrants map this thread had, including the one the no-argument
        // constructor installed.
        entrantsThreadLocal.set(in.readObject());
    }
}
