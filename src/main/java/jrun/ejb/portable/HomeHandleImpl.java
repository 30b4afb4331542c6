package jrun.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * A handle on a home reference; like HandleImpl, the home proxy travels with it.
 */
public class HomeHandleImpl implements HomeHandle, Serializable {

    /**
     * The home handle is serializable only if this home reference is.
     */
    private EJBHome ejbHome;

    public HomeHandleImpl(EJBHome ejbHome) {
        this.ejbHome = ejbHome;
    }

    public EJBHome getEJBHome() {
        return ejbHome;
    }
}
