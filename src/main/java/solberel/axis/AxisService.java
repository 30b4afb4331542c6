/*
 * JRun service module that hosts an Apache Axis engine inside a web application. init points Axis
 * at the JRun server factory, compiler and jws class directory through system properties. start
 * installs the logging adapter, builds the AxisServer from server-config.wsdd in webInfPath, binds
 * it into JNDI where JRunServerFactory finds it, starts it and logs its deployed services; stop
 * and destroy undo these steps. Calls into Axis run with the web application's class loader as the
 * thread context loader, swapped by pushClassLoader and popClassLoader. setParentName and
 * setWebInfPath must be called before start.
 */
package solberel.axis;

import javax.management.ObjectName;
import javax.naming.Context;

import jrun.j2ee.J2EEModule;
import jrun.naming.JndiSecurityHelper;
import jrun.servlet.WebApplicationService;

import solberel.util.RB;

import org.apache.axis.AxisFault;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.Admin;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;

public class AxisService extends J2EEModule implements AxisServiceMBean {
    /**
     * Joined to parentName by getFullName to form the name used in log messages.
     */
    private static String serviceLastName = "AxisService";

    private String parentName;
    private String webInfPath;
    private AxisServer axisServer = null;
    /**
     * Context loader of the thread that first called pushClassLoader; every later popClassLoader
     * restores this same loader, whichever thread calls it.
     */
    private ClassLoader startupClassLoader = null;
    /**
     * Fetched once from the parent service, which must be a WebApplicationService or the cast
     * fails.
     */
    private ClassLoader webappClassLoader = null;
    /**
     * Left unassigned when listServices finds no services, so getAxisServices then returns null on
     * a first start or the list from an earlier start.
     */
    private String[] servicesList;

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public static String getServiceLastName() {
        return serviceLastName;
    }

    public static String getConfigFileLastName() {
        return "server-config.wsdd";
    }

    public String getParentName() {
        return parentName;
    }

    public String getWebInfPath() {
        return webInfPath;
    }
    
    public void setWebInfPath(String path) {
        webInfPath = path;
    }

    /**
     * For example, parent "app" gives "app.AxisService".
     */
    private String getFullName() {
        return parentName + "." + serviceLastName;
    }

    private void pushClassLoader() {
        if (null == startupClassLoader) {
            startupClassLoader = Thread.currentThread().getContextClassLoader();
        }

        if (null == webappClassLoader) {
            WebApplicationService webappService = (WebApplicationService)getParentService();
            webappClassLoader = webappService.getClassLoader();
        }
        
        // Classes that Axis loads through the context loader are then looked up in the web
        // application.
        Thread.currentThread().setContextClassLoader(webappClassLoader);
    }

    private void popClassLoader() {
        // Not nested: it always restores the startup loader, not whatever was current before the
        // matching push.
        Thread.currentThread().setContextClassLoader(startupClassLoader);
    }

    /**
     * Calls super.init(), then sets the AxisServerFactory, Compiler,
     * and web services directory.
     */
    public void init( ) throws Exception
    {
        updateStatus(1);

        // super.init runs first; the system properties set next are JVM-wide, so they apply to
        // every Axis engine in the process, not only this web application.
        super.init();

        // Default to *no* J2EE module behaviour
        setBindToJNDI(false);
        
        // Override the default AxisServerFactory
        System.setProperty("axis.ServerFactory","solberel.axis.JRunServerFactory");

        // Override the default Compiler
        System.setProperty("axis.Compiler", "solberel.compiler.AxisCompiler");

        // Specify where compiled jws files go
        System.setProperty("axis.jws.servletClassDir", "WEB-INF/jwsClasses");

    }

