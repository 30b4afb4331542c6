package jrun.ejb;

import java.net.URL;
import java.util.Collection;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactoryMBean;

import solberel.kernel.ServicePartition;

/**
 * The interface inherited by instances of this class may be used to
 * obtain a collection of one or more containers for EJBs packaged
 * in a single module.
 *
 */

public interface EJBContainerFactoryMBean extends J2EEModuleFactoryMBean {

    /**
     * Management name of the factory. create() returns one container per EJB found in the archive
     * or directory at the module URL, and any deployment failure is reported as a
     * DeploymentException. The IIOP flag selects RMI-IIOP for the containers created.
     */
    public static final String OBJECT_NAME = "EJBContainerFactory";

    /**
    * Returns a collection of EJB containers based on the information
    * extracted from the module archive file.<br><br>
    *
    * @param module A URL to the archive file or directory.<br><br>
    * @param application_name The application name.<br><br>
    * @param context_name The context name of the module.<br><br>
    * @param partition The partition the caller is deploying on.<br><br>
    * @param jrun_application The URL to the application descriptor.<br>
    * <br>
    * @return a Collection of the containers created.<br>
    * <br>
    * @exception DeploymentException when any kind of deployment error occurs.
    *
    */

    public Collection create (URL module, String application_name, String context_name,
        ServicePartition partition, URL jrun_application) throws DeploymentException;

    /**
     * Gets flag indicating whether to use the RMI-IIOP protocol.
     *
     * @return if true, the RMI-IIOP protocol is used.
     */
    public boolean isIIOP ();
    
    /**
     * Sets flag indicating whether to use the RMI-IIOP protocol.
     *
     * @param iiop indicates whether to use the RMI-IIOP protocol.
     */
    public void setIIOP (boolean iiop);
}
