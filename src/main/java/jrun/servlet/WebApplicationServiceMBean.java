/*
 * Defines the management attributes and operations of a deployed web application service: its
 * name, context paths, document and web app roots, servlet mapping, metadata, session replication
 * and persistence, and descriptor persistence. WebApplication extends this interface, so every web
 * application carries these members too. WebApplicationFactory.create calls setWebAppRoot,
 * setWebAppName and setContextPath in that order on a new WebApplicationService before registering
 * it. The javadoc tags mark each member read-only or read-write, and most setters persist on
 * update. The flags use the boxed Boolean type, so callers must allow for a null value.
 */
package jrun.servlet;

import java.rmi.RemoteException;
import java.util.List;

import jrun.j2ee.J2EEModuleMBean;
import jrun.servlet.metadata.WebAppMetaData;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * The abstract modifier adds nothing on an interface, because every member is already public and
 * abstract; it extends both the configurable partition and J2EE module contracts.
 */
public abstract interface WebApplicationServiceMBean
   extends ConfigurableServicePartitionMBean, J2EEModuleMBean
{
   /**
    * @jmx:managed-attribute access="read-only"
    */
   public WebApplication getWebApplication();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setWebAppName(String webAppName);
   /**
    * @jmx:managed-attribute access="read-only"
    */
   public String getWebAppName();

   /**
    * @jmx:managed-attribute access="read-only"
    */
   public String getDescription();

   /**
    * @jmx:managed-attribute access="read-only"
    */
   public String getDisplayName();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setContextPath(String path);
   /**
    * @jmx:managed-attribute
    */
   public String getWholeContextPath();

   /**
    * Unlike its getter, this setter has no jmx tag. It is separate from setContextPath, which
    * receives the root WebApplicationFactory derives: empty for the root context app, otherwise a
    * form such as /myapp.
    */
   public void setWholeContextPath(String wholeContextPath);

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setCompile(java.lang.Boolean compile);
   /**
    * @jmx:managed-attribute
    */
   public java.lang.Boolean getCompile();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setDocumentRoot(String path);
   /**
    * @jmx:managed-attribute
    */
   public String getDocumentRoot();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setDirectoryBrowsing(java.lang.Boolean directoryBrowsing);
   /**
    * @jmx:managed-attribute
    */
   public java.lang.Boolean getDirectoryBrowsing();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setReload(java.lang.Boolean reload);
   /**
    * @jmx:managed-attribute
    */
   public java.lang.Boolean getReload();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setFileServing(java.lang.Boolean fileServing);
   /**
    * @jmx:managed-attribute
    */
   public java.lang.Boolean getFileServing();

   /**
    * @jmx:managed-attribute
    */
   public void setWebAppRoot(String webAppRoot);
   /**
    * @jmx:managed-attribute
    */
   public String getWebAppRoot();

   /**
    * @jmx:managed-attribute access="read-write"
    */
   public void setServletMapping(ServletMapping servletMapping);

   /**
    * @jmx:managed-attribute access="read-only"
    */
   public WebAppMetaData getWebAppMetaData();

   /**
    * @jmx:managed-attribute access="read-only"
    */
   public ServletEngine getServletEngine();

   /**
    * @jmx:managed-attribute access="read-write"
    */
   void setServletCheckInterval(long interval);

   /**
    * @jmx:managed-attribute access="read-only"
    */
   long getServletCheckInterval();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setSessionReplication(java.lang.Boolean on);
   /**
    * @jmx:managed-attribute access="read-only"
    */
   public java.lang.Boolean getSessionReplication();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setSessionReplicationBuddies(List buddies);
   /**
    * @jmx:managed-attribute
    */
   public List getSessionReplicationBuddies();

   /**
    * @jmx:managed-attribute access="read-write" persistPolicy="OnUpdate"
    */
   public void setSessionPersistence(java.lang.Boolean on);
   /**
    * @jmx:managed-attribute access="read-only"
    */
   public java.lang.Boolean getSessionPersistence();

   /**
    * @jmx:managed-operation
    */
   public void persistJRunWebXML() throws RemoteException;

   /**
    * @jmx:managed-operation
    */
   public void persistWebXML() throws RemoteException;

   /**
    * Has no jmx tag and no setter here, unlike getCompile, which is a read-write Boolean
    * attribute.
    */
   public String getCompiler();
}
