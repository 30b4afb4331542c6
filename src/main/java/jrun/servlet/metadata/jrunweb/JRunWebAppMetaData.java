/*
 * Holds the server-specific settings of one web application: its context root, URI encoding,
 * compile and reload flags, and the compiler name. It also owns an optional session configuration
 * and a list of virtual mappings that tie resource paths to system paths. Virtual mappings are
 * searched by exact resource path and can be rewritten with substituteVariables. They are also
 * turned into a sorted map by VirtualMappingMetaData.toMap, which puts the most specific paths
 * first. The static getSessionConfig is the entry point that SessionConfigMetaData's helpers use
 * to reach, or create, the session settings.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jrun.j2ee.metadata.jrun.ServerJ2EEMetaData;

import solberel.util.PropertiesUtil;

public class JRunWebAppMetaData extends ServerJ2EEMetaData
{
    public JRunWebAppMetaData()
    {
        addAcronym("JRun");
    }

    /**
     * A root set through setFoundContextRoot overrides the configured one whenever it is non-null,
     * so passing null there falls back to contextRoot.
     */
    public String getContextRoot()
    {
        if (foundContextRoot != null)
        {
            return foundContextRoot;
        }
        return contextRoot;
    }

    public void setContextRoot(String contextRoot)
    {
        this.contextRoot = contextRoot;
    }

    public void setUriCharacterEncoding(String enc)
    {
        this.uriCharacterEncoding = enc;
    }

    /**
     * An empty encoding is turned into null and stored back, so callers only have to test for
     * null. The field defaults to "UTF-8", so null appears only after an explicit set to null or
     * to "".
     */
    public String getUriCharacterEncoding()
    {
        if (this.uriCharacterEncoding != null && this.uriCharacterEncoding.length() == 0)
        {
            this.uriCharacterEncoding = null;
        }
        return uriCharacterEncoding;
    }


    public void setFoundContextRoot(String root)
    {
        this.foundContextRoot = root;
    }

    public void setReload(Boolean reload)
    {
        this.reload = reload;
    }

    public Boolean getReload()
    {
        return reload;
    }

    public void setCompile(Boolean compile)
    {
        this.compile = compile;
    }

    public Boolean getCompile()
    {
        return compile;
    }

    public Boolean getLoadSystemClassesFirst()
    {
        return loadSystemClassesFirst;
    }

    public SessionConfigMetaData getSessionConfigMetaData()
    {
        return sessionConfigMetaData;
    }

    public void addVirtualMapping(VirtualMappingMetaData virtualMappingMetaData)
    {
        virtualMappingMetaData.setParent(this);
    }

    public List getVirtualMappingsList()
    {
        return virtualMappingMetaData;
    }

    /**
     * Returns the first entry whose resource path equals the argument exactly, or null if none
     * matches. Every entry must have a non-null resource path, because equals is called on it.
     */
    public VirtualMappingMetaData getVirtualMapping(String resourcePath)
    {
        VirtualMappingMetaData mapping = null;
        for (Iterator iterator = getVirtualMappingsList().iterator();
                iterator.hasNext();)
        {
            VirtualMappingMetaData vd = (VirtualMappingMetaData) iterator.next();
            if (vd.getResourcePath().equals(resourcePath))
            {
                mapping = vd;
                break;
            }
        }
        return mapping;
    }

    /**
     * Uses the same first-exact-match search as getVirtualMapping, then calls remove on that
     * entry, so at most one mapping is affected per call.
     */
    public void removeVirtualMapping(String resourcePath)
    {
        VirtualMappingMetaData mapping = null;
        for (Iterator iterator = getVirtualMappingsList().iterator();
                iterator.hasNext();)
        {
            VirtualMappingMetaData vd = (VirtualMappingMetaData) iterator.next();
            if (vd.getResourcePath().equals(resourcePath))
            {
                mapping = vd;
                break;
            }
        }

        if (mapping != null)
        {
            mapping.remove();
        }

    }

    /**
     * The result is a TreeMap ordered by VirtualMappingComparator, so longer resource paths come
     * first. If two entries share a resource path, the later one's system path replaces the
     * earlier one.
     */
    public Map getVirtualPathMappings()
    {
        List mergedPath = virtualMappingMetaData;
        Map map = VirtualMappingMetaData.toMap(mergedPath);

        return map;
    }

    public void setSessionConfigMetaData(SessionConfigMetaData sessionConfigMetaData)
    {
        this.sessionConfigMetaData = sessionConfigMetaData;
        this.sessionConfigMetaData.setParent(this);
    }

    /**
     * Only the system paths are expanded; resource paths are left as written. Each expanded value
     * is written back to its mapping, so a second call runs on the already expanded text.
     */
    public void substituteVariables(Properties vars)
    {
        if (virtualMappingMetaData != null)
        {
            for (Iterator iterator = virtualMappingMetaData.iterator(); iterator.hasNext(); )
            {
                VirtualMappingMetaData md = (VirtualMappingMetaData) iterator.next();
                String value = PropertiesUtil.expandDynamicVariables(md.getSystemPath(), null, vars);
                md.setSystemPath(value);
            }
        }

    }

    /**
     * When create is false this may return null. When create is true, a missing session config is
     * built and attached, so the result is non-null.
     */
    public static SessionConfigMetaData getSessionConfig(
        JRunWebAppMetaData jrunData,
        boolean create)
    {
        SessionConfigMetaData sessionData = jrunData.getSessionConfigMetaData();
        if ((sessionData == null) && create)
        {
            sessionData = new SessionConfigMetaData();
            jrunData.setSessionConfigMetaData(sessionData);
        }
        return sessionData;
    }

    public boolean isEnableJRunWebServices()
    {
        return enableJRunWebServices;
    }

    public void setEnableJRunWebServices(boolean enableJRunWebServices)
    {
        this.enableJRunWebServices = enableJRunWebServices;
    }

    public String getCompiler()
    {
        return compiler;
    }

    public void setCompiler(String compiler)
    {
        this.compiler = compiler;
    }
    
    private String contextRoot;

    /**
     * Marked transient, so Java serialization does not keep it; only contextRoot would be
     * restored.
     */
    private transient String foundContextRoot;

    private Boolean compile;

    private Boolean reload;

    private String compiler;

    private String uriCharacterEncoding = "UTF-8";
    
    private Boolean loadSystemClassesFirst;

    private SessionConfigMetaData sessionConfigMetaData;

    private List virtualMappingMetaData = new ArrayList();

    /**
     * Web services are on by default, and stay on until set to false.
     */
    private boolean enableJRunWebServices = true ;
}
