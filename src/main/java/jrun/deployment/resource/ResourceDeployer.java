/*
 * Reads resource definitions from SERVER-INF/jrun-resources.xml at startup and deploys them. It
 * registers and starts one managed service per datasource, sets up JMS connection factories and
 * destinations, creates mail sessions through the mail service found in JNDI, and creates URL
 * resources. The parsed definitions are kept in one shared metadata object, which the management
 * operations also read and change at runtime. Most add and remove operations change the live
 * resource first, then the in-memory metadata, and then write the whole document back to the file.
 * init must run before start, because start reads the file location that init finds.
 */
package jrun.deployment.resource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import jrun.deployment.resource.url.UrlResourceCreationException;
import jrun.deployment.resource.url.UrlResourceHelper;
import jrun.deployment.resource.url.UrlResourceValidationException;
import jrun.jms.wrapper.JMSWrapper;
import jrun.jms.wrapper.enterprise.JRunWrapperFactory;
import jrun.mail.MailServiceException;
import jrun.mail.MailServiceInterface;
import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * The JMS and mail management methods are synchronized on this instance; the datasource and URL
 * resource methods are not, though all of them use jrunResourcesMetaData.
 */
public class ResourceDeployer extends ServiceAdapter implements ResourceDeployerMBean {

    private ArrayList           datasources = new ArrayList();

    /**
     * Set by init through the context class loader; it is null when the loader cannot find the
     * file, since ClassLoader.getResource returns null in that case.
     */
    private URL                 resourceFile;

    // keeps track of resources that are added while server is running
    private JRunResourcesMetaData jrunResourcesMetaData = null;

    public ResourceDeployer() {
    }

    public void init() throws Exception {
        String serverName = (String)server.invoke(new ObjectName(getDomainName(), "service", "JRunServer"),
                "getServerName", null, null);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        resourceFile = classLoader.getResource("SERVER-INF/jrun-resources.xml");
    }

    /**
     * The deploy steps run in a fixed order: datasources, JMS connection factories, mail sessions,
     * JMS destinations, then URL resources. An exception that escapes one step skips all the later
     * ones.
     */
    public void start() throws Exception {
        try {
            // A parse failure is only logged, and start continues with the newly created metadata
            // object, so the deploy steps below run over whatever that object holds.
            jrunResourcesMetaData = new JRunResourcesMetaData();
            jrunResourcesMetaData.importXML(resourceFile);
        } catch (Exception e) {
            String message =  RB.getString(
                    this, "ResourceDeployer.parseException");
            getLogger().logError(message, e);
        }

        startDataSources();
        deployJMSConnectionFactories();

        // Setup the mail service for the server
        createMailSessions();

        deployJMSDestinations();
        createUrlResources();
    }

    /**
     * A validation failure is logged as a warning and a creation failure as an error, and in both
     * cases the loop moves on to the next entry; any other exception ends the loop and start.
     */
    private void createUrlResources() throws Exception {
        Iterator i = jrunResourcesMetaData.getUrlResources();
        while (i.hasNext()) {
            UrlResourceMetaData urlMetaData = null;
            try {
                urlMetaData = (UrlResourceMetaData)i.next();
                UrlResourceHelper.createUrlResource(urlMetaData);
            }
            catch (UrlResourceValidationException urve) {
                String message = RB.getString(this,
                                "ResourceDeployer.url.validateUrlResourceFailed",
                                (urlMetaData != null) ? urlMetaData.getJndiName() : "");
                getLogger().logWarning(message);
            }
            catch (UrlResourceCreationException urce) {
                String message = RB.getString(this,
                     "ResourceDeployer.url.createUrlResourceFailed",
                     (urlMetaData != null) ? urlMetaData.getJndiName() : "", urce.getMessage());
                getLogger().logError(message);
            }
        }
    }

    /**
     * The mail service is looked up once for all sessions. If that name is not bound, no session
     * is created and only a debug message is logged. A MailServiceException for one session is
     * logged, and the remaining sessions are still created.
     */
    private void createMailSessions() throws Exception {
        try {
            MailServiceInterface service = (MailServiceInterface)
            JndiSecurityHelper.getInitialContext(null).lookup("jrun:service/MailService");
            Iterator i = jrunResourcesMetaData.getMailSessions();
            while (i.hasNext()){
                MailSessionMetaData mailSessionMetaData = (MailSessionMetaData)i.next();
                String jndiName = mailSessionMetaData.getJNDIName();
                try{
                    Properties properties = JmcHelper.toProperties(mailSessionMetaData);
                    service.createMailSession(jndiName, properties);
                } catch (MailServiceException mse) {
                    String message =  RB.getString(
                            this, "ResourceDeployer.mail.createSessionFailed", jndiName);
                    getLogger().logError(message,mse);
                }
            }
        } catch (NameNotFoundException nameNotFoundException) {
            String message =  RB.getString(
                    this, "ResourceDeployer.mail.serviceNotFound");
            getLogger().logDebug(message,nameNotFoundException);
        }
    }

