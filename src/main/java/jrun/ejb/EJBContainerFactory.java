/*
 * Deploys one EJB jar and turns it into one container per enterprise bean. The public create
 * method loads the standard and vendor descriptors through loadEJBJarMetaData and
 * loadJRunEJBJarMetaData, validates them, then for each bean builds a container
 * (createContainerBase), wires its interceptor chain (createContainerInterceptors) and attaches
 * invocation proxies (createContainerProxies). The containerMetaData field is set once per jar in
 * create and read by createContainerBase for every bean, so create must load the metadata before
 * any container is built. On any failure, containers built so far are destroyed, and descriptor
 * persistence and the thread's context class loader are handled in a finally block.
 */
package jrun.ejb;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.ObjectInstance;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ejb.interceptors.ContainerManagedTransactionInterceptor;
import jrun.ejb.interceptors.EJBSecurityInterceptor;
import jrun.ejb.interceptors.EntityInstanceInterceptor;
import jrun.ejb.interceptors.EntitySynchronizationInterceptor;
import jrun.ejb.interceptors.LoggerInterceptor;
import jrun.ejb.interceptors.MessageDrivenInstanceInterceptor;
import jrun.ejb.interceptors.MetricsInterceptor;
import jrun.ejb.interceptors.OTSTransactionInterceptor;
import jrun.ejb.interceptors.StatefulClusterInterceptor;
import jrun.ejb.interceptors.StatefulSessionInstanceInterceptor;
import jrun.ejb.interceptors.StatelessSessionInstanceInterceptor;
import jrun.ejb.interceptors.TransactionInterceptor;
import jrun.ejb.invocation.LocalInvocationProxyImpl;
import jrun.ejb.invocation.RemoteInvocationProxyImpl;
import jrun.ejb.invocation.jms.MDBInvocationProxyJMSImpl;
import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.metadata.jrun.EJBContainerMetaData;
import jrun.ejb.metadata.jrun.InterceptorsMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.ejb.persistence.ContainerPersistenceStoreFactory;
import jrun.ejb.validation.EJB20Validator;
import jrun.ejb.validation.EJBValidator;
import jrun.j2ee.J2EEModuleFactory;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;

import solberel.cluster.ClusterManager;
import solberel.kernel.ServiceException;
import solberel.kernel.ServicePartition;
import solberel.persistence.PersistenceStore;
import solberel.rmi.RMIBroker;
import solberel.rmi.RMIBrokerRemote;
import solberel.util.CompositeClassLoader;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.FileUtils;
import solberel.util.JRunURLClassLoader;
import solberel.util.JarUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;
import solberel.xml.PersistenceContext;

/**
 * Deploys the EJBs found in EJB jars (zipped up EJB module files), creating
 * one container per enterprise bean.
 */
public class EJBContainerFactory extends J2EEModuleFactory implements EJBContainerFactoryMBean {

	/**
	 * EJB deployment descriptor file suffix.
	 */
	public static final String XML_EXTENSION = ".ejb.xml";
	/**
	 * JRun-specific EJB deployment descriptor file suffix.
	 */
	public static final String JRUN_XML_EXTENSION = ".ejb.jrun.xml";

	/**
	 * EJB deployment descriptor.
	 */
	public static final String EJB_JAR_XML = "META-INF/ejb-jar.xml";
	/**
	 * JRun-specific EJB deployment descriptor.
	 */
	public static final String JRUN_EJB_JAR_XML = "META-INF/jrun-ejb-jar.xml";

	/**
	 * EJB deployment descriptor public ID.
	 */
	public static final String EJB_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";
	/**
	 * EJB deployment descriptor system ID.
	 */
	public static final String EJB_SYSTEM_ID = "http://java.sun.com/dtd/ejb-jar_2_0.dtd";

	/**
	 * JRun-specific EJB deployment descriptor public ID.
	 */
	public static final String JRUN_EJB_PUBLIC_ID = "-//Macromedia, Inc.//DTD jrun-ejb-jar 4.0//EN";
	/**
	 * JRun-specific EJB deployment descriptor system ID.
	 */
	public static final String JRUN_EJB_SYSTEM_ID = "http://jrun.macromedia.com/dtds/jrun-ejb-jar.dtd";

	/**
	 * When true, each container gets an OTSTransactionInterceptor ahead of its invoker
	 * interceptor, and client-invokable containers are told to use IIOP.
	 */
	private boolean iiop = false;
	/**
	 * Container-level settings from the vendor descriptor of the jar being deployed; create
	 * replaces this per jar and createContainerBase writes each bean's cache size into it before
	 * building that bean's persistence store.
	 */
	private EJBContainerMetaData containerMetaData;

