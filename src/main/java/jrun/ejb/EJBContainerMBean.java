package jrun.ejb;

import java.rmi.RemoteException;

/**
 * This interface declares management methods that make sense in all
 * container types.
 *
 */

public interface EJBContainerMBean extends ContainerMBean {

    /**
     * Same value as EJBContainer.OBJECT_NAME. The display name falls back to the container name
     * when the descriptor has none.
     */
    public static final String OBJECT_NAME = "EJBContainer";

    public String getDescription ();

    public String getDisplayName ();

    /**
    * Re-persists the ejb-jar.xml to disk.
    */

    public void persistEJBXML() throws RemoteException;

    /**
    * Re-persists the jrunejb-jar.xml to disk.
    */

    public void persistJRunEJBXML() throws RemoteException;

    /**
    * The attribute representing the EJB JNDI name.
    *
    * @return The JNDI name used when registering an EJB.
    */

    public String getJNDIName ();

    /**
    * Sets the name to use when registering an EJB with JNDI.<br><br>
    *
    * @param jndi_format The JNDI name to use
    */

    public void setJNDIName (String jndi_format);
}