    private void deployJMSConnectionFactories() throws Exception {
        Iterator i = jrunResourcesMetaData.getJMSConnectionFactories();
        while (i.hasNext()) {
            JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData =
                    (JmsConnectionFactoryMetaData)i.next();
            deployJMSConnectionFactory(jmsConnectionFactoryMetaData);
        }
    }

    private void deployJMSConnectionFactory(JmsConnectionFactoryMetaData
            jmsConnectionFactoryMetaData) throws Exception {
        // The returned wrapper is not kept; deployment relies only on what
        // getConnectionFactoryWrapper does when called.
        JRunWrapperFactory.getConnectionFactoryWrapper(jmsConnectionFactoryMetaData);
    }

    private void deployJMSDestinations() throws Exception {
        Iterator i = jrunResourcesMetaData.getJMSDestinations();
        while (i.hasNext()) {
            JmsDestinationMetaData jmsDestinationMetaData =
                    (JmsDestinationMetaData)i.next();

            deployJMSDestination(jmsDestinationMetaData);
        }
    }

    /**
    * Deploys the XML metadata specified in the JmsDestinationMetaData.
    */
    private void deployJMSDestination(JmsDestinationMetaData
            jmsDestinationMetaData) throws Exception {
        JRunWrapperFactory.setupDestination(jmsDestinationMetaData);
    }

    /*
     * Starts the datasource connection pool
     */
    private void startDataSources() throws Exception{

        Iterator i = jrunResourcesMetaData.getDataSources();

        // With no datasources configured, an info message is logged (only when info logging is on)
        // and nothing else happens.
        if (!i.hasNext()) {
            if (getLogger().isInfoEnabled()){
                String message =  RB.getString(
                        this, "ResourceDeployer.noDataSourcesConfigured");
                getLogger().logInfo(message);
            }
            return;
        }

        while (i.hasNext()) {

            DataSourceMetaData dataSourceMetadata = (DataSourceMetaData)i.next();

            // Each datasource is registered as an MBean named
            // DefaultDomain:service=JRunDataSource-<dbname>, so dbname sales gives
            // DefaultDomain:service=JRunDataSource-sales. If registration throws, the remaining
            // datasources are not started.
            ObjectInstance datasource = addDataSourceService(dataSourceMetadata);

            // Only a RuntimeMBeanException from start is caught: its target exception is logged
            // and the loop goes on, so one pool that fails to start does not stop the others.
            try {
                this.server.invoke(datasource.getObjectName(), "start", new Object[0], new String[0]);
            } catch (RuntimeMBeanException re) {
                Exception e = re.getTargetException();
                getLogger().logError(e.getMessage(), e);
            }
        }
    }

    public synchronized String[] getDestinationNames() throws Exception {
        List destinationNames = new ArrayList();
        Iterator iterator = jrunResourcesMetaData.getJMSDestinations();

        while (iterator.hasNext()) {
            JmsDestinationMetaData jmsDestinationMetaData = (JmsDestinationMetaData)iterator.next();
            destinationNames.add(jmsDestinationMetaData.getDestinationName());
        }

        String result[] = new String[destinationNames.size()];
        destinationNames.toArray(result);

        return result;
    }

    public synchronized Properties getDestinationProps(String destinationName) throws Exception {
        JmsDestinationMetaData jmsDestinationMetaData = jrunResourcesMetaData.getJMSDestinationByName(destinationName);
        Properties properties = JmcHelper.toProperties(jmsDestinationMetaData);

        return properties;
    }

    /**
     * Removes the destination named destinationName, then adds one built only from properties,
     * since destinationName is not passed on. Renaming therefore depends on the name held in
     * properties. If the add fails, the old destination stays removed.
     */
    public synchronized void setDestinationProps(String destinationName, Properties properties) throws Exception {
        removeDestination(destinationName);

        JmsDestinationMetaData jmsDestinationMetaData = JmcHelper.toJmsDestinationMetaData(properties);
        addDestination(jmsDestinationMetaData);
    }

    /**
     * The argument is written into the caller's Properties under destinationName before
     * conversion, so it overrides any value already there and the caller's object is changed.
     */
    public synchronized void addDestination(String destinationName, Properties properties) throws Exception {
        properties.setProperty("destinationName", destinationName);
        JmsDestinationMetaData jmsDestinationMetaData = JmcHelper.toJmsDestinationMetaData(properties);
        addDestination(jmsDestinationMetaData);
    }

