package jrun.servlet.security;

import java.util.Iterator;

import solberel.cluster.ClusterableServiceAdapterMBean;

/**
 * Management view of the users service. getAuthenticatedUsers yields session ids, not user
 * objects.
 */
public interface ServletUsersServiceMBean extends ClusterableServiceAdapterMBean {
   
    /**
     * Gets an instance of this service.
     * @return this service instance.
     * @jmx:attribute-ref name="ServletUsers" proxyClass="jrun.servlet.security.ServletUsers"
     */
    public ServletUsers getServletUsers();

    /**
     *  Return an iterator to the list of users
     *  @return the users
     *  @jmx:managed-operation 
     */
    public Iterator getAuthenticatedUsers();
}
