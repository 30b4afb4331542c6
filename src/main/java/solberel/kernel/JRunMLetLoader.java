package solberel.kernel;

import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.ServiceNotFoundException;
import javax.management.loading.MLet;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 *
 * This class is responsible for loading JRun specific MBeans.
 *
 */

public class JRunMLetLoader {

  /**
   *
   * Load JRun specific MBeans
   *
   * @param server, which is the {@link javax.management.MBeanServer MBeanServer} used on this JVM
   * @param url, which is the URL location of the JRun specific {@link javax.management.loading.MLet MLet} file.
   *
   */

  public static void loadMLets(MBeanServer server, URL url) throws Exception {

    Logger logger = LoggerService.createDefaultLogger();

    if (logger.isDebugEnabled())
      logger.logDebug(RB.getString(JRunMLetLoader.class, "JRunMLetLoader.loadingMbeans"));

      // Use an MLet instance to load the MBeans specified in the MLet file.

      MLet mlet = new MLet();

      // The MLet is registered before getMBeansFromURL because an MLet creates its MBeans through
      // the server it is registered with. A second call on the same server fails because the name
      // service=JRunMLetLoader is already taken.
      server.registerMBean(mlet, new ObjectName(server.getDefaultDomain(), "service", "JRunMLetLoader"));
      Set mbeans = null;

      // An MLet file that names no MBeans throws ServiceNotFoundException. It is swallowed, so
      // mbeans stays null and nothing is logged.
      try {
        mbeans = mlet.getMBeansFromURL(url);
      } catch (ServiceNotFoundException snf) {
        // If no MBeans were found in the MLET file, no need to continue.
      }

      if (mbeans != null) {

        Iterator iter = mbeans.iterator();

        while (iter.hasNext()) {
          // Each element is either an ObjectInstance for a created MBean or a Throwable for one
          // that failed. Failures are logged, so one bad entry does not stop the rest. Wrapper
          // exceptions are tested before plain Throwable so that the wrapped cause is what gets
          // logged.
          Object result = iter.next();
          if (result instanceof RuntimeOperationsException)
            logger.logError(((RuntimeOperationsException)result).getTargetException());
          else if (result instanceof RuntimeErrorException)
            logger.logError(((RuntimeErrorException)result).getTargetError());
          else if (result instanceof MBeanException)
            logger.logError(((MBeanException)result).getTargetException());
          else if (result instanceof RuntimeMBeanException)
            logger.logError(((RuntimeMBeanException)result).getTargetException());
          else if (result instanceof Throwable)
            logger.logError((Throwable)result);
          else {
            ObjectInstance obj = (ObjectInstance)result;
            logger.logInfo(RB.getString(JRunMLetLoader.class, "JRunMLetLoader.loadedMbean", obj.getObjectName()));
          }
        }
      }

      if (logger.isDebugEnabled())
        logger.logDebug(RB.getString(JRunMLetLoader.class, "JRunMLetLoader.loadingComplete"));

  }
}
