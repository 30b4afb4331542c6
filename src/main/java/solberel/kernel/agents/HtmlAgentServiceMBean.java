/*
 * Management interface of the HTML adaptor agent service, covering agent class and name, listening
 * port, client limit, and user administration, where adding or removing a user may raise
 * ServiceException.
 */
package solberel.kernel.agents;

import solberel.kernel.ServiceException;
import solberel.kernel.ServiceMBean;

/**
 * The HTML adaptor agent service.
 */
public interface HtmlAgentServiceMBean extends ServiceMBean {

    public String getClasstype();
    public void setClasstype(String type);

    public String getAgentName();
    public void setAgentName(String name);

    public int getPort();
    public void setPort(int port);

    public int getMaxActiveClients();
    public void setMaxActiveClients(int max);

    public void setAdminUsers(String rawusers);

    public void addUser(String username, String password) throws ServiceException;
    public void removeUser(String username, String password) throws ServiceException;
}
