package solberel.kernel;

import java.net.URL;

/**
 * A service that deploys the services of an XML descriptor.
 */
public interface DeploymentServiceMBean extends ServiceMBean {

    /**
     * The descriptor whose services loadServices deploys.
     */
    public URL getURL();
    public void setURL(URL url);

    public void loadServices() throws Exception;
}
