/*
 * Describes one virtual mapping, which pairs a resource path with a system path. The static toMap
 * turns a collection of these mappings into a map from resource path to system path. The map is
 * ordered by VirtualMappingComparator, so lookups that walk it see longer, more specific paths
 * first.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import solberel.xml.XMLMetaData;

public class VirtualMappingMetaData extends XMLMetaData
{
    /**
     * A null collection gives back null rather than an empty map. Each element must be a
     * VirtualMappingMetaData, or the cast fails. When two elements share a resource path, the
     * later one's system path is kept.
     */
    public static Map toMap(Collection mappingData)
    {
        Map map = null;
        if (mappingData != null)
        {
            map = new TreeMap(new VirtualMappingComparator());
            for (Iterator iterator = mappingData.iterator(); iterator.hasNext(); )
            {
                VirtualMappingMetaData md = (VirtualMappingMetaData) iterator.next();
                map.put(md.getResourcePath(), md.getSystemPath());
            }
        }

        return map;
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public void setResourcePath(String path)
    {
        this.resourcePath = path;
    }


    public String getSystemPath()
    {
        return systemPath;
    }

    public void setSystemPath(String path)
    {
        this.systemPath = path;
    }

    private String resourcePath;
    private String systemPath;
}
