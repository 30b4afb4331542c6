package jrun.ejb.beans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/** Test bean: the local home of the stateless session bean. */
public interface HelloLocalHome extends EJBLocalHome {
    /**
     * The web module's ejb-local-ref names this interface, and the home is found by it.
     */
    HelloLocal create() throws CreateException;
}
