package solberel.resource;

import solberel.kernel.ServiceAdapter;

/**
 * Hands each service a resource manager rooted at the folder it names.
 */
public class ResourceService extends ServiceAdapter implements ResourceServiceMBean
{
    public ResourceManager createResourceManager(String root, ServiceAdapter owner)
    {
        // Each call makes a new manager, with no virtual mappings until the caller sets them.
        return new ResourceManager(root);
    }
}
