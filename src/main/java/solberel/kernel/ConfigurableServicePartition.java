/*
 * Turns the service elements of a parsed descriptor into MBean service objects, attaches them to
 * this partition and drives their lifecycle. setChildElements stores a parent element and the full
 * element list, then loadChildren picks the direct service children of that parent. For each one
 * it builds the attribute list, creates the object through loadAndInit, links it as a child and
 * registers it with addService. A child that is itself a configurable partition receives the same
 * list and repeats the process one level down. init, start, stop and destroy forward to helpers
 * that call the same method on sortedServices.
 */
package solberel.kernel;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import solberel.util.DocumentElement;
import solberel.util.RB;

public abstract class ConfigurableServicePartition extends ServicePartition
	implements ConfigurableServicePartitionMBean {

	/**
	 * Element whose direct service children this partition loads; loadChildren compares it by
	 * identity, not by equality.
	 */
	private DocumentElement documentParent;
	/**
	 * The whole element list, passed unchanged to every nested partition; each level filters it by
	 * parent.
	 */
	private Vector childElements;
	
	public void setChildElements(DocumentElement parent, Vector children) {
		documentParent = parent;
		childElements = children;
		// Loading runs at once, so both fields must be set before it; a null list throws inside
		// loadChildren and is caught and printed there.
		loadChildren();
	}

	protected void loadChildren() {
	// Read once and reused for every attribute list built in this pass.
	Properties serverProps = getServerProperties();
	try {
		for (int i = 0; i < childElements.size(); i++) {
			DocumentElement element =
				(DocumentElement)childElements.elementAt(i);
			DocumentElement elementParent = element.getParent();
			// only direct service children of this partition are loaded here
			if (element.getName().equals("service") &&
				documentParent == elementParent) {
				DocumentElement serviceClass = element.getElement("class");
				DocumentElement serviceName = element.getElement("name");
				Vector children = element.getElements();
				Vector attrs = element.getElements("attribute");
				// build MBean attribute list from elements
				List attrList = 
					JRunServiceDeployer.buildAttributes(attrs, serverProps, server);

				// The returned object is used directly from here on, after its MBean registration
				// has already been removed.
				Object o = loadAndInit(serviceName.getValue(), serviceClass.getValue(), attrList);
				// A class that is not a ServiceMBean ends the whole loop, because the exception
				// lands in the catch below and later siblings are not loaded.
				if(! (o instanceof ServiceMBean))
					throw new ServiceException(
						RB.getString(this, "ConfigurableServicePartition.NotService", serviceClass.getValue()));

				ServiceMBean service = (ServiceMBean)o;

				// connect child to parent
				service.setParentService(this);
				addService(service);		// add for init,start,stop

				// recurse into nested subservices
				if(o instanceof ConfigurableServicePartition)
					((ConfigurableServicePartition)o).setChildElements(element, children);
			}
		}
	} catch (Exception e) {
		// Errors are printed and swallowed, so setChildElements returns normally even when loading
		// stopped partway; a nested partition catches its own errors, so they do not stop this
		// level.
		e.printStackTrace();
	}
	}

	protected Object loadAndInit(String name, String className, List attrList)
		throws Exception {
		ObjectName objectName = null;
		Object object = null;
		try {
			// Instantiate and register MBean
			object = server.instantiate(className);
			// A bare name gains the service key, so "Web" becomes ":service=Web" and then
			// "_JRun_:service=Web" below.
			if (name.indexOf(":service=") == -1)
				name = ":service=" + name;
			objectName = new ObjectName("_JRun_" + name);
			ObjectInstance instance = server.registerMBean(object, objectName);

			// Set MBean attributes
			ServiceFactory.initService(server, instance, attrList);
		} catch (ReflectionException reflectionException) {
			// Exception was thrown by Java reflection
			String message =
				RB.getString(
					this,
					"ConfigurableServicePartition.FailedToInstantiate",
					className);
			// Only reflection failures are logged; other exceptions pass up unlogged, after the
			// finally block has run.
			getLogger().logError(message);
			throw reflectionException;
		} finally {
				// the MBean registration is always removed; the instance itself is returned
			if (objectName != null) {
				try {
					server.unregisterMBean(objectName);
				} catch (Exception ignore) {
				}
			}
		}
		return object;
	}

	public void init() throws Exception {
		initServices();
	}

	public void start() throws Exception {
		startServices();
	}

	public void stop() throws Exception {
		stopServices();
	}

	public void destroy() throws Exception {
		destroyServices();
	}

	protected void initServices() {
		JRunServiceDeployer.invokeOnServices(this, sortedServices, "init");
	}

	protected void startServices() {
		JRunServiceDeployer.invokeOnServices(this, sortedServices, "start");
	}

	protected void stopServices() {
		JRunServiceDeployer.invokeOnServices(this, sortedServices, "stop");
	}

	protected void destroyServices() {
		JRunServiceDeployer.invokeOnServices(this, sortedServices, "destroy");
	}

}