	/**
	 * Constructor, registers the ejb-jar.xml descriptor as a mandatory fingerprint.
	 */
	public EJBContainerFactory() {
		// Registers META-INF/ejb-jar.xml with the superclass as a mandatory fingerprint.
		addMandatoryFingerPrint(EJBContainerFactory.EJB_JAR_XML);
	}

	/**
	 * Creator method for this container factory.
	 */
	public Collection create(URL deploymentURL, String deploymentName, String ejbModuleName)
	        throws DeploymentException {
		// Delegates with no parent service, so each container is registered under the "Default"
		// domain, and with no alternate descriptor URL.
		return create(deploymentURL, deploymentName, ejbModuleName, null, null);
	}

	/**
	 * Returns the containers in the order the descriptor lists the beans; a jar whose descriptor
	 * lists no beans yields an empty list without any container being built.
	 */
	public Collection create(URL deploymentURL, String deploymentName, String ejbModuleName,
	        ServicePartition parentService, URL altDDURL) throws DeploymentException {

		if (getLogger().isDebugEnabled()) {
			getLogger().logDebug(
			        RB.getString(this, "EJBContainerFactory.DeployingEJBJar", deploymentName));
		}

		// A missing LicenseService aborts deployment before any class loader or metadata work is
		// done.
		ObjectInstance oi = findObjectInstance("LicenseService");
		if (!(oi != null)) throw new DeploymentException(RB
		        .getString(this, "JRunServiceDeployer.MissingLicenseService"));

		// Defaults to enabled, so any failure of the isEJBEnabled call leaves EJB deployment
		// allowed.
		Boolean ejbEnabled = Boolean.TRUE;
		try {
			ejbEnabled = (Boolean) invokeMethod(oi.getObjectName(), "isEJBEnabled", null, null);
		} catch (Exception ex) {
		  // ignore, leave set to true
		}

		ArrayList containers = new ArrayList();
		EJBJarMetaData ejbJarMetaData = null;

		// Kept so the finally block can put the caller's context class loader back, whatever
		// happens in between.
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			CompositeClassLoader compClassLoader = null;
			// Takes the composite loader either from the context loader itself or from its parent;
			// the deployment URL is added to it as a new child loader.
			if (originalClassLoader instanceof CompositeClassLoader)
				compClassLoader = (CompositeClassLoader) originalClassLoader;
			else
				compClassLoader = (CompositeClassLoader) originalClassLoader.getParent();

			CompositeClassLoaderChild childClassLoader = compClassLoader
			        .addURLs(new URL[] { deploymentURL });
			Thread.currentThread().setContextClassLoader(childClassLoader);

			// Classpath URLs that JarUtils finds for the deployment are added to the same child
			// loader, so classes the jar refers to resolve through it.
			URL[] classpathURLs = JarUtils.getClasspathURLs(deploymentURL, getLogger());

			childClassLoader.addURLs(classpathURLs);

			ejbJarMetaData = loadEJBJarMetaData(deploymentURL, deploymentName, ejbModuleName,
			        altDDURL);
			// Loading the descriptors must come first, because containerMetaData is read by
			// createContainerBase for every bean below.
			this.containerMetaData = ejbJarMetaData.getJRunEJBJarMetaData().getEjbContainerMetaData();
			this.containerMetaData.setFileStoreDirectory(getTemporaryDirectory());

			Iterator enterpriseBeans = ejbJarMetaData.getEnterpriseBeans();
			while (enterpriseBeans.hasNext()) {
				// Checked inside the loop, so the disallowed error is raised only when the jar
				// contains at least one bean.
				if (!ejbEnabled) {
					throw new DeploymentException(RB
					        .getString(this, "EJBContainerFactory.EJBDeploymentDisallowed"));
				}

				EJBMetaData ejbMetaData = (EJBMetaData) enterpriseBeans.next();
				ClassLoader classLoader = null;
				// Only the first bean gets the composite child loader, which also holds the
				// classpath URLs; the field is nulled so each later bean gets its own
				// JRunURLClassLoader over just the deployment URL, parented by the original
				// context loader.
				if (childClassLoader != null) {
					classLoader = childClassLoader;
					childClassLoader = null;
				} else {
					classLoader = new JRunURLClassLoader(new URL[] { deploymentURL },
					        originalClassLoader);
				}
				Thread.currentThread().setContextClassLoader(classLoader);

				// Runs after the context loader has been switched to this bean's loader.
				ejbMetaData.initBeanClass();

				if (getLogger().isInfoEnabled()) {
					getLogger().logInfo(
					        RB.getString(this, "EJBContainerFactory.DeployingEJB", ejbMetaData
					                .getEJBName(), deploymentName.toString()));
				}

				EJBContainer container = createContainerBase(ejbMetaData, classLoader);
				// The container name gets the module prefix when a module name is given: module
				// "orders.jar" with bean "Cart" gives "orders.jar#Cart", while a null module name
				// gives just "Cart".
				if (ejbModuleName == null) {
					container.setName(ejbMetaData.getEJBName());
				} else {
					container.setEJBModuleName(ejbModuleName);
					container.setName(ejbModuleName + "#" + ejbMetaData.getEJBName());
				}
				// The same list object is passed to every container of this jar, and each
				// container is added to it after its proxies are made.
				container.setEJBPeers(containers);
				container.setDeploymentOrigin(deploymentName);
				if (parentService != null) {
					container.setDomainName(parentService.getName());
					// A failing addService is only logged; the container still gets its
					// interceptors and proxies and is still returned.
					try {
						parentService.addService(container);
					} catch (Exception exception) {
						String message = RB.getString(this,
						        "EJBContainerFactory.ServiceAddFailed", ejbMetaData.getEJBName(),
						        parentService.getName());
						getLogger().logError(message, exception);
					}
				} else {
					container.setDomainName("Default");
					register(container, "Default", container.getName());
				}

				// Interceptors are built before the proxies, so the chain exists by the time the
				// container is registered with an invoker.
				createContainerInterceptors(container, classLoader);
				createContainerProxies(container);
				containers.add(container);
			}
		} catch (Exception exception) {
			// The destroy loop sits in one try, so a failing destroy ends the loop; that error is
			// logged and the original exception is still the one thrown.
			try {
				Iterator iterator = containers.iterator();
				while (iterator.hasNext()) {
					EJBContainer container = (EJBContainer) iterator.next();
					container.destroy();
				}
			} catch (Exception destroyException) {
				getLogger().logError(destroyException);
			}
			// Deployment and runtime exceptions pass through unchanged; any other checked
			// exception is wrapped in a DeploymentException.
			if (exception instanceof DeploymentException) throw (DeploymentException) exception;
			else if (exception instanceof RuntimeException) throw (RuntimeException) exception;
			else throw new DeploymentException(exception);
		} finally {
			// Persistence runs on success and failure alike; ejbJarMetaData is still null if
			// loading the descriptors failed, which persistEJBJars skips.
			persistEJBJars(ejbJarMetaData);
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}

