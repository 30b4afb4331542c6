package jrun.j2ee;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import jrun.deployment.DeploymentException;

import solberel.kernel.ServiceMBean;

/**
 * The J2EEModuleFactory constructs an J2EEModule.
 */
public interface J2EEModuleFactoryMBean extends ServiceMBean {
    /**
     * Adds a mandatory fingerprint.
     * @param fingerPrint
     */
    public void addMandatoryFingerPrint(String fingerPrint);

    /**
     * Adds a potential fingerprint.
     * @param fingerPrint
     */
    public void addPotentialFingerPrint(String fingerPrint);

    /**
      *  Clear cached resources.
      */
    public void clearResources(URL url);

    /**
     * Construct a specific J2EEModule from a URL.
     * @param sourceURL             Identifies a J2EE application package.
     * @param deploymentOrigin      Identifies a source code location.
     * @param deploymentContext     Identifies a deployment context.
     * @exception DeploymentException on severe error.
     */
    public Collection create(URL sourceURL, String deploymentOrigin, String deploymentContext) throws DeploymentException;

    /**
     * Returns the mandatory fingerprint list.
     */
    public Iterator getMandatoryFingerPrintList();

    /**
     * Returns the potential fingerprint list.
     */
    public Iterator getPotentialFingerPrintList();

    /**
     * Returns descriptor URL.
     * @param sourceURL A file or directory URL.
     * @return A descriptor URL.
     */
    public URL getResource(URL sourceURL, String resource);

    /**
      *  Returns cached resources.
      */
    public Collection getResources(URL url);

    /**
     * Canonical path of the directory last set, or null if none was set.
     */
    public String getTemporaryDirectory();

    /**
     * Whether XML files are written out; false unless set.
     */
    public boolean isPersistXML();

    /**
     * When true, readers from createXMLReader are built with validation on; false by default.
     */
    public boolean isValidateXML();

    /**
     * Sets the mandatory fingerprint.
     */
    public void setMandatoryFingerPrint(String fingerPrint);

    /**
     * Sets whether the XML files are written out.
     */
    public void setPersistXML(boolean persist);

    /**
     * Sets whether the XML deployment descriptors are validated.
     */
    public void setValidateXML(boolean validateXML);

    /**
     * Sets the potential fingerprint.
     */
    public void setPotentialFingerPrint(String fingerPrint);

    /**
     * Creates the directory if it is missing. The IOException comes from resolving its canonical
     * path.
     */
    public void setTemporaryDirectory(String temporaryDirectory) throws IOException;
}
