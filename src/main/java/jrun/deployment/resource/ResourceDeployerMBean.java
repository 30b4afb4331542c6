/*
 * Declares the management operations the resource deployer exposes as an MBean. Datasources can
 * only be created and removed. JMS connection factories, JMS destinations, mail sessions and URL
 * resources each get operations to list names, read properties, replace properties, add and
 * remove. Name arguments are JNDI names, except for destinations, which go by destination name.
 */
package jrun.deployment.resource;

import java.util.Properties;

import solberel.kernel.ServiceMBean;

public interface ResourceDeployerMBean extends ServiceMBean {
    /**
     * createDataSource takes every setting from properties, while removeDataSource takes the
     * dbname that forms the datasource's MBean name.
     */
    public void createDataSource(Properties properties) throws Exception;
    public void removeDataSource(String dbname) throws Exception;

    public String[] getConnectionFactoryNames() throws Exception;
    public Properties getConnectionFactoryProps(String jndiName) throws Exception;
    public void setConnectionFactoryProps(String jndiName, Properties props) throws Exception;
    public void addConnectionFactory(String jndiName, Properties props) throws Exception;
    public void removeConnectionFactory(String jndiName) throws Exception;

    public String[] getDestinationNames() throws Exception;
    public Properties getDestinationProps(String destinationName) throws Exception;
    public void setDestinationProps(String destinationName, Properties properties) throws Exception;
    public void addDestination(String destinationName, Properties properties) throws Exception;
    public void removeDestination(String destinationName) throws Exception;

    public String[] getMailSessionNames() throws Exception;
    public Properties getMailSessionProps(String name) throws Exception;
    public void setMailSessionProps(String name, Properties props) throws Exception;
    public void addMailSession(String name, Properties props) throws Exception;
    public void removeMailSession(String jndiName) throws Exception;

    public String[] getUrlResourceNames() throws Exception;
    public Properties getUrlResourceProps(String strUrlName) throws Exception;
    public void setUrlResourceProps(String strJndiName, Properties props) throws Exception;
    public void addUrlResource(String strJndiName, Properties props) throws Exception;
    public void removeUrlResource(String strUrlName) throws Exception;

}
