/*
 * Builds an ordered list of service ObjectNames from the deployment descriptor, creating each
 * service MBean through ServiceFactory, and drives the services through init, start, stop and
 * destroy via invokeOnServices. deployServices loads the services, runs init then start, and then
 * requires a valid LicenseService; a JVM shutdown hook later runs stop and destroy in reverse
 * order and releases the MBean server. Progress is announced to registered listeners as
 * ServerEvents with codes 0 to 3, and the last event is kept in a static field readable through
 * getServerStatus.
 */
package solberel.kernel;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import solberel.util.DocumentElement;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

/**
 * This class manages the life cycle of the solberel services. The services are
 * kept as an ordered list of object names.
 *
 */

public class JRunServiceDeployer extends DeploymentService 
									implements JRunServiceDeployerMBean, Runnable
{
	public static final String OBJECT_NAME = ":service=JRunServiceDeployer";
    public static final String LIFECYCLE_INIT    = "init";
    public static final String LIFECYCLE_START   = "start";
    public static final String LIFECYCLE_STOP    = "stop";
    public static final String LIFECYCLE_DESTROY = "destroy";
	/**
	 * Static, so it holds the last event fired by any instance; null until deployServices first
	 * runs.
	 */
	private static ServerEvent status;
    /**
     * Order here is the order of init and start; stop and destroy walk it backwards.
     */
    private ArrayList sortedServices = new ArrayList();
	private ArrayList serverEventListeners = new ArrayList();
	
	public JRunServiceDeployer() 
	{
		try
		{
			// The deployer itself is the hook thread, so run() performs the shutdown when the JVM
			// exits. NoSuchMethodError is caught so construction still succeeds on a runtime
			// without addShutdownHook.
			Runtime.getRuntime().addShutdownHook(new Thread(this));
		}
		catch(NoSuchMethodError ex)
		{
		}
	}

    /**
      * The deployServices method uses the DocumentElement to load the mbeans
      * and then run their appropriate life cycle.
	  *
	  * @param elementTree 	This is a vector of {@link solberel.util.DocumentElement} objects
	  * which compose the configuration document of some spec compliant deployment
      *
      */

    public void deployServices(Vector elementTree) throws Exception
    {
      // Event code 0 marks the start of deployment; code 1 is fired only after the license check
      // passes.
      status = new ServerEvent(server, 0);
      fireEvent(status);
		
      DocumentElement parent = null;
		
      // The first element of the tree is taken as the root; only its direct "service" children are
      // loaded. With an empty vector the parent stays null and no service is loaded.
      if(elementTree.size() > 0)
        parent = (DocumentElement) elementTree.elementAt(0);
		
      // Load MBeans that exist only in the deployment descriptor.
      loadMBeans(parent, elementTree);
		
      // Run the lifecycle for this vector of DocumentElements.
      startLifecycle();
		
      ObjectInstance oi = findObjectInstance("LicenseService");
		
      if(oi == null)
        throw new ServiceException(RB.getString(this, "JRunServiceDeployer.MissingLicenseService"));

      // The LicenseService must be of exactly this class name; a subclass or another
      // implementation is rejected.
      if(!"solberel.license.LicenseService".equals(oi.getClassName()))
        throw new ServiceException(RB.getString(this, "JRunServiceDeployer.InvalidLicenseService"));
		
      // isValid must return Boolean.TRUE; any other value ends deployment with a ServiceException,
      // after the services have already been started.
      Boolean valid = (Boolean)invokeMethod(oi.getObjectName(), "isValid", null, null);
		
      if(!valid.equals(Boolean.TRUE))
        throw new ServiceException(RB.getString(this, "JRunServiceDeployer.InvalidLicense"));
		
      status = new ServerEvent(server, 1);
      fireEvent(status);
    }
	
	public static ServerEvent getServerStatus() 
	{
		return status;
	}
	
	public void deployServices(DocumentElement parent, Vector elementTree) 
	{
		// Load MBeans that exist only in the deployment descriptor.
		loadMBeans(parent, elementTree);
	}
	
	private void loadMBeans(DocumentElement parent, Vector docElements)
	{
		Properties serverProps = null;
		
		try 
		{
            // Walks the elements from last to first and appends each match, so document services
            // A, B, C enter sortedServices as C, B, A.
            for(int i = docElements.size() - 1; i >= 0; i--)
            {
                DocumentElement element = (DocumentElement)docElements.elementAt(i);
                DocumentElement elementParent = element.getParent();

                // Compared by identity with the given parent, so only direct children named
                // "service" qualify.
                if (parent != null && element.getName().equals("service") && parent == elementParent)
                {	
                    // Server properties are fetched once, on the first matching service, and
                    // reused for all attribute expansion.
                    if(serverProps == null)
                        serverProps = getServerProperties();

                    DocumentElement serviceClass = element.getElement("class");
                    DocumentElement serviceName = element.getElement("name");	
                    Vector children = element.getElements();
                    Vector attrs = element.getElements("attribute");
                    List attrList = buildAttributes(attrs, serverProps, server);
                    ObjectInstance svc = null;

                    try {
                        svc = ServiceFactory.createService(server, serviceName.getValue(), serviceClass.getValue(), attrList);
                    } catch (ServiceException ex) {
                        ex.printStackTrace();
                        // A service that ServiceFactory cannot create is reported and skipped; the
                        // rest still load.
                        continue;
                    }

                    try 
                    {
                        Object[] params = {element, children};
                        String[] types = {DocumentElement.class.getName(), Vector.class.getName()};
                        // Passes the service element and all its children to the MBean. A
                        // ReflectionException is ignored, any other failure is printed, and in
                        // both cases the service is still added to the list below.
                        JRunServiceDeployer.this.invokeMethod(svc.getObjectName(), "setChildElements", params, types);
                    }
                    catch (ReflectionException reflectionException)
                    {
                        // Services without setChildElements are silently skipped.
                    }
                    catch (Exception exception) 
                    {
                        exception.printStackTrace();
                    }

                    sortedServices.add(svc.getObjectName());
                }
            }
        }
		catch (Exception e) 
		{
            // Any other exception, for example from buildAttributes, ends the whole loop, so
            // services not yet visited are not loaded.
            getLogger().logError(e);
		}
    }

    public void addService(String oname) 
    {
        try
        {
            // Bare names gain the prefix, so "Foo" becomes ":service=Foo", an ObjectName with an
            // empty domain. The name is appended after all existing services.
            if(oname.indexOf(":service=") == -1)
                oname = ":service=" + oname;

            ObjectName serviceObjectName = new ObjectName(oname);
            sortedServices.add(serviceObjectName);
        }
        catch(Exception e)
        {
            getLogger().logError(RB.getString(JRunServiceDeployer.class,
                "JRunServiceDeployer.unableToAddService", oname), e);
        }
    }

    public void addService(String oname, Integer pos)
    {
        addService(oname, pos.intValue());
    }

    public void addService(String oname, int pos) 
    {
        try
        {
            if(oname.indexOf(":service=") == -1)
                oname = ":service=" + oname;

            // A malformed name throws here and is logged; the list is left unchanged.
            ObjectName serviceObjectName = new ObjectName(oname);
            ArrayList newServices = new ArrayList();

            synchronized(JRunServiceDeployer.class)
            {
                // Rebuilds the list one longer with the new name at pos. Trace for [A, B, C] and
                // pos 1: i=0 copies A, i=1 inserts the new name, i=2 and i=3 copy B and C, giving
                // [A, new, B, C]. Valid positions run from 0 to the current size.
                for(int i = 0; i <= this.sortedServices.size(); ++i)
                {
                    if(i < pos)
                        newServices.add(this.sortedServices.get(i));
                    else 
                        if(i == pos)
                            newServices.add(serviceObjectName);
                        else
                            newServices.add(this.sortedServices.get(i-1));
                }

                // A new list replaces the old one rather than being edited in place, while the
                // class lock is held.
                this.sortedServices = newServices;
            }
        }
        catch(Exception e)
        {
            getLogger().logError(RB.getString(JRunServiceDeployer.class,
                "JRunServiceDeployer.unableToAddService", oname), e);
        }
    }
	
    /**
      * This method handles the start of the service cycle
      */

    private void startLifecycle() throws Exception {
        // Initialize all services
        // This kicks off the mbean life cycle.
        initServices();

        // Start all services
        startServices();
    }

    /** 
      * This method is invoked by the jvm a shutdown hook. It should be
	  * used to do orderly shutdown of mbeans that support the stop and destroy
	  * state of the solberel life cycle.
	  */
    public void run()
    {
        // Shutdown hook entry point; runs when the JVM exits.
        shutdownServices();
    }
    
	/** 
	  * This method handles any mbeans which have the ServiceAdapter
	  * support for the shutdown lifecycle.
      */
    public void shutdownServices()
    {
    	// Event code 2 marks the start of shutdown; code 3 is fired after the MBean server is
    	// released.
    	status = new ServerEvent(server, 2);
    	fireEvent(status);
		
        // stop services
        try 
		{
        	// Stop and destroy sit in separate try blocks, so a failure in stop still lets destroy
        	// run.
        	stopServices();
        }
		catch(Exception re) 
		{
            getLogger().logError(re.getMessage(), re);
        }
		
        // destroy services
        try 
		{
			destroyServices();
        }
		catch(Exception re) 
		{
            getLogger().logError(re.getMessage(), re);
        }
		
        // release the MBean server
        try 
		{
			// Releasing the server is last because destroy needs the server to unregister each
			// MBean; failures here are ignored.
			MBeanServerFactory.releaseMBeanServer(server);
        }
		catch(Exception fe) 
		{
        }
		
        status = new ServerEvent(server, 3);
        fireEvent(status);
    }
    
    public void initServices() throws Exception {
        invokeOnServices(this, sortedServices, LIFECYCLE_INIT);
    }

    public void startServices() throws Exception {
        invokeOnServices(this, sortedServices, LIFECYCLE_START);
    }

    public void stopServices() throws Exception {
        invokeOnServices(this, sortedServices, LIFECYCLE_STOP);
    }

    public void destroyServices() throws Exception {
        invokeOnServices(this, sortedServices, LIFECYCLE_DESTROY);
    }

    public int getServiceStatus(String serviceName) {
        try {
        	Service s = findService(serviceName);
        
            if (s == null) {
                // -1 stands for a service not found or a failed lookup, keeping it apart from real
                // status codes.
                return -1;
            }
            
            return s.getStatus();
        } catch (ServiceException e) {
            getLogger().logError(e.getMessage(), e);
            return -1;
        }
    }

    private void setServiceStatus(ObjectName svcName, int status) throws Exception
    {
          setServiceStatus(server, svcName, status);
    }
    
	public Service findService(String name) 
	throws ServiceException 
	{
		throw new ServiceException("This Method Not Implemented");
	}
    
    public Set findAllObjectInstances()
    {
        try 
		{
			// Matches every MBean name in the "DefaultDomain" domain; the result holds
			// ObjectNames, not ObjectInstances.
			ObjectName queryName = new ObjectName("DefaultDomain:*");
			return server.queryNames(queryName, null);
		}
		catch(MalformedObjectNameException mfe)
		{
			getLogger().logError(mfe.getMessage(), mfe);
                } 
		
		return null;
	}
    
	public static void setServiceStatus(MBeanServer server, 
											ObjectName serviceName, 
											int status) 
		throws Exception
	{
		Object[] params = new Object[] {new Integer(status)};
        // int.class.toString() yields "int", the JMX signature name for a primitive int parameter.
        String[] types = new String[] {int.class.toString()};
        server.invoke(serviceName, "updateStatus", params, types);
	}
	
	public static int getServiceStatus(MBeanServer server, ObjectName serviceName)
		throws Exception 
	{
        // The MBean's getStatus result is cast to Integer, so it must return an int or Integer.
        return ((Integer) server.invoke(serviceName, "getStatus", null, null)).intValue();
    }
	
	public static boolean isServiceDeactivated(MBeanServer server, ObjectName serviceName)
		throws Exception 
	{
        return ((Boolean) server.invoke(serviceName, "getDeactivated", null, null)).booleanValue();
    }
	
    public static void invokeOnServices(ServiceAdapter parent,
                                        ArrayList list,
                                        String method) 
	{
        Iterator iterator = list.iterator();
		
		// Stop and destroy walk a reversed copy, so services shut down in the reverse of their
		// start order.
		if ("stop".equals(method) || "destroy".equals(method)) 
		{
            ArrayList reversed = new ArrayList();
            for (int i = list.size() - 1; i >= 0; i--) 
			{
                reversed.add(list.get(i));
            }
            iterator = reversed.iterator(); 
        }
		
        while (iterator.hasNext()) 
		{
            ObjectName serviceName = (ObjectName)iterator.next();
            try 
			{
				// Status codes follow the steps below: 0 initializing, 1 initialized, 2 starting,
				// 3 started, 4 stopping, 5 stopped.
				int status = getServiceStatus(parent.requestServer(), serviceName);
				
				if (LIFECYCLE_INIT.equals(method)) 
				{
					setServiceStatus(parent.requestServer(), serviceName, 0);
                }
				else if (LIFECYCLE_START.equals(method)) 
				{
					// Only services that finished init (status 1) and are not deactivated are
					// started; the rest are skipped.
					if (status != 1 || isServiceDeactivated(parent.requestServer(), serviceName)) 
					{
                        continue;
                    }
                    
                    //bind() is a SolbeRel idiom.
                    setServiceStatus(parent.requestServer(), serviceName, 2);
					// bind is invoked after the status becomes 2 and before the standard start
					// method.
					parent.invokeMethod(serviceName, "bind", null, null);
                } 
				else if (LIFECYCLE_STOP.equals(method)) 
				{
					// Only started services (status 3) are stopped; unbind runs before the
					// standard stop method.
					if (status != 3) 
					{
                        continue;
                    }
                    
                    //unbind() is a SolbeRel idiom.
                    setServiceStatus(parent.requestServer(), serviceName, 4);				
					parent.invokeMethod(serviceName, "unbind", null, null);
                } 
				else if (LIFECYCLE_DESTROY.equals(method)) 
				{
					// Destroy applies to stopped services (5) and to services initialized but
					// never started (1), such as deactivated ones.
					if (status != 5 && status != 1) 
					{
                        continue;
                    }
					
                }
				
				if(parent.getLogger().isDebugEnabled())
                {
                	parent.getLogger().logDebug(RB.getString(JRunServiceDeployer.class,
					 				"JRunServiceDeployer.Invoking", method,
                                    serviceName.getKeyProperty("service")));
                }
				                
                //Invoke the standard lifecycle method.                
				parent.invokeMethod(serviceName, method, null, null);
                
                //Do some cleanup.
                if (LIFECYCLE_INIT.equals(method)) 
				{
					// The final status is set only after the lifecycle method returns; if it
					// throws, the service keeps its intermediate status (0, 2 or 4) and later
					// phases skip it.
					setServiceStatus(parent.requestServer(), serviceName, 1);
                } 
				else if (LIFECYCLE_START.equals(method)) 
				{
					setServiceStatus(parent.requestServer(), serviceName, 3);
                } 
				else if (LIFECYCLE_STOP.equals(method)) 
				{
					setServiceStatus(parent.requestServer(), serviceName, 5);
                }
				else if(LIFECYCLE_DESTROY.equals(method)) 
				{                    
                    try
					{
                    	// A destroyed service is removed from the MBean server; unregister
                    	// failures are ignored.
                    	parent.requestServer().unregisterMBean(serviceName);
                    }
					catch(Exception e)
					{
                    }
				}
			}
            catch (Exception ex) 
			{
                // One service's failure is logged and the loop continues with the next service.
                parent.getLogger().logError(ex.getMessage(), ex);
            }
        }
    }

    public static List buildAttributes(Vector attrs, Properties serverProps, MBeanServer server) throws Exception 
	{
        List list = new ArrayList();
        for(int n=0; n<attrs.size(); n++)
		{
            DocumentElement attrElement = (DocumentElement)attrs.elementAt(n);
            DocumentElement attrName = attrElement.getElement("name");
			
            DocumentElement attrType = attrElement.getElement("type");
            // Attributes without a name child are skipped. With a type child the value is built as
            // a nested object; otherwise it is the element text with dynamic variables expanded
            // from serverProps.
            if(attrName != null)
            {
            	Object value = null;
				if (attrType != null)
				{
					value = buildObject(attrElement, serverProps, server);
				} 
				else
				{	
					String s = attrElement.getValue();
					value = PropertiesUtil.expandDynamicVariables(s, null, serverProps);
				}				
				
				// Null values are dropped, and names are lowercased to match the keys
				// setProperties builds.
				if(value != null)
					list.add(new AttributeHolder(attrName.getValue().toLowerCase(), value));
            }
        }
        
		return list;
    }

    protected static Object buildObject(DocumentElement attrElement, Properties serverProps, MBeanServer server) throws Exception
	{
		DocumentElement type = attrElement.getElement("type");
		String className = type.getValue();	
		Object o = null;
		
		try 
		{
            // The class is instantiated through the MBean server, so it must be loadable there and
            // need a no-argument constructor; failures are wrapped in a ServiceException naming
            // the class.
            o = server.instantiate(className);
        }
        catch(Exception ex)
		{ 
            throw new ServiceException(className, ex);
        }
		
		List list = new ArrayList();
		Vector attrs = attrElement.getElements("attribute");
		
	    // Nested attribute elements follow the same rules as buildAttributes, recursing for typed
	    // values, so objects can be built to any depth.
	    for(int i=0; i<attrs.size(); i++)
		{
			DocumentElement e = (DocumentElement)attrs.elementAt(i);		
			DocumentElement attrName = e.getElement("name");
			
			DocumentElement attrType = e.getElement("type");
			Object value = null;
			
			if(attrType != null)
			{
				value = buildObject(e, serverProps, server);
			}
			else
			{
				String s = e.getValue();
				value = PropertiesUtil.expandDynamicVariables(s, null, serverProps);
			}
				  
			if (value != null)
			{
				list.add(new AttributeHolder(attrName.getValue().toLowerCase(), value));			
			}
		}
	    
	    // Properties are applied only when at least one nested value survived.
	    if(list.size() > 0)
	    	setProperties(o, list);
		
	    return o;
	}
	
	public static void setProperties(Object o, List list) throws Exception
	{
		BeanInfo beanInfo = Introspector.getBeanInfo(o.getClass());
		if (beanInfo != null)
		{
			PropertyDescriptor[] desc = beanInfo.getPropertyDescriptors();
			if (desc.length > 0)
			{
				Hashtable xref = new Hashtable();
				for (int i = 0; i < desc.length; i++)
				{
					Method setter = desc[i].getWriteMethod();
					// Keys drop the three-letter setter prefix and are lowercased, so setPort maps
					// to "port", matching the lowercased attribute names.
					if (setter != null)
		    			xref.put(setter.getName().substring(3).toLowerCase(), desc[i]);
				}
				// Attribute names with no matching bean setter fall back to a set(String, String)
				// method when the class declares one; otherwise they are ignored.
				Method methodGenericSetter = getGenericSetter(o);
				for (int i = 0; i < list.size(); i++)
				{
					AttributeHolder holder = (AttributeHolder)list.get(i);
					Object value = holder.getValue();
					if(value != null)
					{						
					    PropertyDescriptor pd = (PropertyDescriptor) xref.get(holder.getName());
					    if(pd != null)
					    {
						    Method setter = pd.getWriteMethod();						    
						    // The value is converted to the setter's first parameter type before
						    // the reflective call.
						    value = ServiceFactory.convertValue(setter.getParameterTypes()[0].getName(), value);
						    Object[] args = new Object[] {value};
							setter.invoke(o, args);
						}
						else if(methodGenericSetter != null)
						{
							Object[] params = new Object[] {holder.getName(), value};
							methodGenericSetter.invoke(o, params);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The handback is stored with the listener and passed back unchanged with every event.
	 */
	public void addEventListener(ServerEventListener listener, Object handback) 
	{
		ListenerHolder h = new ListenerHolder();
		h.listener = listener;
		h.handback = handback;
		synchronized(serverEventListeners)
		{		
			serverEventListeners.add(h);
		}
	}
	
	public void removedEventListener(ServerEventListener listener) 
	{
		synchronized(serverEventListeners)
		{		
		    // Walks backwards so removing an entry does not shift entries still to be checked;
		    // every entry holding this listener instance is removed.
		    for(int i=serverEventListeners.size()-1; i>=0; i--)
		    {
		    	ListenerHolder h = (ListenerHolder)serverEventListeners.get(i);
		    	if(h.listener == listener)
		    		serverEventListeners.remove(i);
		    }
		}
	}
	    
    protected void fireEvent(ServerEvent event) 
	{
		synchronized(serverEventListeners)
		{				
			// Listeners are called in registration order under the list lock; an exception from
			// one stops delivery to those after it.
			for(int i=0; i<serverEventListeners.size(); i++)
			{
				ListenerHolder h = (ListenerHolder)serverEventListeners.get(i);
				h.listener.handleEvent(event, h.handback);
			}
		}
	}
	
    /**
      * Returns the setter method used to set values contained in the generic custom classes.
      */
    protected static Method getGenericSetter(Object customClass) 
	{
        Class[] paramTypes = {String.class, String.class};
        Method methodResult = null;
        
        try {
            // getDeclaredMethod finds only a method declared on the object's own class, not an
            // inherited one; the result is null when there is none.
            methodResult = customClass.getClass().getDeclaredMethod("set", paramTypes);
        } catch(NoSuchMethodException nsme) {
        }        

        return methodResult;
    }
}
