package jrun.j2ee;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import jrun.deployment.DeploymentException;

import solberel.kernel.ServiceAdapter;
import solberel.util.JRunURLClassLoader;
import solberel.util.RB;
import solberel.util.Trace;
import solberel.util.XMLReader;

/**
 * Base factory that constructs J2EE modules.
 */
public abstract class J2EEModuleFactory
                        extends ServiceAdapter
                        implements J2EEModuleFactoryMBean
{
    /**
     * The default JMX domain.
     */
    protected static final String DEFAULT_JMX_DOMAIN = "Default";

    /**
     *  A list of mandatory fingerprints.
     */
    private List mandatoryFingerPrintList = new ArrayList();

    /**
     *  A list of optional fingerprints.
     */
    private List optionalFingerPrintList = new ArrayList();

    /**
     *  A list of potential fingerprints.
     */
    private List potentialFingerPrintList = new ArrayList();

    /**
     *  Write out the XML files.
     */
    private boolean persistXML = false;

    /**
     * The temporary directory.
     */
    private String temporaryDirectory;

    /**
     * Validate the XML deployment descriptor files.
     */
    private boolean validateXML = false;

    /**
     * Maps a URL to the set of resource URLs found under it that exist as local files. A key is
     * present only once something has been cached for it.
     */
    private Map resourceMap = new HashMap();

    /**
     * Adds a mandatory fingerprint.
     *
     * @param fingerPrint
     */
    public void addMandatoryFingerPrint(String fingerPrint)
    {
        mandatoryFingerPrintList.add(fingerPrint);
    }

    /**
     * Adds an optional fingerprint.
     *
     * @param fingerPrint
     */
    public void addOptionalFingerPrint(String fingerPrint)
    {
        optionalFingerPrintList.add(fingerPrint);
    }

    /**
     * Adds a potential fingerprint.
     *
     * @param fingerPrint
     */
    public void addPotentialFingerPrint(String fingerPrint)
    {
        potentialFingerPrintList.add(fingerPrint);
    }

    /**
     * Caches all optional fingerprints that match the URL.
     *
     * @param url The URL to be scanned.
     */
    private void cacheOptionalFingerPrints(URL url, URL originURL)
    {
        // A match is cached under url by getResource. Beyond that, the loop only traces the
        // result.
        for (Iterator iterator = optionalFingerPrintList.iterator(); iterator.hasNext();)
        {
            String fingerPrint = (String) iterator.next();
            URL descriptorURL = getResource(url, fingerPrint);

            if (descriptorURL != null)
            {
                if (Trace.deploy)
                {
                    Trace.trace(getClass().getName() + ".cacheOptionalFingerPrints: " +
                                "matched url, " + url +
                                ", with fingerPrint, " + fingerPrint);
                }
            }
        }
    }

    /**
      *  Adds a cached resource.
      */
    protected void cacheResource(URL url, URL resourceURL)
    {
        // A resource whose file part names no existing file is not cached, for example an entry
        // inside an archive.
        File file = new File(resourceURL.getFile());

        if (file.exists())
        {
            Collection resources = (Collection) resourceMap.get(url);

            if (resources == null)
            {
                // A set, so a resource found twice is stored once.
                resources = new HashSet();

                resourceMap.put(url, resources);
            }

            resources.add(resourceURL);
        }
    }

    /**
      *  Adds a set of cached resources.
      */
    protected void cacheResources(URL url, Collection resourceURLs)
    {
        // A null collection is ignored. Each entry goes through the same existence check as in
        // cacheResource.
        if (resourceURLs != null)
        {
            for (Iterator iterator = resourceURLs.iterator(); iterator.hasNext();)
            {
                URL resourceURL = (URL) iterator.next();
                File file = new File(resourceURL.getFile());

                if (file.exists())
                {
                    Collection resources = (Collection) resourceMap.get(url);

                    if (resources == null)
                    {
                        resources = new HashSet();

                        resourceMap.put(url, resources);
                    }

                    resources.add(resourceURL);
                }
            }
        }
    }

    /**
      *  Clear cached resources.
      */
    public void clearResources(URL url)
    {
        resourceMap.remove(url);
    }

    /**
     * Construct a specific J2EEModule from a URL.
     *
     * @param sourceURL         Identifies a deployment descriptor.
     * @param deploymentOrigin  Identifies where the source code is located.
     * @param deploymentContext Identifies the deployment context.
     * @exception DeploymentException on severe error.
     */
    public abstract Collection create(
                                 URL sourceURL,
                                 String deploymentOrigin,
                                 String deploymentContext) throws DeploymentException;

    /**
     * Creates an XMLReader.
     *
     * @return The newly created XMLReader.
     */
    protected XMLReader createXMLReader()
    {
        XMLReader reader = null;

        // Both reader flags follow the validateXML setting together.
        if (isValidateXML())
            reader = new XMLReader(true, true, getLogger());
        else
            reader = new XMLReader(false, false, getLogger());

        return reader;
    }

    /**
     * Returns the mandatory fingerprint list.
     */
    public Iterator getMandatoryFingerPrintList()
    {
        return mandatoryFingerPrintList.iterator();
    }

    /**
     * Returns the JMX ObjectName for this factory.
     */
    public abstract String getObjectName();

    /**
     * Returns the optional fingerprint list.
     */
    public Iterator getOptionalFingerPrintList()
    {
        return optionalFingerPrintList.iterator();
    }

    /**
     * Returns the potential fingerprint list.
     */
    public Iterator getPotentialFingerPrintList()
    {
        return potentialFingerPrintList.iterator();
    }

    /**
     * Returns descriptor URL.
     *
     * @param originURL A file or directory URL.
     * @return A descriptor URL.
     */
    public URL getResource(URL originURL, String path)
    {
        // A new loader is built on each call, over originURL alone and with a null parent, so a
        // match must come from that URL rather than from the application class path.
        ClassLoader descriptorLoader = new JRunURLClassLoader(new URL[] { originURL }, null);

        return getResource(originURL, descriptorLoader, path);
    }

    /**
     * Returns descriptor URL.
     *
     * @param originURL A directory URL.
     * @return A descriptor URL.
     */
    protected URL getResource(URL originURL, ClassLoader descriptorLoader, String path)
    {
        // Every successful lookup is also recorded in the resource cache under originURL.
        URL resourceURL = descriptorLoader.getResource(path);

        if (resourceURL != null)
            cacheResource(originURL, resourceURL);

        return resourceURL;
    }

    /**
      *  Returns cached resources.
      */
    public Collection getResources(URL url)
    {
        // Returns null when nothing was cached for the URL, or after clearResources.
        return (Collection) resourceMap.get(url);
    }

    public String getTemporaryDirectory()
    {
        return temporaryDirectory;
    }

    public boolean isPersistXML()
    {
        return persistXML;
    }

    public boolean isValidateXML()
    {
        return validateXML;
    }

    /**
     * Performs several tests on the URL to determine if it matches this factory.
     *
     * @param url The URL to be scanned.
     * @return true if the URL matches the fingerprints, otherwise false.
     */
    public boolean matchesFingerPrints(URL url, URL originURL)
    {
        // Mandatory checks run first and short-circuit, so potential checks run only if every
        // mandatory fingerprint matched. The lookups in both checks add to the cache as they go.
        boolean matches = matchesMandatoryFingerPrints(url) &&
                          matchesPotentialFingerPrints(url, originURL);

        if (matches == false)
        {
            // On a failed match, the cache entries the probes made under both URLs are dropped, so
            // a rejected URL leaves nothing behind in getResources.
            resourceMap.remove(url);

            resourceMap.remove(originURL);
        }
        else
        {
            // Optional descriptors are probed only after a match, which caches them for later
            // getResources calls.
            cacheOptionalFingerPrints(url, originURL);
        }

        return matches;
    }

    /**
     * Tests all mandatory fingerprints for the presence of
     * a resource in the url.
     *
     * @param url The URL to be scanned.
     * @return true if there is a resource for each mandatory
     *         fingerprint, otherwise false.
     */
    private boolean matchesMandatoryFingerPrints(URL url)
    {
        // An empty mandatory list matches every URL.
        boolean matches = true;
        for (Iterator iterator = mandatoryFingerPrintList.iterator(); iterator.hasNext();)
        {
            String fingerPrint = (String) iterator.next();
            URL descriptorURL = getResource(url, fingerPrint);

            if (descriptorURL != null)
            {
                if (Trace.deploy)
                {
                    Trace.trace(getClass().getName() + ".matchesMandatoryFingerPrints: " +
                                "matched url, " + url +
                                ", with fingerPrint, " + fingerPrint);
                }
            }
            else
            {
                if (Trace.deploy)
                {
                    Trace.trace(getClass().getName() + ".matchesMandatoryFingerPrints: " +
                                "failed to match url, " + url +
                                " to fingerPrint, " + fingerPrint);
                }

                matches = false;
                // Stops at the first missing fingerprint.
                break;
            }
        }
        return matches;
    }

    /**
     * Tests the potential fingerprints for the presence of
     * a resource in the url or the origin url.
     *
     * @param url The URL to be scanned.
     * @return true if any potential fingerprint matches or none
     *         are defined, otherwise false.
     */
    private boolean matchesPotentialFingerPrints(URL url, URL originURL)
    {
        boolean matches = false;
        Iterator iterator = potentialFingerPrintList.iterator();
        // With no potential fingerprints the test passes. Otherwise one hit in url or originURL is
        // enough.
        if (iterator.hasNext())
        {
            for (; iterator.hasNext();)
            {
                String fingerPrint = (String) iterator.next();
                URL descriptorURL = getResource(url, fingerPrint);
                if (descriptorURL != null)
                {
                    if (Trace.deploy)
                    {
                        Trace.trace(getClass().getName() + ".matchesPotentialFingerPrints: " +
                                    "matched url, " + url +
                                    ", with fingerPrint, " + fingerPrint);
                    }

                    matches = true;
                    break;
                }

                // Falls back to originURL for the same fingerprint before trying the next one.
                descriptorURL = getResource(originURL, fingerPrint);
                if (descriptorURL != null)
                {
                    if (Trace.deploy)
                    {
                        Trace.trace(getClass().getName() + ".matchesPotentialFingerPrints: " +
                                    "matched url, " + url +
                                    ", with fingerPrint, " + fingerPrint);
                    }

                    matches = true;
                    break;
                }
            }
        }
        else
        {
            matches = true;
        }
        return matches;
    }

    /**
     * Registers the mbean with MBeanServer.  A syntax problem
     * or a bad name will cause failure.
     *
     * @param mbean
     * @param jmxDomain
     * @param mbeanName
     * @exception DeploymentException
     */
    protected void register(Object mbean, String jmxDomain, String mbeanName)
                                    throws DeploymentException
    {
        try
        {
            // The name has the form domain:service=name, for example "Default:service=MyBean".
            server.registerMBean(mbean, new ObjectName(jmxDomain + ":service=" + mbeanName));
        }
        catch (MalformedObjectNameException malformedObjectNameException)
        {
            String message = RB.getString(this, "J2EEModuleFactory.IllegalContainerName", mbeanName);

            throw new DeploymentException(message);
        }
        catch (InstanceAlreadyExistsException instanceAlreadyExistsException)
        {
            String message = RB.getString(this, "J2EEModuleFactory.AlreadyDeployed", mbeanName);

            throw new DeploymentException(message);
        }
        catch (MBeanRegistrationException mBeanRegistrationException)
        {
            String message = RB.getString(this, "J2EEModuleFactory.RegistrationProblem");

            throw new DeploymentException(message, mBeanRegistrationException);
        }
        catch (NotCompliantMBeanException notCompliantMBeanException)
        {
            getLogger().logError("This should never happen", notCompliantMBeanException);
        }
    }

    /**
      *  Sets the mandatory fingerprint.
      */
    public void setMandatoryFingerPrint(String fingerPrint)
    {
        // Appends to the list like addMandatoryFingerPrint; earlier entries stay.
        mandatoryFingerPrintList.add(fingerPrint);
    }

    /**
      *  Sets the optional fingerprint.
      */
    public void setOptionalFingerPrint(String fingerPrint)
    {
        // Appends; earlier optional fingerprints stay.
        optionalFingerPrintList.add(fingerPrint);
    }

    public void setPersistXML(boolean persistXML)
    {
        this.persistXML = persistXML;
    }

    /**
      *  Sets the potential fingerprint.
      */
    public void setPotentialFingerPrint(String fingerPrint)
    {
        // Appends; earlier potential fingerprints stay.
        potentialFingerPrintList.add(fingerPrint);
    }

    /**
      *  Sets the temporary directory.
      */
    public void setTemporaryDirectory(String temporaryDirectory) throws java.io.IOException
    {
        // A missing directory is created along with any missing parents.
        File deployDir = new File(temporaryDirectory);
        if (!deployDir.exists()) {
          deployDir.mkdirs();
        }
        // The stored value is the canonical path, so getTemporaryDirectory returns an absolute
        // path with no "." or ".." segments. Resolving it can throw IOException.
        this.temporaryDirectory = deployDir.getCanonicalPath();
    }

    public void setValidateXML(boolean validateXML)
    {
        this.validateXML = validateXML;
    }
}