		return containers;
	}

	public void setIIOP(boolean flag) {
		iiop = flag;
	}

	public boolean isIIOP() {
		return iiop;
	}

	/**
	 * Creates the remote and local RMI proxies for the BeanContainer.
	 */
	private void createContainerProxies(EJBContainer ejbContainer) throws DeploymentException {
		// Message-driven beans take the JMS branch; every other bean is treated as a
		// ClientInvokableContainer with ClientInvokableMetaData.
		EJBMetaData ejbMetaData = ejbContainer.getEJBMetaData();
		if (!ejbMetaData.isMessageDriven()) {
			ClientInvokableContainer clientInvokableContainer = (ClientInvokableContainer) ejbContainer;
			RMIBrokerRemote broker = null;
			ClientInvokableMetaData clientInvokableMetaData = (ClientInvokableMetaData) ejbMetaData;
			// Multiplexing beans share the broker looked up in JNDI; otherwise each container gets
			// a broker of its own that is initialised and started here.
			if (clientInvokableMetaData.isMultiplexing()) {
				// Saved so the caller's security identity can be put back after the lookup.
				Object _oldSecurityId = JRunClientSecurityContext.getSecurityID();
				Hashtable props = new Hashtable();
				props.put("jrun.naming.local", "true");
				// Stays "Anonymous" unless server identity is required and can be read; a failure
				// to read it also falls back to "Anonymous".
				Object _serverSecurityId = "Anonymous";
				if (JndiSecurityHelper.hasToUseServerIdentity()) {
					try {
						_serverSecurityId = JndiSecurityHelper
						        .getServerIdentityPriveleged().getSecurityId();
					} catch (Exception ex) {
						_serverSecurityId = "Anonymous";
					}
				}

				// Only a non-null identity other than the string "Anonymous" is installed for the
				// lookup and passed as the naming context id; an anonymous identity leaves both
				// untouched.
				if (_serverSecurityId != null
				        && (!(_serverSecurityId instanceof String) || !_serverSecurityId
				                .equals("Anonymous"))) {
					JRunClientSecurityContext.setSecurityID(_serverSecurityId);
					props.put("jrun.naming.security.ContextId", _serverSecurityId);
				}
				props.put("java.naming.factory.initial", "jrun.naming.JRunContextFactory");
				try {
					InitialContext initialContext = new InitialContext(props);
					broker = (RMIBrokerRemote) initialContext.lookup("service/JRunRMIBroker");
				} catch (Exception nee) {
					throw new DeploymentException(nee);
				} finally {
					// The ContextId key is present exactly when the identity was switched above,
					// so the old identity is restored only in that case.
					if (props.containsKey("jrun.naming.security.ContextId"))
						JRunClientSecurityContext.setSecurityID(_oldSecurityId);
				}
			} else {
				RMIBroker newBroker = new RMIBroker();
				try {
					newBroker.init();
					newBroker.start();
				} catch (Exception e) {
					throw new DeploymentException(e);
				}
				// Marks the new broker with status 3, the value getTransactionManager treats as a
				// running service.
				newBroker.status = 3;
				broker = newBroker;
			}
			clientInvokableContainer.setRmiBroker(broker);
			// The broker's remote invoker must be a RemoteInvocationProxyImpl; the container is
			// added to it so remote calls can reach it, and a RemoteException becomes a
			// DeploymentException.
			try {
				RemoteInvocationProxyImpl ejbInvoker = (RemoteInvocationProxyImpl) broker
				        .getInvoker(1);
				ejbInvoker.addContainer(ejbContainer);
			} catch (RemoteException re) {
				throw new DeploymentException(re);
			}

			// Containers with local interfaces are also added to the shared
			// LocalInvocationProxyImpl instance.
			if (clientInvokableContainer.isLocal()) {
				LocalInvocationProxyImpl.getInstance().addContainer(ejbContainer);
			}
		} else {
			// The proxy is both stored on the container and handed the container, linking the two
			// in each direction.
			MDBInvocationProxyJMSImpl proxy = new MDBInvocationProxyJMSImpl(
			        (MessageDrivenContainer) ejbContainer);
			((MessageDrivenContainer) ejbContainer).setProxy(proxy);
			proxy.addContainer(ejbContainer);
		}
	}

	/**
	 * Creates a new EJBContainer based upon the type of EJB bean class wrapped
	 * by the given EJBMetaData.
	 * 
	 * @param metaData
	 *            the EJBMetaData describing the bean.
	 * @param loader
	 *            the class loader that will load the EJB bean class.
	 */
	private final EJBContainer createContainerBase(EJBMetaData metaData, ClassLoader loader)
	        throws DeploymentException {
		EJBContainer container = null;
		try {
			// Writes this bean's cache size into the shared jar-level metadata before any
			// persistence store is created, so the store factory sees the size for this bean.
			containerMetaData.setFileCacheSize(((jrun.ejb.metadata.jrun.EJBMetaData) metaData
			        .getJRunMetaData()).getCacheSize());
			// Stateful session and container-managed entity containers need a persistence store;
			// stateless session, message-driven and bean-managed entity containers do not.
			if (metaData.isSession()) {
				if (((SessionMetaData) metaData).isStateful()) {
					container = new StatefulSessionContainer();
					PersistenceStore store = ContainerPersistenceStoreFactory
					        .createPersistenceStore(this, loader, containerMetaData, metaData);
					// A null store aborts deployment; like every failure in this try, it is
					// rewrapped below with the could-not-deploy message naming the bean class.
					if (store != null) container.setPersistenceStore(store);
					else throw new DeploymentException("PersistenceStore not created");
				} else {
					container = new StatelessSessionContainer();
				}
			} else if (metaData.isMessageDriven()) {
				container = new MessageDrivenContainer();
			} else if (metaData.isEntity()) {
				EntityMetaData entityMetaData = (EntityMetaData) metaData;
				// CMP 2.0 entities get a CMP20EntityContainer and other container-managed entities
				// an EntityContainer; bean-managed entities also get an EntityContainer but no
				// store.
				if (entityMetaData.isContainerManaged()) {
					if (entityMetaData.isCMP20()) {
						container = new CMP20EntityContainer();
					} else {
						container = new EntityContainer();
					}
					PersistenceStore store = ContainerPersistenceStoreFactory
					        .createPersistenceStore(this, loader, containerMetaData, metaData);
					if (store != null) container.setPersistenceStore(store);
					else throw new DeploymentException("PersistenceStore not created");
				} else
					container = new EntityContainer();
			} else
				throw new DeploymentException("Invalid EJB Type!");
		} catch (Exception exception) {
			String message = RB.getString(this, "EJBContainer.CouldNotDeploy", metaData
			        .getEJBClass());
			throw new DeploymentException(message, exception);
		}
		// These setters run only after the container type was chosen without error; the
		// transaction manager is picked by the bean's transaction domain name.
		container.setClassLoader(loader);
		container.setEJBMetaData(metaData);
		container.setTransactionManager(getTransactionManager(metaData.getTXDomainName()));
		container.setSecurityManager(getSecurityManager());
		// Only client-invokable containers receive the IIOP flag; message-driven containers are
		// left without it.
		if (container instanceof ClientInvokableContainer)
			((ClientInvokableContainer) container).setIIOP(isIIOP());
		return container;
	}

	/**
	 * Creates the interceptor chain for a new EJBContainer, either from the
	 * configured custom interceptors or from the defaults for the bean type,
	 * ending with the container's InvokerInterceptor.
	 * 
	 * @param ejbContainer
	 *            the EJBContainer that will contain the interceptors.
	 * @param classLoader
	 *            the class loader of the bean.
	 */
	private final void createContainerInterceptors(EJBContainer ejbContainer, ClassLoader classLoader)
	        throws DeploymentException {
		// The interceptor settings come from the bean's vendor metadata, not from the standard
		// descriptor.
		EJBMetaData ejbMetaData = ejbContainer.getEJBMetaData();
		jrun.ejb.metadata.jrun.EJBMetaData ejbMD = (jrun.ejb.metadata.jrun.EJBMetaData) ejbMetaData
		        .getJRunMetaData();
		InterceptorsMetaData interceptorsMetaData = ejbMD.getInterceptorsMetaData();

		// A configured interceptor list makes up the whole chain on its own: none of the defaults
		// below, including the invoker interceptor, is added.
		if (interceptorsMetaData != null) {
			createCustomInterceptors(ejbContainer, interceptorsMetaData);
		} else {
			// Default chain order: logger when debug logging is on, metrics when enabled,
			// security, the bean-type interceptors, OTS when IIOP is set, and the invoker
			// interceptor always last.
			if (getLogger().isDebugEnabled()) {
				ejbContainer.addInterceptor(new LoggerInterceptor(ejbContainer));
			}

			if (getLogger().isMetricsEnabled()) {
				ejbContainer.addInterceptor(new MetricsInterceptor(ejbContainer));
			}

			ejbContainer.addInterceptor(new EJBSecurityInterceptor(ejbContainer));

			if (ejbMetaData.isSession()) {
				SessionMetaData sessionMeta = (SessionMetaData) ejbMetaData;
				if (sessionMeta.isStateless()) {
					createStatelessSessionInterceptors(ejbContainer, sessionMeta, classLoader);
				} else {
					createStatefulSessionInterceptors(ejbContainer, sessionMeta,
					        classLoader);
				}
			} else if (ejbMetaData.isMessageDriven()) {
				createMessageDrivenBeanInterceptors(ejbContainer,
				        (MessageDrivenMetaData) ejbMetaData, classLoader);
			} else {
				// Every bean that is neither session nor message-driven is handled as an entity
				// bean here.
				createEntityInterceptors(ejbContainer, (EntityMetaData) ejbMetaData,
				        classLoader);
			}

			if (isIIOP()) {
				ejbContainer.addInterceptor(new OTSTransactionInterceptor(ejbContainer));
			}
			ejbContainer.addInterceptor(ejbContainer.createInvokerInterceptor());
		}
	}

	private final void createCustomInterceptors(EJBContainer ejbContainer,
	        InterceptorsMetaData interceptorsMetaData) throws DeploymentException {
		// A null iterator adds no interceptors at all, leaving the container with an empty chain.
		Iterator iterator = interceptorsMetaData.getInterceptors();

		if (iterator != null) {
			while (iterator.hasNext()) {
				String interceptor = (String) iterator.next();
				try {
					// Class.forName with one argument resolves through the defining loader of this
					// factory class, not the bean class loader passed to the caller.
					Class clazz = Class.forName(interceptor);
					// Each listed class needs a public constructor that takes one EJBContainer;
					// the instance is added in list order.
					Constructor constructor = clazz.getConstructor(new Class[] { EJBContainer.class });
					ejbContainer.addInterceptor((Interceptor) constructor
					        .newInstance(new Object[] { ejbContainer }));
				} catch (InstantiationException ie) {
					// Each reflective failure becomes a DeploymentException carrying the same
					// message and cause; a class that does not implement Interceptor throws
					// ClassCastException, which passes through uncaught.
					throw new DeploymentException(ie.getMessage(), ie);
				} catch (IllegalAccessException iae) {
					throw new DeploymentException(iae.getMessage(), iae);
				} catch (InvocationTargetException ite) {
					throw new DeploymentException(ite.getMessage(), ite);
				} catch (NoSuchMethodException nsme) {
					throw new DeploymentException(nsme.getMessage(), nsme);
				} catch (ClassNotFoundException cnfe) {
					throw new DeploymentException(cnfe.getMessage(), cnfe);
				}
			}
		}
	}

	/**
	 * Adds the necessary interceptors to the EJB container for a stateless
	 * session bean.
	 * 
	 * @param ejbContainer
	 *            the EJB container.
	 * @param sessionMetaData
	 *            the session metadata.
	 */
	private final void createStatelessSessionInterceptors(EJBContainer ejbContainer,
	        SessionMetaData sessionMetaData, ClassLoader classLoader) throws DeploymentException {

		// The instance interceptor is added before the transaction interceptor; container-managed
		// transactions pick ContainerManagedTransactionInterceptor, bean-managed ones
		// TransactionInterceptor.
		ejbContainer.addInterceptor(new StatelessSessionInstanceInterceptor(ejbContainer));

		if (sessionMetaData.isContainerManagedTx()) {
			ejbContainer.addInterceptor(new ContainerManagedTransactionInterceptor(ejbContainer));
		} else {
			ejbContainer.addInterceptor(new TransactionInterceptor(ejbContainer));
		}
	}

	/**
	 * Adds the necessary interceptors to the EJB container for a stateful
	 * session bean.
	 * 
	 * @param ejbContainer
	 *            the EJB container.
	 * @param sessionMetaData
	 *            the session metadata.
	 */
	private final void createStatefulSessionInterceptors(EJBContainer ejbContainer,
	        SessionMetaData sessionMetaData, ClassLoader classLoader) throws DeploymentException {

		// The cluster interceptor is added only when the process runs clustered, between the
		// instance and transaction interceptors.
		ejbContainer.addInterceptor(new StatefulSessionInstanceInterceptor(ejbContainer));
		try {
		if (ClusterManager.PROCESS_CLUSTERED) {
			ejbContainer.addInterceptor(new StatefulClusterInterceptor(ejbContainer));
		}
		}catch (Exception e) {
			getLogger().logError(e);
		}
		if (sessionMetaData.isContainerManagedTx()) {
			ejbContainer.addInterceptor(new ContainerManagedTransactionInterceptor(ejbContainer));
		} else {
			ejbContainer.addInterceptor(new TransactionInterceptor(ejbContainer));
		}
	}

	/**
	 * Adds the necessary interceptors to the EJB container for a message-driven
	 * bean.
	 * 
	 * @param ejbContainer
	 *            the EJB container.
	 * @param messageDrivenMetaData
	 *            the message-driven metadata.
	 */
	private final void createMessageDrivenBeanInterceptors(EJBContainer ejbContainer,
	        MessageDrivenMetaData messageDrivenMetaData, ClassLoader classLoader)
	        throws DeploymentException {

		// After the instance interceptor, a TransactionInterceptor is added whatever the
		// transaction type.
		ejbContainer.addInterceptor(new MessageDrivenInstanceInterceptor(ejbContainer));

		if (messageDrivenMetaData.isContainerManagedTx()) {
			ejbContainer.addInterceptor(new TransactionInterceptor(ejbContainer));
		} else {
			ejbContainer.addInterceptor(new TransactionInterceptor(ejbContainer));
		}
	}

	/**
	 * Adds the necessary interceptors to the EJB container for an entity bean.
	 * 
	 * @param ejbContainer
	 *            the EJB container.
	 * @param entityMetaData
	 *            the entity metadata.
	 */
	private final void createEntityInterceptors(EJBContainer ejbContainer,
	        EntityMetaData entityMetaData, ClassLoader classLoader) throws DeploymentException {

		// The container-managed transaction interceptor is added for every entity bean,
		// bean-managed or not, ahead of the instance and synchronization interceptors.
		ejbContainer.addInterceptor(new ContainerManagedTransactionInterceptor(ejbContainer));
		ejbContainer.addInterceptor(new EntityInstanceInterceptor(ejbContainer));
		ejbContainer.addInterceptor(new EntitySynchronizationInterceptor(ejbContainer));
	}

	/**
	 * Returns the object name.
	 */
	public String getObjectName() {
		return "EJBContainerFactory";
	}

	private final TransactionManager getTransactionManager(String txDomainName)
	        throws DeploymentException {
		TransactionManager result = null;
		try {
			// Each call looks the transaction service up again and asks for its status before
			// returning a manager.
			ObjectInstance objectInstance = findObjectInstance("JRunTransactionService", true);
			Integer ready = (Integer) invokeMethod(objectInstance.getObjectName(), "getStatus",
			        null, null);
			// 3 is the running status of a service
			if (ready.intValue() != 3) {
				throw new ServiceException(RB.getString(this,
				        "EJBContainerFactory.ServiceNotStarted", "JRunTransactionService"));
			}

			// A null domain calls the no-argument getTransactionManager; otherwise the domain name
			// is passed with a String signature, so each bean can get the manager for its own
			// domain.
			if (txDomainName == null) {
				result = (TransactionManager) invokeMethod(objectInstance.getObjectName(),
				        "getTransactionManager", new Object[] {}, new String[] {});
			} else {
				result = (TransactionManager) invokeMethod(objectInstance.getObjectName(),
				        "getTransactionManager", new Object[] { txDomainName },
				        new String[] { String.class.getName() });
			}
		} catch (Exception exception) {
			// Covers the not-started check too, so a transaction service that is not running fails
			// deployment with its message kept.
			throw new DeploymentException(exception.getMessage(), exception);
		}
		return result;
	}

	private final JRunSecurityManager getSecurityManager() throws DeploymentException {
		JRunSecurityManager result = null;
		try {
			ObjectInstance objectInstance = findObjectInstance("JRunSecurityManager",
			        true);
			result = (JRunSecurityManager) invokeMethod(objectInstance.getObjectName(),
			        "getJRunSecurityManager", null, null);
			// A null security manager is only logged; null is returned and set on the container.
			if (result == null) {
				getLogger().logError(
				        RB.getString(this, "EJBContainerFactory.LookupFailed",
				                "JRunSecurityManager"));
			}
		} catch (Exception exception) {
			throw new DeploymentException(exception.getMessage(), exception);
		}
		return result;
	}

	protected EJBJarMetaData loadEJBJarMetaData(URL deploymentURL, String deploymentName,
	        String ejbModuleName, URL altDDURL) throws DeploymentException {
		EJBJarMetaData ejbJarMetaData = null;
		try {
			// Used only to find descriptor files in the deployment itself.
			URLClassLoader descriptorLoader = new URLClassLoader(new URL[] { deploymentURL },
			        NullClassLoader.getNullClassLoader());

			String ejbModuleNamePrefix = FileUtils.extractPrefix(ejbModuleName);

			// Lookup order: the module-prefixed .ejb.xml file first; if missing, altDDURL when one
			// is given, else META-INF/ejb-jar.xml. With an altDDURL given, ejb-jar.xml in the jar
			// is never consulted.
			URL descriptorURL = getResource(deploymentURL, descriptorLoader,
			        ejbModuleNamePrefix + EJBContainerFactory.XML_EXTENSION);
			if (descriptorURL == null) {
				if (altDDURL == null) {
					descriptorURL = getResource(deploymentURL, descriptorLoader,
					        EJBContainerFactory.EJB_JAR_XML);
					if (descriptorURL == null)
						throw new DeploymentFileNotFoundException(EJBContainerFactory.EJB_JAR_XML);
				} else {
					descriptorURL = altDDURL;
				}
			}
			// The resolved descriptor is cached against the deployment URL before it is parsed.
			cacheResource(deploymentURL, descriptorURL);

			ejbJarMetaData = new EJBJarMetaData(getTemporaryDirectory());

			// The persistence context records both the standard name and the suffix form, which
			// persistEJBJars later uses to write the descriptor.
			PersistenceContext persistenceContext = new PersistenceContext(deploymentURL,
			        descriptorURL, deploymentName, ejbModuleName, EJBContainerFactory.EJB_JAR_XML,
			        EJBContainerFactory.XML_EXTENSION);
			ejbJarMetaData.setPersistenceContext(persistenceContext);
			ejbJarMetaData.setPublicID(EJBContainerFactory.EJB_PUBLIC_ID);
			ejbJarMetaData.setSystemID(EJBContainerFactory.EJB_SYSTEM_ID);
			ejbJarMetaData.importXML(descriptorURL);

			// The vendor descriptor is loaded before init, so init runs with both descriptors in
			// place.
			loadJRunEJBJarMetaData(deploymentURL, deploymentName, ejbModuleName, ejbJarMetaData);

			ejbJarMetaData.init();
		} catch (Exception exception) {
			String message = RB.getString(this, "EJBContainerFactory.CouldNotDeploy", deploymentURL
			        .toString());
			// An existing DeploymentException keeps its type and gains the could-not-deploy
			// message; any other exception is wrapped with that message.
			if (exception instanceof DeploymentException) {
				DeploymentException deploymentException = (DeploymentException) exception;
				deploymentException.addMessage(message);
				throw deploymentException;
			} else {
				throw new DeploymentException(message, exception);
			}
		}

		// Validation errors are logged and stop deployment; exceptions thrown by the validator
		// show only at debug level.
		boolean valid = true;
		// Each validation error is logged on its own line before the single exception is thrown,
		// so every error is reported, not just the first.
		try {
			EJBValidator ejbValidator = new EJB20Validator();
			ejbValidator.validate(ejbJarMetaData);
			Iterator iterator = ejbValidator.getErrors();
			while (iterator.hasNext()) {
				getLogger().logError(((String) iterator.next()));
				valid = false;
			}
		} catch (Throwable throwable) {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(throwable.getMessage(), throwable);
			}
		}
		if (!valid)
			throw new DeploymentException(RB.getString(this, "EJBContainerFactory.CouldNotDeploy",
			        deploymentURL.toString()));

		return ejbJarMetaData;
	}

	protected URL loadJRunEJBJarMetaData(URL deploymentURL, String deploymentName,
	        String ejbModuleName, EJBJarMetaData ejbJarMetaData) throws Exception {

		// The empty vendor metadata is attached before the descriptor is read, so the jar has
		// vendor metadata with defaults even when no vendor descriptor exists.
		JRunEJBJarMetaData jrunEJBJarMetaData = new JRunEJBJarMetaData();
		ejbJarMetaData.setJRunEJBJarMetaData(jrunEJBJarMetaData);

		// Besides the jar, the search also covers the directory URLUtil builds from the deployment
		// URL and name.
		URL urlDirectory = URLUtil.generateURLDirectory(deploymentURL, deploymentName);
		ClassLoader descriptorLoader = new URLClassLoader(
		        new URL[] { deploymentURL, urlDirectory }, NullClassLoader.getNullClassLoader());
		String ejbModuleNamePrefix = FileUtils.extractPrefix(ejbModuleName);
		// The module-prefixed .ejb.jrun.xml file wins over META-INF/jrun-ejb-jar.xml; when neither
		// is found, nothing is imported and the persistence context gets a null descriptor URL.
		URL jrunDescriptorURL = getResource(deploymentURL, descriptorLoader, ejbModuleNamePrefix
		        + EJBContainerFactory.JRUN_XML_EXTENSION);
		if (jrunDescriptorURL == null) {
			jrunDescriptorURL = getResource(deploymentURL, descriptorLoader,
			        EJBContainerFactory.JRUN_EJB_JAR_XML);
		}
		if (jrunDescriptorURL != null) jrunEJBJarMetaData.importXML(jrunDescriptorURL);

		PersistenceContext persistenceContext = new PersistenceContext(deploymentURL,
		        jrunDescriptorURL, deploymentName, ejbModuleName,
		        EJBContainerFactory.JRUN_EJB_JAR_XML, EJBContainerFactory.JRUN_XML_EXTENSION);

		jrunEJBJarMetaData.setPersistenceContext(persistenceContext);
		jrunEJBJarMetaData.setPublicID(EJBContainerFactory.JRUN_EJB_PUBLIC_ID);
		jrunEJBJarMetaData.setSystemID(EJBContainerFactory.JRUN_EJB_SYSTEM_ID);

		// Returns null when no vendor descriptor was found; the caller in this class ignores the
		// value.
		return jrunDescriptorURL;
	}

	private void persistEJBJars(EJBJarMetaData jarMetaData) {
		// Nothing is written unless XML persistence is enabled and metadata was loaded.
		if (isPersistXML()) {
			if (jarMetaData != null) {
				// Each descriptor is persisted in its own try, so a failure to write the standard
				// descriptor is logged and the vendor descriptor is still written.
				try {
					jarMetaData.getPersistenceContext().persist();
				} catch (Exception exception) {
					getLogger().logError(exception);
				}
				try {
					JRunEJBJarMetaData jrunJarMetaData = jarMetaData.getJRunEJBJarMetaData();
					PersistenceContext jrunPersistenceContext = jrunJarMetaData
					        .getPersistenceContext();
					jrunPersistenceContext.persist();
				} catch (Exception exception) {
					getLogger().logError(exception);
				}
			}
		}
	}
}
