/*
 * Management interface shared by every service: name, domain, parent, JNDI binding and
 * deactivation flags, status updates, server name, the underlying service object and the logger.
 */
package solberel.kernel;

import javax.naming.NamingException;

import solberel.logger.Logger;

/**
 * The management interface shared by all services of the server.
 */
public interface ServiceMBean extends Service {

    public String getName();
    public void setName(String name);

    public String getDomainName();
    public void setDomainName(String domainName);

    public ServiceMBean getParentService();
    public void setParentService(ServiceMBean parentService);

    public boolean getBindToJNDI();
    public void setBindToJNDI(boolean bind);

    public boolean getDeactivated();
    public void setDeactivated(boolean deactivated);

    /**
     * updateStatus uses the same codes that Service.getStatus returns, from 0 initializing to 5
     * stopped.
     */
    public void updateStatus(int newStatus);

    public void bind() throws NamingException;
    public void unbind() throws NamingException;

    public String getServerName();

    public Object getJRunService();

    public Logger getLogger();
}
