/*
 * Represents a deployed enterprise application as a J2EE module that owns a list of child modules
 * and drives their lifecycle. init, start and stop walk the list in insertion order and move the
 * application's own numeric status around the calls to the children. destroy tears the children
 * down, logging their failures instead of rethrowing them, and then unregisters the application's
 * MBean. The query methods filter the same list by component class and report names of the form
 * domain:service=name. The description and display name come from the metadata, so
 * setApplicationMetaData must run before those getters are used.
 */
package jrun.ea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;

import jrun.appclient.ApplicationContainer;
import jrun.connector.J2EEConnector;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.ejb.EJBContainer;
import jrun.j2ee.J2EEModule;
import jrun.servlet.WebApplicationService;

import solberel.kernel.Service;
import solberel.util.FileUtils;
import solberel.util.RB;

public class EnterpriseApplication extends J2EEModule implements EnterpriseApplicationMBean
{
  public static final String OBJECT_NAME = "EnterpriseApplication";

  /**
   * Holds the modules in the order they were added, and every lifecycle pass uses that order.
   */
  private ArrayList modules = new ArrayList();

  protected ApplicationMetaData applicationMetaData;

  public void addModule(J2EEModule j2eeModule)
  {
    modules.add(j2eeModule);
  }

  public void addModules(Collection j2eeModules)
  {
    modules.addAll(j2eeModules);
  }

  public void destroy() throws Exception
  {
    for (Iterator iterator = modules.iterator(); iterator.hasNext();)
    {
      try
      {
        Service j2eeModule = (Service) iterator.next();

        // Children whose status is 0, the value this class records once destroyed, are skipped.
        if (j2eeModule.getStatus() != 0)
          j2eeModule.destroy();
      }
      catch (Exception exception)
      {
        getLogger().logError(exception);
      }
    }

    getLogger().logInfo(RB.getString(this, "EnterpriseApplication.Unregistering", getName()));

    server.unregisterMBean(new ObjectName(getDomainName() + ":service=" + getName()));

    updateStatus(0);
  }

  public void setApplicationMetaData(ApplicationMetaData applicationMetaData)
  {
    this.applicationMetaData = applicationMetaData;
  }

  public ArrayList getAppClients()
  {
    return getDeployedComponentObjectNames(ApplicationContainer.class);
  }

  /**
   * getDeployedComponentObjectNames
   *
   * @param classType the Class type of the components
   * @return an ArrayList of object name strings
   */
  private ArrayList getDeployedComponentObjectNames(Class classType)
  {
    ArrayList returnList = new ArrayList();

    J2EEModule module;

    for (Iterator iterator = modules.iterator();
          iterator.hasNext(); )
    {
      module = (J2EEModule) iterator.next();

      // isInstance also matches subclasses, so modules of a subtype of the requested class are
      // reported too.
      if (classType.isInstance(module))
        returnList.add(module.getDomainName() + ":service=" + module.getName());
    }

    return returnList;
  }

  public ArrayList getEJBs()
  {
    return getDeployedComponentObjectNames(EJBContainer.class);
  }

  public List getEJBModules()
  {
    List ejbModules = new ArrayList();

    for (Iterator iterator = getModules(); iterator.hasNext();)
    {
      Object j2eeModule = iterator.next();

      if (j2eeModule instanceof EJBContainer)
        ejbModules.add(j2eeModule);
    }

    return ejbModules;
  }

    public Iterator getModules()
    {
        return modules.iterator();
    }

    public String getDescription()
    {
        // Throws NullPointerException if no metadata has been set.
        return (applicationMetaData.getDescription());
    }

    public String getDisplayName()
    {
        String display_name = applicationMetaData.getDisplayName();

        // For example, if the metadata has no display name, an application named foo reports foo.
        if(display_name == null) {
            display_name = getName();
        }
        return display_name;
    }                                        


        public ArrayList getRARs()
        {
                return getDeployedComponentObjectNames(J2EEConnector.class);
        }

    public ArrayList getWARs()
    {
      return getDeployedComponentObjectNames(WebApplicationService.class);
    }


 public void init()  throws Exception
 {
  updateStatus(1);

  for (Iterator iterator = modules.iterator(); iterator.hasNext(); )
  {
   Service j2eeModule = (Service) iterator.next();

   j2eeModule.init();
  }
 }

 public void start()  throws Exception
 {
  // Status is 2 while the children start and becomes 3 only after all of them finish postStart. An
  // exception from any child leaves the status at 2.
  updateStatus(2);

  for (Iterator iterator = modules.iterator(); iterator.hasNext(); )
  {
   Service j2eeModule = (Service) iterator.next();

   j2eeModule.start();
  }

  // every module is started before any of them gets postStart
  for (Iterator iterator = modules.iterator(); iterator.hasNext(); )
  {
   J2EEModule j2eeModule = (J2EEModule) iterator.next();

   j2eeModule.postStart();
  }

  updateStatus(3);
 }

 public void stop() throws Exception
 {
  updateStatus(4);

  for (Iterator iterator = modules.iterator(); iterator.hasNext(); )
  {
   Service j2eeModule = (Service) iterator.next();

   // Only modules at status 3, the value start records after postStart, are stopped. Modules that
   // never finished starting are left as they are.
   if (j2eeModule.getStatus() == 3)
    j2eeModule.stop();
  }

  updateStatus(5);
 }

 public void setName(String displayName, String deploymentOrigin)
 {
    // The origin and the display name are joined with #. For example, app.ear and Shop become
    // app.ear#Shop before encoding.
    setName(FileUtils.encode(deploymentOrigin + "#" + displayName));
 }
}
