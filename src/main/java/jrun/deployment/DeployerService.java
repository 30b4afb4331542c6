/*
 * Deploys J2EE modules from watched directories and from explicit file or remote URLs, and keeps
 * each deployment in a map keyed by normalized URL so it can be undeployed, redeployed or reported
 * later. A matching module factory turns each source into modules; custom factories are tried
 * before the default ones. After init registers the factories and start sets status 3 and
 * subscribes to server events, the startup event deploys the queued persistent URLs and schedules
 * run. Each run removes vanished deployments, redeploys changed ones and deploys new directory
 * entries, then reschedules itself while hot deploy is on. Added directories and persistent URLs
 * are also written to the server descriptor file.
 */
package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import jrun.appclient.ApplicationContainerFactory;
import jrun.connector.J2EEConnector;
import jrun.connector.J2EEConnectorFactory;
import jrun.ea.EnterpriseApplication;
import jrun.ea.EnterpriseApplicationFactory;
import jrun.ejb.EJBContainer;
import jrun.ejb.EJBContainerFactory;
import jrun.j2ee.J2EEModule;
import jrun.j2ee.J2EEModuleFactory;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.EJBRefMetaData;
import jrun.j2ee.metadata.J2EEMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.servlet.WebApplicationFactory;
import jrun.servlet.WebApplicationService;

import solberel.cluster.ClusterableServiceAdapter;
import solberel.kernel.JRun;
import solberel.kernel.ServerEvent;
import solberel.kernel.ServerEventListener;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.JRunServerMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.service.ServiceFactory;
import solberel.util.CompositeClassLoader;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.URLUtil;
import solberel.xml.MetaDataException;

public class DeployerService extends ClusterableServiceAdapter implements DeployerServiceMBean, DeployerServiceRemote, Runnable, ServerEventListener
{
	// Keyed by URL
	// Values are instances of WatchedDeployment
	private Map deployments = new HashMap();
	
	// Values are instances of File
	private ArrayList watchedDirectories = new ArrayList();
	
	// Values are instances of J2EEModuleFactory
	private ArrayList customFactories = new ArrayList();
	
	// Values are instances of URL
	private ArrayList persistentURLs = new ArrayList();
	
	// Values are instances of J2EEModuleFactory
	private ArrayList defaultFactories = new ArrayList();
	/**
	 * Installed as the thread context loader while deploying and undeploying. redeploy swaps it
	 * for a fresh one from create().
	 */
	private CompositeClassLoader serverClassLoader;
	private boolean hotDeploy = true;
	private boolean persistXML = false;
	private boolean validateXML = false;
	/**
	 * Set after the first run pass, whether that pass succeeded or failed.
	 */
	private boolean startupDeployComplete = false;
	
	/**
	 * Read and rewritten by the methods that add or remove deploy directories and persistent URLs.
	 */
	private File serverDescriptorFile;
	/**
	 * In seconds; run multiplies it by 1000, so the default 5 schedules the next poll 5000 ms
	 * later.
	 */
	private long pollFrequency = 5;
	/**
	 * Canonical path set by setTemporaryDirectory; local copies of archives and remote URLs are
	 * expanded here.
	 */
	private String temporaryDirectory;
	
	public DeployerService()
	{
		// Wraps the context loader of the thread that builds the service. The descriptor path is
		// fixed once, under SERVER-INF of the server root.
		serverClassLoader = new CompositeClassLoader(Thread.currentThread().getContextClassLoader());
		String serverRootPath = JRun.getServerRootDirectory();
		File serverInfDir = new File(serverRootPath, "SERVER-INF");
		serverDescriptorFile = new File(serverInfDir, "jrun.xml");
	}
	
	/**
	 * Gives the factory this service's domain name and registers it as an MBean named after the
	 * factory. If registration throws, the error is logged and the factory is left out of
	 * defaultFactories, so lookups never offer it.
	 */
	private void addDefaultFactory(J2EEModuleFactory j2eeModuleFactory) {
		try
		{
			j2eeModuleFactory.setDomainName("DeployerService");
			// Register the default factory
			server.registerMBean(j2eeModuleFactory, new ObjectName(getDomainName(), "service", j2eeModuleFactory.getObjectName()));
			
			// Only successfully registered factories are added to the list
			defaultFactories.add(j2eeModuleFactory);
		}
		catch (Exception exception)
		{
			String message = RB.getString(this, "DeployerService.Unexpected");
			getLogger().logError(message, exception);
		}
	}
	
	/**
	 * Deploys each filter-accepted entry of each watched directory whose URL is not yet a map key.
	 * Known URLs, including failed entries, are left to redeployChanged. A missing directory only
	 * logs a warning on every pass and stays watched. Failures are handled per file, so one bad
	 * entry does not stop the rest.
	 */
	public void checkWatchedDirectories() throws DeploymentException {
		Iterator iterator = watchedDirectories.iterator();
		
	    while (iterator.hasNext())
	    {
	    	File dir = (File)iterator.next();
	    	
	    	if (!dir.exists())
	    	{
	    		getLogger().logWarning(RB.getString(this, "DeployerService.WatchedDirectoryNotFound", dir));
	    		continue;
	    	}
	    	    	
			File[] files = dir.listFiles(new DeployDirectoryFilter());
			// listFiles returns null if the directory can't be read; either way there is nothing
			// to deploy.
			if (files == null || files.length == 0) continue;
			
			for (int i = 0; i < files.length; i++)
			{
				File watchedFile = files[i];    
				
				try
				{
					URL watchedURL = watchedFile.toURL();
					if (!deployments.containsKey(watchedURL))
					{
						deploy(watchedURL);
					}
				}
				catch (DeploymentInValidApplicationException inValidEx)
				{
					// An invalid application was already logged by deploy, so it is skipped
					// without another error.
					continue;
				}
				catch (Exception exception)
				{
					String message = RB.getString(this, "DeployerService.DeployFailed", watchedFile);
					getLogger().logError(message,exception);
				}
			}
		}
	}
	
