/*
 * Management view of the resource service, which makes resource managers rooted at folders.
 */
package solberel.resource;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceMBean;

public interface ResourceServiceMBean extends ServiceMBean
{
    public ResourceManager createResourceManager(String root, ServiceAdapter owner);
}
