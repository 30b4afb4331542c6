/*
 * Declares getter and setter pairs for each setting of the service wrapper: the adapter type and
 * server name, the JMS context factory name and URL, the four default factory names, and the
 * default transport. JRunMQServiceWrapper binds the plain queue and topic factories under the QCF
 * and TCF names and skips a name left null.
 */
package jrun.jms.wrapper;

import solberel.kernel.ServiceMBean;

/**
 * The settings of the JMS service wrapper in the server descriptor.
 */
public interface JRunMQServiceWrapperMBean extends ServiceMBean
{
    public void setAdapterType(String type);

    public String getAdapterType();

    public void setAdapterServerName(String name);

    public String getAdapterServerName();

    public void setJMSContextFactoryName(String name);

    public String getJMSContextFactoryName();

    public void setJMSUrl(String url);

    public String getJMSUrl();

    public void setDefaultQCFName(String name);

    public String getDefaultQCFName();

    public void setDefaultTCFName(String name);

    public String getDefaultTCFName();

    public void setDefaultXAQCFName(String name);

    public String getDefaultXAQCFName();

    public void setDefaultXATCFName(String name);

    public String getDefaultXATCFName();

    public void setDefaultTransport(String name);

    public String getDefaultTransport();
}
