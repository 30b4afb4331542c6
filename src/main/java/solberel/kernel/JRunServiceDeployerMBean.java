/*
 * Management interface of the deployer of the server's own services: adding services by object
 * name, optionally at a position, registering event listeners, and driving init, start, stop and
 * destroy across them.
 */
package solberel.kernel;

/**
 * The deployer of the server's own services (SERVER-INF/jrun.xml).
 */
public interface JRunServiceDeployerMBean extends DeploymentServiceMBean {

    public void addService(String oname);
    public void addService(String oname, Integer pos);

    public void addEventListener(ServerEventListener listener, Object handback);
    public void removedEventListener(ServerEventListener listener);

    /**
     * This reports the status code of the named service.
     */
    public int getServiceStatus(String serviceName);

    public void shutdownServices();

    public void initServices() throws Exception;
    public void startServices() throws Exception;
    public void stopServices() throws Exception;
    public void destroyServices() throws Exception;
}