    /**
     * The destination is deployed before it is recorded, so a deploy failure leaves both the
     * metadata and the file unchanged.
     */
    public synchronized void addDestination(JmsDestinationMetaData jmsDestinationMetaData) throws Exception {
        deployJMSDestination(jmsDestinationMetaData);

        jrunResourcesMetaData.addJMSDestination(jmsDestinationMetaData);

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    /**
     * The metadata is fetched first because its JNDI name is needed for the wrapper call. It is
     * removed from memory before the wrapper removal, so if the wrapper throws, the destination is
     * gone from the metadata but the file is not rewritten.
     */
    public synchronized void removeDestination(String destinationName) throws Exception {
        JMSWrapper jmsWrapper = JRunWrapperFactory.getJMSWrapper(this.getServerName());
        JmsDestinationMetaData jmsDestinationMetaData = jrunResourcesMetaData.getJMSDestinationByName(destinationName);

        jrunResourcesMetaData.removeJMSDestination(destinationName);

        jmsWrapper.removeDestination(destinationName, jmsDestinationMetaData.getJNDIName());

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    public synchronized String[] getConnectionFactoryNames() throws Exception {
        List connectionFactoryNames = new ArrayList();
        Iterator iterator = jrunResourcesMetaData.getJMSConnectionFactories();

        while (iterator.hasNext()) {
            JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = (JmsConnectionFactoryMetaData)iterator.next();
            connectionFactoryNames.add(jmsConnectionFactoryMetaData.getJNDIName());
        }

        String result[] = new String[connectionFactoryNames.size()];
        connectionFactoryNames.toArray(result);

        return result;
    }

    public synchronized Properties getConnectionFactoryProps(String jndiName) throws Exception {
        JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = jrunResourcesMetaData.getJMSConnectionFactoryByJNDIName(jndiName);
        Properties properties = JmcHelper.toProperties(jmsConnectionFactoryMetaData);

        return properties;
    }

    /**
     * Removes the old factory, then re-adds it under the jndiName from props when that value is
     * non-empty and differs ignoring case. For example, jms/A with props jndiName jms/B is
     * re-added as jms/B, while JMS/a keeps jms/A. If the add fails, the old factory stays removed.
     */
    public synchronized void setConnectionFactoryProps(String jndiName, Properties props) throws Exception {
        removeConnectionFactory(jndiName);

        String nameFromProps = props.getProperty("jndiName");
        if (nameFromProps != null && nameFromProps.length() > 0) {
            if (!nameFromProps.equalsIgnoreCase(jndiName)) {
                jndiName = nameFromProps;
            }
        }
        addConnectionFactory(jndiName, props);
    }

    /**
     * A name without the jms/ prefix gets one, so MyQCF becomes jms/MyQCF. The final name is
     * written back into the caller's props before conversion.
     */
    public synchronized void addConnectionFactory(String jndiName, Properties props) throws Exception {
        if (!jndiName.startsWith("jms/")) {
            jndiName = "jms/" + jndiName;
        }
        props.setProperty("jndiName", jndiName);
        JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = JmcHelper.toJmsConnectionFactoryMetaData(props);

        deployJMSConnectionFactory(jmsConnectionFactoryMetaData);

        jrunResourcesMetaData.addJMSConnectionFactory(jmsConnectionFactoryMetaData);

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    /**
     * The unbind uses the name with a leading jms/ cut off, so jms/MyQCF is unbound as MyQCF,
     * while the metadata is removed under the full name given. A name given without the prefix is
     * used unchanged for both.
     */
    public synchronized void removeConnectionFactory(String jndiName) throws Exception {
        String truncatedJndiName = jndiName;
        if (jndiName.startsWith("jms/")) {
            truncatedJndiName = jndiName.substring(4, jndiName.length());
        }

        JMSWrapper jmsWrapper = JRunWrapperFactory.getJMSWrapper(this.getServerName());
        Context jmsCtx = jmsWrapper.getJMSContext();
        jmsCtx.unbind(truncatedJndiName);

        jrunResourcesMetaData.removeJMSConnectionFactory(jndiName);

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    public synchronized String[] getMailSessionNames() throws Exception {
        List mailSessionNames = new ArrayList();
        Iterator iterator = jrunResourcesMetaData.getMailSessions();

        while (iterator.hasNext()) {
            MailSessionMetaData mailSessionMetaData = (MailSessionMetaData)iterator.next();
            mailSessionNames.add(mailSessionMetaData.getJNDIName());
        }

        String result[] = new String[mailSessionNames.size()];
        mailSessionNames.toArray(result);

        return result;
    }

    public synchronized Properties getMailSessionProps(String name) throws Exception {
        Properties properties = null;
        Iterator iterator = jrunResourcesMetaData.getMailSessions();

        // The loop finds a match by case-insensitive JNDI name and fills properties from it; null
        // is returned when no session matches.
        while (iterator.hasNext()) {
            MailSessionMetaData mailSessionMetaData = (MailSessionMetaData)iterator.next();
            if (mailSessionMetaData.getJNDIName().equalsIgnoreCase(name)) {
                properties = JmcHelper.toProperties(mailSessionMetaData);
                break;
            }
        }

        return properties;
    }

    /**
     * Uses the same remove-then-add scheme as setConnectionFactoryProps, except that no jms/
     * prefix is added to the name.
     */
    public synchronized void setMailSessionProps(String name, Properties props) throws Exception {
        removeMailSession(name);

        String nameFromProps = props.getProperty("jndiName");
        if (nameFromProps != null && nameFromProps.length() > 0) {
            if (!nameFromProps.equalsIgnoreCase(name)) {
                name = nameFromProps;
            }
        }
        addMailSession(name, props);
    }

    public synchronized void addMailSession(String name, Properties props) throws Exception {
        props.setProperty("jndiName", name);
        MailSessionMetaData mailSessionMetaData = JmcHelper.toMailSessionMetaData(props);
        addMailSession(mailSessionMetaData);
    }

    /**
     * The mail service is looked up on every call, and a failed lookup propagates here, unlike at
     * startup, where it is only logged. The session is created before it is recorded, so a failure
     * leaves the metadata and the file unchanged.
     */
    public synchronized void addMailSession(MailSessionMetaData mailSessionMetaData) throws Exception {
        MailServiceInterface mailService = (MailServiceInterface) JndiSecurityHelper.getInitialContext(null).lookup("jrun:service/MailService");
        Properties properties = JmcHelper.toProperties(mailSessionMetaData);
        mailService.createMailSession(mailSessionMetaData.getJNDIName(), properties);

        jrunResourcesMetaData.addMailSession(mailSessionMetaData);

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    /**
     * The mail service removes the session before the metadata does; if the service call throws,
     * the session stays recorded and the file is left as it was.
     */
    public synchronized void removeMailSession(String jndiName) throws Exception {
        MailServiceInterface mailService = (MailServiceInterface) JndiSecurityHelper.getInitialContext(null).lookup("jrun:service/MailService");
        mailService.removeMailSession(jndiName);

        jrunResourcesMetaData.removeMailSession(jndiName);

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    /**
     * Builds the metadata, applies the encryption defaults, records it, and calls exportDocument
     * on the datasource entry, all before the MBean is registered and started. A start failure is
     * logged and rethrown, but by then the datasource is already recorded and its MBean
     * registered.
     */
    public void createDataSource(Properties properties) throws Exception {
        DataSourceMetaData dataSourceMetaData = JmcHelper.toDataSourceMetaData(properties);

        setDefaultEncryption(properties,dataSourceMetaData);

        jrunResourcesMetaData.addDataSource(dataSourceMetaData);

        dataSourceMetaData.exportDocument();

        ObjectInstance instance = addDataSourceService(dataSourceMetaData);

        try {
            this.server.invoke(instance.getObjectName(), "start", new Object[0], new String[0]);
        } catch (RuntimeMBeanException re) {
            Exception e = re.getTargetException();
            getLogger().logError(e.getMessage(), e);
            throw re;
        }
    }


    /**
     * Builds the ObjectName the same way addDataSourceService does, so dbname must match the one
     * used at creation. A failure in stop (its target exception is rethrown) or in unregisterMBean
     * ends the method before the metadata or the file changes.
     */
    public void removeDataSource(String dbname) throws Exception {
        ObjectName objectName = new ObjectName("DefaultDomain:service=JRunDataSource-" + dbname);

        try {
            this.server.invoke(objectName, "stop", new Object[0], new String[0]);
        } catch (RuntimeMBeanException re) {
            Exception e = re.getTargetException();
            getLogger().logError(e.getMessage(), e);
            throw e;
        }

        try {
            this.server.unregisterMBean(objectName);
        } catch (Exception e) {
            getLogger().logError(e.getMessage(), e);
            throw e;
        }

        jrunResourcesMetaData.removeDataSource(dbname);

        // Flush the settings to jrun-resources.xml
        jrunResourcesMetaData.exportDocument();
    }

    /**
     * Creates a jrun.sql.management.DataSourceService MBean and passes the metadata to its
     * constructor under the declared type jrun.sql.pool.JDBCPoolMetaData. The service is only
     * registered here; callers invoke start themselves. A creation failure, such as a name that is
     * already registered, is logged and rethrown.
     */
    public ObjectInstance addDataSourceService(DataSourceMetaData dataSourceMetaData) throws Exception {

        String dbname = dataSourceMetaData.getDbname();
        ObjectName objectName = new ObjectName("DefaultDomain:service=JRunDataSource-" + dbname);
        String className = "jrun.sql.management.DataSourceService";
        ObjectInstance instance = null;

        try {
            instance =
                    server.createMBean(className, objectName,
                    new Object[] {
                dataSourceMetaData
                    }, new String[] {
                "jrun.sql.pool.JDBCPoolMetaData"
                    });
        } catch (Exception ine) {
            getLogger().logError(ine.getMessage(), ine);
            throw ine;
        }
        return instance;
    }


    /**
     * Unlike the other name lists, this returns null rather than an empty array when no URL
     * resources are configured.
     */
    public String[] getUrlResourceNames() throws Exception {
        String[] resultNameList= null;
        Iterator i = jrunResourcesMetaData.getUrlResources();
        if (i!=null && i.hasNext()) {
            Vector vecNames = new Vector();
            while (i.hasNext()) {
                vecNames.add(((UrlResourceMetaData)i.next()).getJndiName());
            }
            resultNameList = (String[])vecNames.toArray(new String[vecNames.size()]);
        }

        return resultNameList;
    }

    public Properties getUrlResourceProps(String strUrlName) throws Exception {
        Properties propsResult = null;
        UrlResourceMetaData urlMetaData = jrunResourcesMetaData.getUrlResourceByName(strUrlName);
        if (urlMetaData!=null) {
            propsResult = JmcHelper.toProperties(urlMetaData);
        }

        return propsResult;
    }

    /**
     * removeUrlResource ignores an unknown name, so with a new strJndiName this works as a plain
     * add.
     */
    public void setUrlResourceProps(String strJndiName, Properties props) throws Exception {
        removeUrlResource(strJndiName);
        String nameFromProps = props.getProperty("jndiName");
        if (nameFromProps != null && nameFromProps.length() > 0) {
            if (!nameFromProps.equalsIgnoreCase(strJndiName)) {
                strJndiName = nameFromProps;
            }
        }
        addUrlResource(strJndiName, props);
    }

    /**
     * The resource is created before it is recorded, so a validation or creation failure leaves
     * the metadata and the file unchanged.
     */
    public void addUrlResource(String strJndiName, Properties props) throws Exception {
        props.setProperty("jndiName", strJndiName);
        UrlResourceMetaData urlMetaData = JmcHelper.toUrlResourceMetaData(props);
        UrlResourceHelper.createUrlResource(urlMetaData);

        // add to the global ResourceMetaData and flush the settings to jrun-resources.xml
        jrunResourcesMetaData.addUrlResource(urlMetaData);
        jrunResourcesMetaData.exportDocument();
    }

    public void removeUrlResource(String strUrlName) throws Exception {
        // An unknown name is ignored; otherwise the removal is flushed to jrun-resources.xml.
        UrlResourceMetaData urlMetaData = jrunResourcesMetaData.getUrlResourceByName(strUrlName);
        if (urlMetaData != null){
            UrlResourceHelper.destroyUrlResource(urlMetaData);
            jrunResourcesMetaData.removeUrlResource(urlMetaData);
            jrunResourcesMetaData.exportDocument();
        }
    }

    /**
     * The encrypted value is parsed with Boolean.valueOf, so only true in any letter case turns
     * encryption on, yes or 1 turn it off, and a missing value turns it on. A missing
     * encryptionClass defaults to jrun.security.JRunCrypterForTwofish.
     */
    private void setDefaultEncryption(Properties properties, DataSourceMetaData dataSourceMetaData){
        boolean encrypt=true;
        if (properties.getProperty("encrypted") != null) {
            encrypt = Boolean.valueOf(properties.getProperty("encrypted")).booleanValue();
            dataSourceMetaData.setEncrypted(encrypt);
        } else {
            dataSourceMetaData.setEncrypted(true);
        }
        if (properties.getProperty("encryptionClass") != null) {
            dataSourceMetaData.setEncryptionClass(properties.getProperty("encryptionClass"));
        } else {
            dataSourceMetaData.setEncryptionClass("jrun.security.JRunCrypterForTwofish");
        }
    }
}
