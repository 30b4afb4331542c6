/*
 * JMX management interface for NetworkService settings, extending the thread-pool interface. It
 * exposes the port probe, and the timeout in whole seconds.
 */
package jrun.servlet.network;

import solberel.scheduler.ThreadPoolServiceMBean;

public interface NetworkServiceMBean extends ThreadPoolServiceMBean { 

    public void setBindAddress(String addr);
 
    public String getBindAddress();
  
    public void setPort(int port);
  
    public int getPort();

    public int getAvailablePort(int startPort, int portCount);

    public void setBacklog(int backlog) ;
  
    public int getBacklog();
    
    public void setTimeout(int seconds);
    
    public int getTimeout();

    void setInterface(String iface);

    String getInterface();

    void setSocketFactoryName(String className);

    String getSocketFactoryName();
}