	/**
	 * The caller holds the deployments lock. Picks a source (local copy or the URL itself), finds
	 * a factory, creates and starts the modules, and stores an entry whose kind fits the source.
	 * On any failure it still stores an entry with no modules so a temporary copy can later be
	 * cleared, then rethrows as a DeploymentException.
	 */
	private void createWatchedDeployment(URL url) throws DeploymentException {
		
		File file = null;
		File tempFile = null;
		Collection modules = null;
		J2EEModuleFactory j2eeModuleFactory = null;
		URL deploymentURL = url;
		
		ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(serverClassLoader);
			
			file = new File(url.getFile());
			// Since && binds tighter than ||, an existing regular file or any http URL is copied
			// and expanded locally. A directory, or a file URL that doesn't exist, is used in
			// place. For example, an existing /apps/a.ear is copied into temporaryDirectory, while
			// the directory /apps/a/ is read directly.
			if (file.exists() && !file.isDirectory() || url.getProtocol().equals("http")) {
				// Get a local copy of the URL
				tempFile = URLUtil.makeExpandedLocalCopy(url, temporaryDirectory);
				deploymentURL = tempFile.toURL();
			}
			// Both the local copy URL and the user's URL are passed, so a factory can match on
			// either one.
			j2eeModuleFactory = lookupJ2EEModuleFactory(deploymentURL, url);
			
			// The catch block below replaces this entry with an equivalent one and passes the
			// exception on.
			if (j2eeModuleFactory == null){
				// Add a WatchedFile to the deployments list so that we can keep track of the temp file
				deployments.put(url, new WatchedFile(url, file, null, j2eeModuleFactory, tempFile));
				String message = RB.getString(this, "DeployerService.InvalidApp",url.toString());
				throw new DeploymentInValidApplicationException(message);
			}
			
			// Determine the URL that came from the user so that we can tag our modules with the
			// proper location, including http deployments
			String deploymentOrigin = url.toString();
			
			if (getLogger().isDebugEnabled())
			{
				String message = RB.getString(this, "DeployerService.Deploying", deploymentOrigin, j2eeModuleFactory.getClass().getName());
				getLogger().logDebug(message);
			}
			
			// For an http URL the File is still built from the URL path, so "/apps/a.war" yields
			// the name "a.war".
			modules = j2eeModuleFactory.create(deploymentURL, deploymentOrigin, file.getName());
			// initModules names every module after the user's URL. If a module fails it rolls back
			// the whole collection and throws, so the catch block stores an entry without modules.
			initModules(modules, url);
			// A directory becomes a WatchedOpenModule holding the factory's resource collection
			// for change checks. A regular file becomes a WatchedFile that keeps the temp copy. A
			// path that doesn't exist locally, such as a remote URL, becomes a WatchedURL.
			if (file.exists()){
				if (file.isDirectory()){
					// maintains a collection of resources we should monitor for removing
					// from the deployment
					Collection resources = j2eeModuleFactory.getResources(deploymentURL);
					deployments.put(url, new WatchedOpenModule(url, file, modules, j2eeModuleFactory, resources));
				} else {
					// Give the file we create to the WatchedDeployment so that it can determine
					// if this URL changes.  This will help us undeploy all of the deployed modules
					// if this temporary file was removed.  We also need to delete the temporary file
					// when the WatchedDeployment is removed from this service
					deployments.put(url, new WatchedFile(url, file, modules, j2eeModuleFactory, tempFile));
				}
			} else {
				deployments.put(url, new WatchedURL(url, modules, j2eeModuleFactory, tempFile));
			}			
			
		} catch (Throwable throwable) {
			// NOTE:  even if the creation fails, there are still cases where we need to register the 
			//        WatchedDeployment object in order to keep track of any temporary files
			try {
				if (file != null && file.exists()) {
					if (file.isDirectory()){
						WatchedOpenModule watchedOpenModule;
						if (j2eeModuleFactory != null){
							Collection resources = j2eeModuleFactory.getResources(deploymentURL);
							watchedOpenModule = new WatchedOpenModule(url, file, null, j2eeModuleFactory, resources);
						} else {
							watchedOpenModule = new WatchedOpenModule(url, file, null, null, null);
						}
						deployments.put(url, watchedOpenModule);
					} else {
						deployments.put(url, new WatchedFile(url, file, null, j2eeModuleFactory, tempFile));
					}
				} else {
					deployments.put(url, new WatchedURL(url, null, j2eeModuleFactory, tempFile));
				}
			} catch (IOException ioe) {ioe.printStackTrace();}
			
			if(throwable instanceof DeploymentException)
				throw (DeploymentException)throwable;
			
			// Wraps any other throwable as a DeploymentException with its message and cause.
			throw new DeploymentException(throwable.getMessage(), throwable);
		} finally {
			// Restores the caller's context loader on every path, including failures.
			Thread.currentThread().setContextClassLoader(origClassLoader);
		}
	}
	
	/**
	 * Destroys every module of every entry under the map lock without stopping it first; the
	 * entries stay in the map. Status 0 afterwards makes setUrl and setFile queue URLs instead of
	 * deploying them.
	 */
	public void destroy() throws Exception {
		synchronized (deployments) {
			Iterator valueIterator = deployments.values().iterator();
			
			while (valueIterator.hasNext()) {
				WatchedDeployment deployment = (WatchedDeployment)valueIterator.next();
				Iterator moduleIterator = deployment.getJ2EEModules();
				if (moduleIterator != null) {
					while (moduleIterator.hasNext()) {
						J2EEModule module = (J2EEModule)moduleIterator.next();
						module.destroy();
					}
				}
			}
		}
		super.destroy();
		status = 0;
	}
	
	public void handleEvent(ServerEvent event, Object handback)
	{
		// If the server is done starting up
		if (event.getType() == 1)
		{
			try
			{
				// Delay 0 runs the first poll at once. If scheduling fails it is only logged, and
				// the queued URLs below are still deployed.
				scheduleRunnable(this, 0);
			}
			catch (Exception exception)
			{
				String message = RB.getString(this, "DeployerService.ScheduleFailed");
				getLogger().logError(message, exception);
			}
			
			// Each URL is tried on its own, so one failure doesn't block the rest.
			synchronized (persistentURLs) {
				// Deploy the stored persistent urls
				Iterator iterator = persistentURLs.iterator();
				while (iterator.hasNext()) {
					URL url = (URL)iterator.next();
					try {
						deploy(url);
					} catch (DeploymentException deploymentException) {
						// already logged by deploy
					} catch (RemoteException remoteException) {
						remoteException.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Normalizes the URL and holds the deployments lock across the lookup and
	 * createWatchedDeployment, so two callers can't both create the same URL. Only an entry that
	 * already has modules is refused; a failed entry is overwritten. Invalid applications are
	 * logged as a warning (in full at debug level), other failures as errors with a deploy-failed
	 * message added, and both are rethrown.
	 */
	public void deploy(URL url) throws DeploymentException, RemoteException {
		
		ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(serverClassLoader);
			
			// Make sure that the url is specified with the correct form.
			url = fixURLUtility(url);
			
			synchronized (deployments) {
				WatchedDeployment watchedDeployment = (WatchedDeployment)deployments.get(url);
				if (watchedDeployment != null && watchedDeployment.getJ2EEModules() != null) {
					String message = RB.getString(this, "DeployerService.AlreadyDeployed", url.toString());
					throw new AlreadyDeployedException(message);
				}
				createWatchedDeployment(url);					
			}
		} catch (DeploymentInValidApplicationException inValidException) {
			String message = RB.getString(this, "DeployerService.DeployFailed", url.toString());
			inValidException.addMessage(message);
			if (getLogger().isDebugEnabled())
				getLogger().logError(inValidException);
			else if(getLogger().isWarningEnabled())
				getLogger().logWarning(inValidException.getMessage());
			throw inValidException;
		} catch (DeploymentException deploymentException) {
			String message = RB.getString(this, "DeployerService.DeployFailed", url.toString());
			deploymentException.addMessage(message);
			getLogger().logError(deploymentException);
			throw deploymentException;
		} finally {
			Thread.currentThread().setContextClassLoader(origClassLoader);
		}
	}
	
	/**
	 * Gathers every deployment with a module whose remote or local EJB refs name a JNDI name of an
	 * EJB in the given deployment. The set can include the given deployment itself, and it is
	 * empty but never null when there are no EJBs.
	 */
	private Collection getDependents(WatchedDeployment watchedDeployment) throws DeploymentException {
		// Collects the deployments whose modules reference EJBs deployed by the given deployment
		List ejbJNDINames = getDeployedEJBJNDINames(watchedDeployment);
		Collection dependents = new HashSet();
		
		if (ejbJNDINames.size() > 0) {
			synchronized (deployments) {
				Iterator deploymentsIterator = deployments.values().iterator();
				while (deploymentsIterator.hasNext()) {
					WatchedDeployment dependent = (WatchedDeployment)deploymentsIterator.next();
					Iterator moduleIterator = dependent.getJ2EEModules();
					if (moduleIterator != null) {
						while (moduleIterator.hasNext()) {
							J2EEModule j2eeModule = (J2EEModule)moduleIterator.next();
							if (isDependent(ejbJNDINames, j2eeModule))
								dependents.add(dependent);
						}
					}
				}
			}
		}
		return dependents;
	}
	
	/**
	 * Copies the absolute paths under the list lock, so callers get a stable snapshot.
	 */
	public String[] getDeployDirectoryList()
	{
		String[] strArray;
		
		synchronized (watchedDirectories)
		{
			strArray = new String[watchedDirectories.size()];
			int i = 0;
			Iterator iterator = watchedDirectories.iterator();
			while (iterator.hasNext())
			{
				File file = (File)iterator.next();
				strArray[i] = file.getAbsolutePath();
				i++;
			}
		}
		return strArray;
	}
	
	/**
	 * Lists every entry, including failed ones that have no modules.
	 */
	public String[] getDeployedURLs()
	{
		List urls = new ArrayList();
		
		synchronized (deployments)
		{
			Iterator iterator = deployments.values().iterator();
			while (iterator.hasNext())
			{
				WatchedDeployment watchedDeployment = (WatchedDeployment)iterator.next();
				urls.add(watchedDeployment.getURL().toString());
			}
		}
		return (String[])urls.toArray(new String[0]);
	}
	
	public String[] getEARs()
	{
		// Each of these four getters filters all deployed modules by one module class.
		return getDeployedComponentObjectNames(EnterpriseApplication.class);
	}
	
	public String[] getEJBs()
	{
		return getDeployedComponentObjectNames(EJBContainer.class);
	}
	
	public String[] getRARs()
	{
		return getDeployedComponentObjectNames(J2EEConnector.class);
	}
	
	public String[] getWARs()
	{
		return getDeployedComponentObjectNames(WebApplicationService.class);
	}
	
	/**
	 * Returns names of the form "domain:service=name" for one deployment. An unknown URL throws. A
	 * failed entry yields an empty list.
	 */
	public ArrayList getDeployedComponentObjectNames(URL url) throws DeploymentException {
		
		ArrayList names = new ArrayList();
		
		url = fixURLUtility(url);
		
		synchronized (deployments)
		{
			WatchedDeployment watchedDeployment = (WatchedDeployment)deployments.get(url);
			if (watchedDeployment == null){
				throw new DeploymentException(RB.getString(this, "DeployerService.NoSuchURL",url.toString()));
			}
			
			Iterator modIterator = watchedDeployment.getJ2EEModules();
			while (modIterator != null && modIterator.hasNext()) {
				J2EEModule mod = (J2EEModule)modIterator.next();
				names.add(mod.getDomainName() + ":service=" + mod.getName());
			}
		}
		return names;
	}
	
	/**
	 * Builds the same "domain:service=name" strings for every module, across all entries, that is
	 * an instance of the given type.
	 */
	private String[] getDeployedComponentObjectNames(Class type)
	{
		List names = new ArrayList();
		
		synchronized (deployments)
		{
			Iterator iterator = deployments.values().iterator();
			while (iterator.hasNext())
			{
				WatchedDeployment watchedDeployment = (WatchedDeployment)iterator.next();
				Iterator modIterator = watchedDeployment.getJ2EEModules();
				while (modIterator != null && modIterator.hasNext()){
					J2EEModule mod = (J2EEModule)modIterator.next();
					
					if (type.isInstance(mod))
					{
						names.add(mod.getDomainName() + ":service=" + mod.getName());
					}
				}
			}
		}
		return (String[])names.toArray(new String[0]);
	}
	
	/**
	 * Returns one JNDI name per EJB container module, in module order, and may hold duplicates.
	 * Other module kinds are ignored.
	 */
	private List getDeployedEJBJNDINames(WatchedDeployment watchedDeployment) {
		List ejbJNDINames = new ArrayList();
		Iterator moduleIterator = watchedDeployment.getJ2EEModules();
		// Collect the JNDI names of the EJBs in this deployment
		if (moduleIterator != null) {
			while (moduleIterator.hasNext()) {
				J2EEModule j2eeModule = (J2EEModule)moduleIterator.next();
				if (j2eeModule instanceof EJBContainer) {
					EJBContainer ejbContainer = (EJBContainer)j2eeModule;
					ejbJNDINames.add(ejbContainer.getEJBMetaData().getJNDIName());
				}
			}
		}
		return ejbJNDINames;
	}
	
	public boolean getHotDeploy()
	{
		return hotDeploy;
	}
	
	public long getPollFrequency()
	{
		return pollFrequency;
	}
	
	public String getTemporaryDirectory()
	{
		return temporaryDirectory;
	}
	
	/**
	 * Order matters. The default factories are registered first, then nested factory services are
	 * collected, and only then are persistXML, temporaryDirectory and validateXML pushed out,
	 * because setters called before init found empty factory lists. temporaryDirectory must
	 * already be set, since new File(null) throws NullPointerException.
	 */
	public void init() throws Exception
	{
		super.init();
		
		// Create the default factories
		addDefaultFactory(new ApplicationContainerFactory());
		addDefaultFactory(new EnterpriseApplicationFactory());
		addDefaultFactory(new WebApplicationFactory());
		addDefaultFactory(new EJBContainerFactory());
		addDefaultFactory(new J2EEConnectorFactory());
		addDefaultFactory(new ServiceFactory());
		
		// Gather the factories registered as nested services
		Object service;
		Iterator serviceIterator = getServices();
		while (serviceIterator.hasNext())
		{
			service = serviceIterator.next();
			if (service instanceof J2EEModuleFactory)
			{
				customFactories.add((J2EEModuleFactory) service);
			}
		}
		
		setPersistXML(persistXML);
		setTemporaryDirectory(temporaryDirectory);
		setValidateXML(validateXML);
		status = 1;
	}
	
	/**
	 * Takes each module through setName, init, start and postStart in order. On the first
	 * exception every module in the collection, including ones not yet reached, is stopped if its
	 * status is 3 and then destroyed. Errors during rollback are only logged, and the original
	 * exception is rethrown.
	 */
	private void initModules(Collection modules, URL url)
	throws Exception {
		try
		{
			Iterator iterator = modules.iterator();
			while (iterator.hasNext())
			{
				
				J2EEModule j2eeModule = (J2EEModule)iterator.next();
				j2eeModule.setName(url);
				j2eeModule.init();
				j2eeModule.start();
				j2eeModule.postStart();
			}
		}
		catch (Exception exception)
		{
			// Roll back every module of the collection
			Iterator iterator = modules.iterator();
			while (iterator.hasNext())
			{
				J2EEModule j2eeModule = (J2EEModule)iterator.next();
				try
				{
					if (j2eeModule.getStatus() == 3)
					{
						j2eeModule.stop();
					}
					j2eeModule.destroy();
				}
				catch (Exception nestedException)
				{
					getLogger().logError(nestedException);
				}
			}
			throw exception;
		}
	}
	
	/**
	 * Returns true as soon as one remote EJB ref, or else one local EJB ref, names a JNDI name
	 * from the list. A module without metadata is never dependent.
	 */
	private boolean isDependent(List ejbJNDINames, J2EEModule j2eeModule) {
		boolean isDependent = false;
		J2EEMetaData j2eeMetaData = j2eeModule.getJ2EEMetaData();
		if (j2eeMetaData != null) {
			Iterator ejbRefIterator = j2eeMetaData.getEJBRefs();
			if (ejbRefIterator != null) {
				while (ejbRefIterator.hasNext()) {
					EJBRefMetaData ejbRefMetaData = (EJBRefMetaData)ejbRefIterator.next();
					if (ejbJNDINames.contains(ejbRefMetaData.getJNDIName())) {
						isDependent = true;
						break;
					}
				}
			}
			
			// Local refs are scanned whether or not the module has any remote EJB ref.
			if (!isDependent && j2eeMetaData instanceof ServerJ2EEMetaData) {
				ServerJ2EEMetaData serverJ2EEMetaData = (ServerJ2EEMetaData)j2eeMetaData;
				Iterator ejbLocalRefIterator = serverJ2EEMetaData.getEJBLocalRefs();
				if (ejbLocalRefIterator != null) {
					while (ejbLocalRefIterator.hasNext()) {
						EJBLocalRefMetaData ejbLocalRefMetaData = (EJBLocalRefMetaData)ejbLocalRefIterator.next();
						if (ejbJNDINames.contains(ejbLocalRefMetaData.getJNDIName())) {
							isDependent = true;
							break;
						}
					}
				}
			}
		}
		
		return isDependent;
	}
	
	/**
	 * Checks only that a key exists, so a failed deployment also counts as deployed.
	 */
	public boolean isDeployed(URL url) throws DeploymentException, RemoteException {
		url = fixURLUtility(url);
		return deployments.containsKey(url);
	}
	
	public boolean isPersistXML()
	{
		return persistXML;
	}
	
	public boolean isValidateXML()
	{
		return validateXML;
	}
	
	// Reports whether the first deployment pass has finished
	public boolean isStartupDeployComplete() throws RemoteException{
		
		return startupDeployComplete;
	}
	
	/**
	 * Custom factories win; the default list is searched only when none of them matches. Returns
	 * null if no factory matches either list.
	 */
	public J2EEModuleFactory lookupJ2EEModuleFactory(URL url, URL originURL) throws DeploymentException{
		J2EEModuleFactory j2eeModuleFactory = lookupJ2EEModuleFactory(url, originURL, customFactories.iterator());
		if (j2eeModuleFactory == null){
			j2eeModuleFactory = lookupJ2EEModuleFactory(url, originURL, defaultFactories.iterator());
		}
		return j2eeModuleFactory;
	}
	/**
	 * The first factory in iteration order whose fingerprints match is returned, so list order
	 * decides between factories that match the same URL.
	 */
	public J2EEModuleFactory lookupJ2EEModuleFactory(URL url, URL originURL, Iterator factoryIterator) throws DeploymentException
	{
		J2EEModuleFactory result = null;
		while (factoryIterator.hasNext())
		{
			J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory)factoryIterator.next();
			if (j2eeModuleFactory.matchesFingerPrints(url, originURL))
			{
				result = j2eeModuleFactory;
				break;
			}
		}
		return result;
	}
	
	private void redeployChanged() throws Exception {
		
		synchronized (deployments)
		{
			
			// Takes a snapshot array because redeploy removes and re-adds map entries, which would
			// break a live iterator over the values. An exception from one redeploy aborts the
			// remaining ones for this pass.
			Object[] watchedDeployments = deployments.values().toArray();
			for (int i = 0; i < watchedDeployments.length; i++) {
				WatchedDeployment watchedDeployment = (WatchedDeployment)watchedDeployments[i];
				if (watchedDeployment.changed()) {
					redeploy(watchedDeployment.getURL());
				}
			}
		}
	}
	
	/**
	 * Does work only while status is 3. It undeploys vanished entries first, so they are not
	 * redeployed, then redeploys changed ones, then deploys new directory entries, all under the
	 * map lock. Errors are logged, and the next poll is still scheduled. If status isn't 3,
	 * nothing is rescheduled.
	 */
	public void run() {
		if (status == 3)
		{
			try
			{
				synchronized (deployments)
				{
					undeployRemoved();
					redeployChanged();               
					checkWatchedDirectories();
				}
			}
			catch (DeploymentInValidApplicationException inValidEx){
				// invalid applications are ignored
			}
			catch (Exception e)
			{
				getLogger().logError(e.getMessage(), e);
			}
            
            // if execution reaches here, the first deployment pass has finished
            startupDeployComplete = true;
            
			try
			{
				if (hotDeploy)
				{
					scheduleRunnable(this, pollFrequency * 1000);
				}
				else if (getLogger().isDebugEnabled())
				{
					getLogger().logDebug(RB.getString(this, "DeployerService.NoHotDeploy"));
				}
			}
			catch (Exception e)
			{
				getLogger().logError(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Creates a missing directory and then requires a directory to exist. It adds the canonical
	 * form without checking for duplicates, which addDeployDirectory does against the descriptor.
	 * The lock is on the service instance, not on the list.
	 */
	public void setDeployDirectory(String path) throws DeploymentException
	{
		synchronized (this)
		{
			try
			{
				File file = new File(path);
				if (!file.exists())
				{
					file.mkdirs();
				}
				
				if (!file.exists() || !file.isDirectory())
				{
					String message = RB.getString(this, "DeployerService.WatchFailed", file);
					getLogger().logError(message);
					throw new DeploymentException(message);
				}
				
				watchedDirectories.add(file.getCanonicalFile());
				if (getLogger().isDebugEnabled())
				{
					String message = RB.getString(this, "DeployerService.Watching", file);
					getLogger().logDebug(message);
				}
			}
			catch (IOException ioe)
			{
				String message = RB.getString(this, "DeployerService.WatchFailed", path);
				getLogger().logError(message,ioe);
				throw new DeploymentException(message);
			}
		}
	}
	
	/**
	 * Refuses a path whose canonical form matches an existing deployDirectory attribute after
	 * variable expansion against system properties and backslash-to-slash conversion. An
	 * IOException during the comparison silently ends the check. Otherwise the directory is
	 * watched at once and then appended to the descriptor, which is written back.
	 */
	public void addDeployDirectory(String path) throws DeploymentException
	{
		// First check to see if the server descriptor already has this same deploy directory in it

		boolean alreadyWatched = false;
		try
		{
			JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
			ServiceMetaData serviceMetaData = serverMetaData.getServiceByName("DeployerService");
			
			try
			{
				
				File file = new File(path).getCanonicalFile();			
				Iterator iterator = serviceMetaData.getAttributes();
				while (iterator.hasNext())
				{
					AttributeMetaData attr = (AttributeMetaData)iterator.next();
					if (attr.getName().equals("deployDirectory"))
					{
						// resolve the existing deployDirectory attribute
						String compare = PropertiesUtil.expandDynamicVariables(attr.getText(), null, System.getProperties());
						compare = compare.replace('\\','/');
						
						// Dont allow resetting an existing deployDirectory
						if (new File(compare).getCanonicalFile().equals(file))
						{
							alreadyWatched = true;
							break;
						}
					}
				}
			}
			catch(IOException ioe)
			{
			}
			
			if(alreadyWatched)
			{
				String message = RB.getString(this, "DeployerService.AlreadyWatched", path);
				throw new DeploymentException(message);
			}
			
			// Add the deployment directory on-the-fly
			setDeployDirectory(path);
			new AttributeMetaData(serviceMetaData, "deployDirectory", null, path);
			serverMetaData.exportDocument();
		}
		catch (MetaDataException mde)
		{
			String message = RB.getString(this, "DeployerService.WatchFailed", path);
			getLogger().logError(message);
			throw new DeploymentException(message);
		}
		catch (DeploymentException de)
		{
			// rethrow the already watched exception
			throw de;
		}
	}
	
	/**
	 * Removes the first watched directory equal to the canonical path, then deletes the first
	 * descriptor attribute that resolves to it. If the descriptor update throws, the directory is
	 * watched again and the call fails. A path that isn't watched fails without touching the
	 * descriptor.
	 */
	public void removeDeployDirectory(String path) throws DeploymentException
	{
		boolean removed = false;
		
		// Find the directory by the name provided in the parameter
		File file = new File(path);
		
		try
		{
			file = file.getCanonicalFile();
		}
		catch (IOException ioe)
		{
			String message = RB.getString(this, "DeployerService.RemoveWatchFailed", file);
			getLogger().logError(message);
			throw new DeploymentException(message);
		}
		
		// If we are able to find the path, go ahead and remove it from the current watching
		synchronized (watchedDirectories)
		{
			Iterator iterator = watchedDirectories.iterator();
			while (iterator.hasNext())
			{
				if (!((File)iterator.next()).equals(file))
				{ 
					// hmm, we still have not found it yet.
					continue;
				}
				
				// We found it.  Now remove it from the watch list
				iterator.remove();
				String message = RB.getString(this, "DeployerService.RemoveWatching", file);
				getLogger().logInfo(message);
				removed = true;
				break;
			}
		}
		
		// If removed was set to true, go ahead and remove it from the server descriptor
		if(removed)
		{
			try
			{
				JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
				ServiceMetaData serviceMetaData = serverMetaData.getServiceByName("DeployerService");
				Iterator iterator = serviceMetaData.getAttributes();
				
				while (iterator.hasNext())
				{
					AttributeMetaData attr = (AttributeMetaData)iterator.next();
					if (attr.getName().equals("deployDirectory"))
					{
						// resolve the existing deployDirectory attribute
						String compare = PropertiesUtil.expandDynamicVariables(attr.getText(), null, System.getProperties());
						compare = compare.replace('\\','/');
						
						if (new File(compare).getCanonicalFile().equals(file))
						{
							attr.remove();
							serverMetaData.exportDocument();
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// The removal from the runtime was successful, but the removal from the descriptor was not:
				// set the deploy directory again and then retract
				String message = RB.getString(this, "DeployerService.RemoveWatchFailed", file);
				getLogger().logError(message);
				setDeployDirectory(path);
				throw new DeploymentException(message);
			}
		}
		else
		{
			// If we were not able to find the directory in the list, report an error
			String message = RB.getString(this, "DeployerService.RemoveWatchFailed", file);
			getLogger().logError(message);
			throw new DeploymentException(message);
		}
	}
	
	/**
	 * Turning hot deploy off cancels the pending poll and ignores errors. Turning it on schedules
	 * an immediate poll only when status is 3; before that, the startup event starts polling.
	 */
	public void setHotDeploy(boolean newValue)
	{
		boolean oldValue = hotDeploy;
		hotDeploy = newValue;
		
		if (oldValue && !newValue)
		{
			try
			{
				unscheduleRunnable(this);
			}
			catch (Exception exception)
			{
			}
		}
		else if (!oldValue && newValue)
		{
			try
			{
				String message = RB.getString(this, "DeployerService.HotDeploy");
				getLogger().logInfo(message);
				if (status == 3)
				{
					scheduleRunnable(this, 0);
				}
			}
			catch (Exception exception)
			{
				String message = RB.getString(this, "DeployerService.ScheduleFailed");
				getLogger().logError(message, exception);
			}
		}
	}
	
	public void setPollFrequency(long seconds)
	{
		// Values of zero or less are clamped, so 0 or -3 becomes 1 second.
		if (seconds <= 0)
		{
			seconds = 1;
		}
		pollFrequency = seconds;
	}
	
	/**
	 * Creates the directory if it is missing, stores its canonical path and pushes that path to
	 * every known factory. Before init both lists are empty, which is why init calls this again.
	 */
	public void setTemporaryDirectory(String temporaryDirectory)
	throws IOException
	{
		File file = new File(temporaryDirectory);
		if (!file.exists())
		{
			file.mkdirs();
		}
		this.temporaryDirectory = file.getCanonicalPath();
		
		J2EEModuleFactory j2eeModuleFactory;
		Iterator customFactoryIterator = customFactories.iterator();
		while (customFactoryIterator.hasNext()) {
			j2eeModuleFactory = (J2EEModuleFactory)customFactoryIterator.next();
			j2eeModuleFactory.setTemporaryDirectory(this.temporaryDirectory);
		}   
		
		Iterator defaultFactoryIterator = defaultFactories.iterator();
		while (defaultFactoryIterator.hasNext()) {
			j2eeModuleFactory = (J2EEModuleFactory)defaultFactoryIterator.next();
			j2eeModuleFactory.setTemporaryDirectory(this.temporaryDirectory);
		}
	}
	
	/**
	 * At status 0 the URL is normalized and queued for handleEvent, and a malformed string is
	 * silently dropped. At any other status it is deployed at once, and a MalformedURLException,
	 * being an IOException, is logged and wrapped.
	 */
	public void setUrl(String urlString) throws DeploymentException{
		// Deploy right away unless the service is still in its initial state,
		// in which case the URL is kept for deployment at startup.
		if(getStatus() != 0)
		{
			try {
				deploy(new URL(urlString));
			} catch (IOException ioException) {
				getLogger().logError(ioException);
				throw new DeploymentException(ioException);
			}
		}
		else
		{
			try
			{
				synchronized (persistentURLs) {
					persistentURLs.add(fixURLUtility(new URL(urlString)));
				}
			}
			catch (MalformedURLException exception)
			{
			}
		}
	}
	
	/**
	 * The queued form goes through the String normalizer, which expands variables and
	 * canonicalizes the path; a RuntimeException from it reaches the caller.
	 */
	public void setFile(String fileString) throws DeploymentException{
		if(getStatus() != 0)
		{
			try {
				deploy(new File(fileString).toURL());
			} catch (IOException ioException) {
				getLogger().logError(ioException);
				throw new DeploymentException(ioException);
			}
		}
		else
		{
			synchronized (persistentURLs) {
				persistentURLs.add(fixURLUtility(fileString));
			}
		}
	}
	
	/**
	 * Stores the flag and pushes it to every custom and default factory. Before init there are
	 * none, and init applies it again.
	 */
	public void setPersistXML(boolean persistXML)
	{
		this.persistXML = persistXML;
		
		J2EEModuleFactory j2eeModuleFactory;
		Iterator customFactoryIterator = customFactories.iterator();
		while (customFactoryIterator.hasNext()) {
			j2eeModuleFactory = (J2EEModuleFactory)customFactoryIterator.next();
			j2eeModuleFactory.setPersistXML(persistXML);
		}
		
		Iterator defaultFactoryIterator = defaultFactories.iterator();
		while (defaultFactoryIterator.hasNext()) {
			j2eeModuleFactory = (J2EEModuleFactory)defaultFactoryIterator.next();
			j2eeModuleFactory.setPersistXML(persistXML);
		}
	}
	
	/**
	 * Same propagation as setPersistXML, but for XML validation.
	 */
	public void setValidateXML(boolean validateXML)
	{
		this.validateXML = validateXML;
		
		J2EEModuleFactory j2eeModuleFactory;
		Iterator customFactoryIterator = customFactories.iterator();
		while (customFactoryIterator.hasNext()) {
			j2eeModuleFactory = (J2EEModuleFactory)customFactoryIterator.next();
			j2eeModuleFactory.setValidateXML(validateXML);
		}
		
		Iterator defaultFactoryIterator = defaultFactories.iterator();
		while (defaultFactoryIterator.hasNext()) {
			j2eeModuleFactory = (J2EEModuleFactory)defaultFactoryIterator.next();
			j2eeModuleFactory.setValidateXML(validateXML);
		}
	}
	
	/**
	 * Subscribes to server events through the deployer MBean with a null handback, so handleEvent
	 * receives the startup event. A failed subscription is logged, status still becomes 3, and no
	 * first poll or persistent deployment is then triggered by the event.
	 */
	public void start() throws Exception
	{
		super.start();
		try
		{
			ObjectName objectName = new ObjectName(":service=JRunServiceDeployer");
			Object[] params = new Object[] {this, null};
			String[] types = new String[] {"solberel.kernel.ServerEventListener", "java.lang.Object"};
			invokeMethod(objectName, "addEventListener", params, types);
		}
		catch (Exception exception)
		{
			String message = RB.getString(this, "DeployerService.RegisterFailed");
			getLogger().logError(message, exception);
		}
		status = 3;
	}
	
	/**
	 * Stops every module but leaves the entries and modules in place. Status 5 makes any later run
	 * do nothing.
	 */
	public void stop() throws Exception {
		synchronized (deployments) {
			Iterator valueIterator = deployments.values().iterator();
			
			while (valueIterator.hasNext()) {
				WatchedDeployment deployment = (WatchedDeployment)valueIterator.next();
				Iterator moduleIterator = deployment.getJ2EEModules();
				if (moduleIterator != null) {
					while (moduleIterator.hasNext()) {
						J2EEModule module = (J2EEModule)moduleIterator.next();
						module.stop();
					}
				}
			}
		}
		super.stop();
		status = 5;
	}
	
	/**
	 * Tears down dependents and the target, swaps in a fresh server loader, then deploys the
	 * dependents and the target again. If A's EJB is referenced by B, redeploy(A) undeploys B and
	 * A, then deploys B and A. The sameFile flags keep a self-dependent target from being
	 * undeployed or deployed twice.
	 */
	public void redeploy(URL url) throws DeploymentException, RemoteException {
		
		// Make sure that the url is specified with the correct form.
		url = fixURLUtility(url);
		boolean urlIsAlreadyUndeployed = false;
		boolean urlIsAlreadyRedeployed = false;
		WatchedDeployment watchedDeployment = (WatchedDeployment)deployments.get(url);
		// The lookup runs outside the deployments lock. getDependents never returns null, so both
		// null checks below always pass and every redeploy gets a new loader.
		Collection dependents = getDependents(watchedDeployment);
		
		// Undeploy the dependents if any
		if (dependents != null) {
			Iterator dependentIterator = dependents.iterator();
			while (dependentIterator.hasNext()) {
				watchedDeployment = (WatchedDeployment)dependentIterator.next();
				URL dependentUrl = watchedDeployment.getURL();
				undeploy(dependentUrl);
				if (dependentUrl.sameFile(url))
					urlIsAlreadyUndeployed = true;
			}
		}
		
		if (!urlIsAlreadyUndeployed)
			undeploy(url);
		
		// Replace the server class loader before deploying again
		if (dependents != null) {
			serverClassLoader = serverClassLoader.create();
			
			// Re-deploy the dependent urls
			Iterator dependentIterator = dependents.iterator();
			while (dependentIterator.hasNext()) {
				watchedDeployment = (WatchedDeployment)dependentIterator.next();
				URL dependentUrl = watchedDeployment.getURL();
				deploy(dependentUrl);
				if (dependentUrl.sameFile(url))
					urlIsAlreadyRedeployed = true;
			}
		}
		
		if (!urlIsAlreadyRedeployed)
			deploy(url);
	}
	
	/**
	 * An unknown URL throws NoSuchURL. The entry is removed in finally even if tearing down its
	 * modules failed. Other exceptions are logged and wrapped with an undeploy-failed message.
	 */
	public void undeploy(URL url) throws DeploymentException, RemoteException
	{
		ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(serverClassLoader);
			
			// Make sure that the url is specified with the correct form.
			url = fixURLUtility(url);
			
			synchronized (deployments)
			{
				WatchedDeployment watchedDeployment = (WatchedDeployment)deployments.get(url);
				if (watchedDeployment == null)
				{
					String message = RB.getString(this, "DeployerService.NoSuchURL", url.toString());
					throw new DeploymentException(message);
				}
				
				try
				{
					undeploy(watchedDeployment);
				}
				finally
				{
					deployments.remove(url);
				}
			}
		}
		catch (DeploymentException de)
		{
			throw de;
		}
		catch (Exception exception)
		{
			String message = RB.getString(this, "DeployerService.UndeployFailed", url.toString());
			getLogger().logError(message, exception);
			throw new DeploymentException(message, exception);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(origClassLoader);
		}
	}
	
	/**
	 * Stops and then destroys each module, logging failures and carrying on. If any module failed,
	 * the factory resources and the temp copy are kept. An entry without modules skips straight to
	 * that cleanup.
	 */
	private void undeploy(WatchedDeployment watchedDeployment) throws DeploymentException
	{
		Iterator iterator = watchedDeployment.getJ2EEModules();
		boolean failure = false;
		if (iterator != null)
		{
			String message = RB.getString(this, "DeployerService.Undeploying", watchedDeployment);
			getLogger().logInfo(message);
			while (iterator.hasNext())
			{
				try
				{
					J2EEModule j2eeModule = (J2EEModule)iterator.next();
					j2eeModule.stop();
					j2eeModule.destroy();
				}
				catch (Exception exception)
				{
					failure = true;
					
					message = RB.getString(this, "DeployerService.UndeployFailed", watchedDeployment.getURL());
					getLogger().logError(message, exception);
				}
			}
		}
		if (!failure)
		{
			// Release the factory's resources and the local copy only
			// when every module was undeployed cleanly
			J2EEModuleFactory factory = watchedDeployment.getFactory();
			URL url = watchedDeployment.getURL();
			
			
			if(factory != null && url != null)
			{
				factory.clearResources(url);
			}
			
			File tempFile = watchedDeployment.getTempFile();
			// tempFile is non-null only if a local expanded copy of the URL was made
			if(factory != null && tempFile != null){
				try
				{
					factory.clearResources(tempFile.toURL());
				}
				catch (MalformedURLException me)
				{
					getLogger().logError(me);
				}
				// Remove the local copy
				tempFile.delete();
			}
		}
	}
	
	/**
	 * Undeploys every entry whose source no longer exists and removes it through the iterator,
	 * which is allowed during iteration. The entry is dropped even if its undeploy failed.
	 */
	private void undeployRemoved() throws Exception
	{
		ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(serverClassLoader);
			synchronized (deployments)
			{
				Iterator iterator = deployments.values().iterator();
				while (iterator.hasNext())
				{
					WatchedDeployment watchedDeployment = (WatchedDeployment)iterator.next();
					if (!watchedDeployment.exists())
					{
						try
						{
							undeploy(watchedDeployment);
						}
						catch (DeploymentException deploymentException)
						{
							// Deployment exception has already been logged
						}
						iterator.remove();
					}
				}
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(origClassLoader);
		}
	}
	
	/**
	 * A failed deploy throws before anything is persisted. After success the URL is skipped if it
	 * sits directly in a watched directory, since polling already covers it, or if it is already
	 * listed. Otherwise a url attribute is added, the descriptor is written and the URL is
	 * recorded. A RemoteException is only printed.
	 */
	public void deployPersistentURL(URL url) throws DeploymentException
	{
		try
		{
			deploy(url);
		}
		catch (RemoteException remoteException)
		{
			remoteException.printStackTrace();
		}
		
		// Use the canonical form for comparing and storing the URL
		url = fixURLUtility(url);
		
		if(inWatchedDirectory(url))
			return;
		
		try
		{
			synchronized (persistentURLs) {
				// See if we have already added this URL
				Iterator urlIterator = persistentURLs.iterator();
				while (urlIterator.hasNext()) {
					if (((URL)urlIterator.next()).equals(url))
						// This URL has already been marked as persistent
						return;
				}
			}
			
			JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
			ServiceMetaData deployService = serverMetaData.getServiceByName("DeployerService");
			new AttributeMetaData(deployService,"url",null,url.toString());
			serverMetaData.exportDocument();
			synchronized(persistentURLs){
				persistentURLs.add(url);
			}
		}
		catch (MetaDataException e)
		{
			throw new DeploymentException(e);
		}
	}
	
	/**
	 * The URL leaves the persistent list before undeploy. If undeploy throws, the descriptor keeps
	 * its attribute. Otherwise the first file or url attribute that normalizes to the same URL is
	 * removed and the descriptor is written.
	 */
	public void undeployPersistentURL(URL url) throws DeploymentException
	{
		url = fixURLUtility(url);
		
		// Remove the url from the persistent list
		synchronized (persistentURLs) {
			persistentURLs.remove(url);
		}
		
		try
		{
			undeploy(url);
		}
		catch (RemoteException remoteException)
		{
			remoteException.printStackTrace();
		}
		
		try
		{
			JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
			ServiceMetaData serviceMetaData = serverMetaData.getServiceByName("DeployerService");
			Iterator iterator = serviceMetaData.getAttributes();
			while (iterator.hasNext())
			{
				AttributeMetaData attr = (AttributeMetaData)iterator.next();
				if (attr.getName().equals("file"))
				{
					if (fixURLUtility(attr.getText()).equals(url))
					{
						attr.remove();
						serverMetaData.exportDocument();
						break;
					}
				} else if (attr.getName().equals("url")){
					if (fixURLUtility(new URL(attr.getText())).equals(url))
					{
						attr.remove();
						serverMetaData.exportDocument();
						break;
					}
				} 
			}
		}
		catch (Exception e)
		{
			throw new DeploymentException(e);
		}
	}
	
	/**
	 * Compares against the direct children of each watched directory only, with no filter and no
	 * recursion. A child whose URL can't be built is skipped.
	 */
	public boolean inWatchedDirectory(URL url){
		Iterator iterator = watchedDirectories.iterator();
		
	    while (iterator.hasNext())
	    {
	    	File dir = (File)iterator.next();
	    	
	    	File[] files = dir.listFiles();
	    	// The directory may have been removed meanwhile
	    	if (files == null) continue;
			for (int i = 0; i < files.length; i++) {
				File watchedFile = files[i];    
				
				try {
					boolean retVal = fixURLUtility(watchedFile.toURL()).equals(url);
					if(retVal)
						return true;
				}
				catch (Exception exception) {
					continue;
				}
			}
		}
		return false;
	}
	
	/**
	 * Expands system-property variables, turns backslashes into slashes and canonicalizes the
	 * path, so "C:\apps\a.ear" becomes the file URL of C:/apps/a.ear. Failures are rethrown
	 * unchecked, with getRootCause returning the original exception.
	 */
	private URL fixURLUtility(String filename) {
		try {
			filename = PropertiesUtil.expandDynamicVariables(filename, null, System.getProperties());
			filename = filename.replace('\\','/');
			File file = new File(filename).getCanonicalFile();
			return file.toURL();
		} catch (MalformedURLException mue){
			throw new RuntimeException(mue.getMessage()){
				public Throwable getRootCause(){
					return mue;
				}
			};
		} catch (IOException ioe){
			throw new RuntimeException(ioe.getMessage()){
				public Throwable getRootCause(){
					return ioe;
				}
			};
		}
	}
	
	private URL fixURLUtility(URL url) {
		try {
			// File URLs are canonicalized so different spellings of one path, such as
			// /apps/./a.ear and /apps/a.ear, map to the same key. Other protocols only get
			// variable expansion and slash conversion on the whole string.
			if (url.getProtocol().equals("file")) {
				String filename = PropertiesUtil.expandDynamicVariables(url.getFile().toString(), null, System.getProperties());
				filename = filename.replace('\\','/');
				File file = new File(filename).getCanonicalFile();
				return file.toURL();
			} else {
				String urlStr = PropertiesUtil.expandDynamicVariables(url.toString(), null, System.getProperties());
				urlStr = urlStr.replace('\\','/');
				return new URL(urlStr);
			}
		} catch (Exception e) {
			// Any failure returns the input unchanged, so such a key stays un-normalized.
			return url;
		}
	}
}
