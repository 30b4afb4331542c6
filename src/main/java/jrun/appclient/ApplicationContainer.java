/*
 * Deploys one application client module. The constructor only stores the module URL, the optional
 * alternate descriptor, the module name and the parsed metadata; init does the work. init copies
 * the module into a per-module directory under /tmp and writes the JRun descriptor into a META-INF
 * folder there. start and stop only change status. destroy unregisters the MBean and removes what
 * init created, so it relies on init having run first.
 */
package jrun.appclient;

import java.io.File;
import java.net.URL;

import javax.management.ObjectName;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.appclient.metadata.JRunApplicationClientMetaData;
import jrun.j2ee.J2EEModule;

import solberel.util.FileUtils;

public class ApplicationContainer extends J2EEModule implements ApplicationContainerMBean 
{
    public static final String OBJECT_NAME = "ApplicationContainer";

    /**
     * Parsed standard descriptor. init exports its attached JRun metadata, and its description and
     * display name back the MBean getters.
     */
    private ApplicationClientMetaData applicationClientMetaData;

    /**
     * Set by init and read by destroy: the per-module deploy directory, its META-INF subfolder and
     * the copied module.
     */
    private File directory;
    private File metaInfDirectory;
    private File appClient;
    private String javaModuleName;
    private URL altDDURL;
    private URL url;

    public ApplicationContainer(URL url,
                                URL altDDURL,
                                String javaModuleName, 
                                ApplicationClientMetaData applicationClientMetaData)
    {
        this.url = url;
        this.altDDURL = altDDURL;
        this.javaModuleName = javaModuleName;
        this.applicationClientMetaData = applicationClientMetaData;
    }

    public void init() throws Exception
    {
        updateStatus(1);
        // EJB references are resolved before any file is copied, so a failure here leaves nothing
        // on disk.
        resolveEJBLinks(applicationClientMetaData.getEJBRefs());

        //-------------------------------------------------------------
        // Create our deployment/class loading directory under /tmp
        //------------------------------------------------------------------            
        try 
        {
            StringBuffer buffer = new StringBuffer();            
            buffer.append(File.separator);
            buffer.append("tmp");
            buffer.append(File.separator);
            // The last extension is dropped only when a dot appears after the first character:
            // "client.jar" gives /tmp/client/ on Unix and "a.b.jar" gives /tmp/a.b/, while ".jar"
            // or "client" keep the whole name.
            if (javaModuleName.indexOf(".") > 0) 
            {
                buffer.append(javaModuleName.substring(0, javaModuleName.lastIndexOf(".")));
            }
            else
            {
                buffer.append(javaModuleName);
            }
            buffer.append(File.separator);

            directory = new File(buffer.toString());
            directory.mkdirs();
                                
            // Use the module name as the name of the deployed copy.
            File source = new File(url.getFile());
            String fileName = javaModuleName;
            // The copy keeps the full module name inside that directory, e.g.
            // /tmp/client/client.jar.
            appClient = new File( buffer.toString() + fileName);
                                
            // A packed archive is copied as one file, an exploded module as a directory tree.
            if (source.isFile()) 
            {                                    
                FileUtils.copyFile(source, appClient);                                
            } 
            else 
            {                                    
                FileUtils.copyDir(source, appClient);                                
            }

            if(altDDURL!=null)
            {
                // Copy the alt descriptor file
                File altDDSource = new File (altDDURL.getFile());
                // When an alternate descriptor is given, it is stored beside the copy under the
                // fixed name alt-dd.xml.
                File altDDTarget = new File( buffer.toString() + "alt-dd.xml");
                FileUtils.copyFile(altDDSource,altDDTarget);
            }
                                 
            // create a temporary META-INF directory for the
            // jrun-application-client.xml status/metadata
            buffer.append("META-INF");
            buffer.append(File.separator);
            // The buffer now holds the deploy directory plus META-INF, e.g. /tmp/client/META-INF/.
            metaInfDirectory = new File (buffer.toString());
            metaInfDirectory.mkdirs();                                
            
            JRunApplicationClientMetaData jrunMetaData = applicationClientMetaData.getJRunApplicationClientMetaData();
            buffer.append("jrun-application-client.xml");
            // The JRun metadata is pointed at /tmp/client/META-INF/jrun-application-client.xml and
            // given its DTD identifiers before exportDocument is called.
            jrunMetaData.setMetaDataSource(new File(buffer.toString()));
            jrunMetaData.setPublicID("-//Macromedia, Inc.//DTD jrun-application-client 4.0//EN");
            jrunMetaData.setSystemID("http://jrun.macromedia.com/dtds/jrun-application-client.dtd");
            jrunMetaData.exportDocument();                                                                                                                                                                                                                       
        } 
        catch (Exception ex) 
        {
            // The stack trace is printed and the same exception is rethrown, so the caller still
            // sees the failure.
            ex.printStackTrace();
            throw ex;
        }        
    }

    public void start() throws Exception
    {
        updateStatus(3);           
    }

    public void stop() throws Exception
    {        
        updateStatus(5);
    }
    
    public void destroy() throws Exception
    {
        // The ObjectName is built as domain:service=name, e.g. Default:service=client.jar.
        server.unregisterMBean(new ObjectName(getDomainName() + ":service=" + getName()));        
        // Delete the temporary META-INF directory
        metaInfDirectory.delete();
        
        // Mirrors the copy in init: a copied file is deleted directly, and a copied directory goes
        // through FileUtils.deleteDirectory.
        if (appClient.isFile())
        {
            appClient.delete();
        }
        else
        {
            FileUtils.deleteDirectory(appClient);
        }

        // Delete temp deploy directory
        directory.delete();                                                
        
        updateStatus(0);
    }
    
    public ApplicationClientMetaData getApplicationClientMetaData()
    {
        return this.applicationClientMetaData ;
    }

    public String getJavaModuleName()
    {
        return this.javaModuleName;
    }
    
    public String getDescription()
    {
        return this.applicationClientMetaData.getDescription();
    }
    
    public String getDisplayName()
    {
        return this.applicationClientMetaData.getDisplayName();
    }
    
    public void setApplicationClientMetaData(ApplicationClientMetaData value) 
    {
        this.applicationClientMetaData = value;
    }

    public void setJavaModuleName(String value)
    {
        this.javaModuleName = value;
    }
}
