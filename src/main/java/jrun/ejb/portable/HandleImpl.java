package jrun.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * A handle on a bean reference. The reference is a proxy over a serializable invocation handler,
 * so it travels with the handle and is usable again in the process that reads it.
 */
public class HandleImpl implements Handle, Serializable {

    /**
     * The handle is serializable only if this reference is; otherwise writing the handle fails.
     */
    private EJBObject ejbObject;

    public HandleImpl(EJBObject ejbObject) {
        this.ejbObject = ejbObject;
    }

    public EJBObject getEJBObject() {
        return ejbObject;
    }
}