    /**
     * Calls super.start(), creates the AxisServer and stores it in the JNDI
     * naming context if not done yet, and starts the axis server.
     */
    public void start( ) throws Exception
    {
        updateStatus(2);

        super.start();

        // Installs the commons-logging adapter before the AxisServer is created, so Axis logging
        // goes to the JRun logger.
        Logging.setup();
       
        pushClassLoader();

        // Only the first start, or the first after destroy, creates and binds a server; a start
        // after stop reuses the existing one.
        if (null == axisServer) {
            // Create the server and attach its reference to JNDI

            FileProvider provider =
                new FileProvider(webInfPath, getConfigFileLastName());
            // Only the file under webInfPath is read, not a server-config.wsdd found on the
            // classpath.
            provider.setSearchClasspath(false);
            axisServer = new AxisServer(provider);

            if (null == axisServer) {
                throw new IllegalArgumentException(RB.getString(this, "AxisService.NullAxisService", getFullName()));
            }

            AxisServerReference reference = new AxisServerReference(axisServer);

            // Bound in the comp/env context, where JRunServerFactory looks it up; binding the same
            // name twice would fail, which the null check above prevents.
            Context enc = (Context)JndiSecurityHelper.getInitialContext(null).lookup("comp/env");
            enc.bind("AxisServer", reference);
        }
       
        axisServer.start();

        // listServices pushes and pops the loader itself, so the pop below restores the same
        // startup loader again.
        listServices();
        
        popClassLoader();

        updateStatus(3);
    }

    public void stop( ) throws Exception
    {
        updateStatus(4);

        super.stop();

        pushClassLoader();

        // Requires a prior start; after destroy axisServer is null.
        axisServer.stop();

        popClassLoader();

        updateStatus(5);
    }

    /**
     * Removes (undeploys) the AxisService from the ServletEngineService.
     * Removes the AxisServer from the JNDI naming context.
     */
    public void destroy( ) throws Exception
    {
        // Remove the service from the service within we are deployed,
        // giving it a chance to clean up.

        ObjectName objectName = new ObjectName("ServletEngineService:service=" + parentName);
        // Arguments for an MBean call of removeService on the parent servlet engine service,
        // passing this module typed as solberel.kernel.ServiceMBean.
        Object[] params = new Object[1];
        params[0] = this;
        String[] types = new String[1];
        types[0] = "solberel.kernel.ServiceMBean";

        invokeMethod(objectName, "removeService", params, types);

        pushClassLoader();

        Context jndiContext = JndiSecurityHelper.getInitialContext(null);
        // Same name that start bound: the comp/env context plus AxisServer.
        jndiContext.unbind("comp/env/AxisServer");

        popClassLoader();
        // Clearing the reference makes the next start build and bind a fresh server.
        axisServer = null;

        updateStatus(0);
    }

    /**
     * Only logs the restart request.
     */
    public void restart() {
        getLogger().logDebug(RB.getString(this, "AxisService.Restart", getFullName()));
    }

    /**
     * Lists the services handled by axis and prints them.
     */
    private void listServices() throws Exception {
        getLogger().logInfo(RB.getString(this, "AxisService.ListServicesHeader", getParentName()));

        pushClassLoader();
        // The engine's deployed configuration comes back as a WSDD DOM, parsed here to read each
        // service's qualified name.
        Document domDocument = Admin.listConfig(axisServer);
        WSDDDocument wsddDoc = new WSDDDocument(domDocument);
        WSDDService[] services = wsddDoc.getDeployment().getServices();

        if (0 == services.length) {
            getLogger().logInfo(RB.getString(this, "AxisService.ListServiceNoEntries"));
        } else {
            servicesList = new String[services.length];
        }

        for (int i = 0; i < services.length; ++i) {
            // Only the local part of the qualified name is kept; a service whose QName has local
            // part "Version" is listed as "Version".
            servicesList[i] = services[i].getQName().getLocalPart();
            getLogger().logInfo(RB.getString(this, "AxisService.ListServiceEntry", servicesList[i]));
        }

        popClassLoader();
    }

    public String[] getAxisServices( ) {
        // Returns the stored array itself, not a copy.
        return(servicesList);
    }

    /**
     * Lists the current configuration of the axis server.
     */
    public String listConfiguration() throws AxisFault {
        getLogger().logDebug(RB.getString(this, "AxisService.ListConfiguration", getFullName()));
        pushClassLoader();
        Document document = Admin.listConfig(axisServer);
        // The configuration is returned as serialized XML text.
        String result = XMLUtils.DocumentToString(document);
        popClassLoader();
        return result;
    }

    /**
     * Only logs the start request.
     */
    public void startWebService(String serviceName) {
        getLogger().logDebug(RB.getString(this, "AxisService.StartWebService", serviceName, getFullName()));
    }

    /**
     * Only logs the stop request.
     */
    public void stopWebService(String serviceName) {
        getLogger().logDebug(RB.getString(this, "AxisService.StopWebService", serviceName, getFullName()));
    }
}
