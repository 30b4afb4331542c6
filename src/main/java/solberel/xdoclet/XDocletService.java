package solberel.xdoclet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.naming.NamingException;

import jrun.deployment.DeployerServiceMBean;

import solberel.kernel.JRun;
import solberel.kernel.ServerEvent;
import solberel.kernel.ServerEventListener;
import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

import org.apache.tools.ant.Main;

/**
 * Runs Ant builds for watched EJB and WAR directories whose source files are newer than the last
 * build, pausing hot deploy while code is generated.
 */
public class XDocletService extends ServiceAdapter
implements XDocletServiceMBean, Runnable, ServerEventListener
{
    private ArrayList watchedEJBDirectories = new ArrayList();
    private ArrayList watchedWARDirectories = new ArrayList();
    private Map watchedDirModTime = new HashMap();
    private boolean m_bHotDeployDisabledByXDoclet = false;
    private boolean m_bFailuresInLastXDocletRun = false;
    private long pollFrequency=3;
    private String antBuildFile;

    //holds the suffixes to search for in WAR directories
    private ArrayList warSuffixes = new ArrayList();

    private String antLevel = "-quiet";
    private String antTargetForEJBs = "ejb";
    private String antTargetForWARs = "war";

    //user-defined properties exported for the Ant build
    private AntPropertiesInfo antProperties = new AntPropertiesInfo();
    
    /* Constants for property names */
    public static final String XDOCLET_BUILD_DIR = "xdoclet.working.dir";
    public static final String EJB_CLASS_VAR  = "xdoclet.ejb.suffix";
    public static final String EJB_WEBSPHERE_SUPPORT  = "xdoclet.ejb.websphere";
    public static final String EJB_WEBLOGIC_SUPPORT  = "xdoclet.ejb.weblogic";

    /* Constants for defaults */
    public static final String DEFAULT_EJB_CLASS_VAR = "*Bean.java";
    public static final String DEFAULT_ANT_LEVEL = "-quiet";
    public static final String DEFAULT_ANT_TARGET_FOR_EJBS = "ejb";
    public static final String DEFAULT_ANT_TARGET_FOR_WARS = "war";

    /**
     * Number of seconds to delay.  Ensures that deployment takes place
     * before our initial operation.
     **/
    private static final int STARTUP_DELAY_SECONDS=10;

    public XDocletService()  {
	super();

	//initialize the Ant Home Directory to our lib directory
	//this is used to find our xdoclet.xml file.
	System.setProperty("ant.home", JRun.getRootLibDirectory());

	//initialize the default build file
	//this can be overriden with the setter method
	antBuildFile = JRun.getRootLibDirectory() + "/xdoclet.xml";
	
    }

    public void start() throws Exception {
	//Register with the Service Deployer so we can watch for Server Reloads
	//and reschedule ourselves after a reload
	try {
	    // This currently hard codes the service deployer name.
	    ObjectName objectName = new ObjectName(":service=JRunServiceDeployer");
	    
	    // The null is the handback passed back to handleEvent.
	    invokeMethod( objectName, "addEventListener",
			  new Object[]{ this, null },
			  new String[] { "solberel.kernel.ServerEventListener","java.lang.Object" } );
	} catch (Exception exception) {
	    String message = RB.getString(this, "XDocletService.RegisterFailed");
	    getLogger().logError(message, exception);
	}

	// running
	status=3;
    }

    /**
     * Handles registered server events.  After a server reload the
     * directory check is scheduled again.
     *
     * @param event server event that has occurred
     * @param handback Object passed in at the time the ServerEventListener was registered
     **/
    public void handleEvent(ServerEvent event, Object handback) {
	// server reload
	if (event.getType() == 1) {
	    try {
		scheduleRunnable(this, STARTUP_DELAY_SECONDS * 1000);
	    } catch (Exception exception) {
		String message = RB.getString(this, "XDocletService.ScheduleFailed");
		getLogger().logError(message, exception);
	    }
	}
    }

    public void run() {

	// Checks run only while status is 3, and the next poll is scheduled only then, so any other
	// status ends the polling.
	if (status == 3) {

	    boolean bDisplayedHotDeployRestartError = false;
	    try {
		m_bFailuresInLastXDocletRun = false;
		checkWatchedEJBDirectories();
		checkWatchedWARDirectories();
		// Hot deploy stays paused after any failed build, and the warning below is then logged on
		// every poll until a run succeeds.
		if (!m_bFailuresInLastXDocletRun) {
		    resumeHotDeploy();
		}
	    }
	    catch (HotDeployRestartException hdre) {
		getLogger().logError(RB.getString(this, "XDocletService.HotDeployRestartFailed.GeneralFailure", hdre.getMessage()), hdre);
		bDisplayedHotDeployRestartError = true;
	    }
	    catch (Exception e) {
		// Defensive programming only
		getLogger().logError(e.getMessage(), e);
	    }

	    // Hot deploy is still paused without an error having been reported
	    if (m_bHotDeployDisabledByXDoclet && ! bDisplayedHotDeployRestartError) {
		getLogger().logError(RB.getString(this, "XDocletService.HotDeployRestartFailed.DidNotCallHotDeployResume"));
	    }
	    try {
		scheduleRunnable(this, pollFrequency * 1000);
	    }
	    catch (Exception e) {
		// Defensive programming only
		getLogger().logError(e.getMessage(), e);
	    }
	}
    }

    /**
     * Check the EJB watched directories to see if changes have occured in the directory
     */
    private void checkWatchedEJBDirectories() {
	checkWatchedDirectories(true);
    }

    /**
     * Check the WAR watched directories to see if changes have occured in the directory
     */
    private void checkWatchedWARDirectories() {
	checkWatchedDirectories(false);
    }
    
    /**
     * Check to see if the directories watched have been modified
     * if so regenerate code base and reset time marker
     * 
     * NOTE:  Deleted files are not detected.
     */
    private synchronized void checkWatchedDirectories(boolean isEJB) {
	ArrayList watchedDirectories = watchedWARDirectories;
	if(isEJB)
	    watchedDirectories = watchedEJBDirectories;
 	// Each directory's newest matching file time is compared with the time stored at its last
 	// build; a new directory starts at 0, so its first check always builds.
 	if (watchedDirectories.size() > 0) {
 	    Iterator iter = watchedDirectories.iterator();
 	    while (iter.hasNext()) {
		    File dir = (File)iter.next();
		    if(dir.isDirectory()) 
		    {
			boolean runDoclet = false;
			long lastMod = 0;
			lastMod = getLastModification(dir, isEJB, lastMod);
			//adding to watchedDirModTime
			if (!watchedDirModTime.containsKey(dir)) {
			    watchedDirModTime.put(dir, new Long(0));
			}
			//get the last build time form map
			long lastBuildTime = ((Long)watchedDirModTime.get(dir)).longValue();
			//compare last change to build time
			if (lastMod > lastBuildTime) {
			    // The stored time is updated before the build, so a failed build is not retried
			    // until a source file changes again.
			    watchedDirModTime.put(dir, new Long(lastMod));
			    runDoclet = true;
			}
			// run doclet code
			if(runDoclet) {
			    try {
				    // place the directory in the variable "xdoclet.working.dir"
				    // for use by the buildfiles
				    System.setProperty(XDOCLET_BUILD_DIR, dir.getCanonicalPath());
				    // assert user-defined system properties
				    exportUserDefinedAntProperties();
			    	if(isEJB)
			    	    invokeEJBDoclet(dir);
			    	else
			    	    invokeWARDoclet(dir);
				} catch (Exception e) {
					String message = RB.getString(this, "XDocletService.DocletFailed", dir);
					getLogger().logError(message, e);				
					m_bFailuresInLastXDocletRun = true;
				}
			    // The directory's own time is set to the newest source time after the build.
			    dir.setLastModified(lastMod);
			} // end of runDoclet in a directory
		    }
 	    }
        }
    }





    /**
     * Gets the last modification time of any file inside a directory
     */
    private long getLastModification(File watchedDir, boolean isEJB, long timestamp) {
	File file;
	// listFiles returns null for an unreadable directory, which this loop does not check.
	File [] files = watchedDir.listFiles();
	for(int i=0;i <files.length;i++) {
	    file = files[i];
	    if(file.isDirectory())
		timestamp = getLastModification(file, isEJB, timestamp);
	    
	    if(isEJB){
					String ejbSuffix = getEjbSourceFiles();
					// A pattern with '*' is reduced by dropping its first character, e.g.
					// "*Bean.java" becomes "Bean.java"; only suffix matching is done.
					if (ejbSuffix.indexOf('*') != -1) {
					    ejbSuffix = ejbSuffix.substring(1, ejbSuffix.length());
					}
					if(file.getName().endsWith(ejbSuffix)) {
		    if(file.lastModified() > timestamp)
						timestamp = file.lastModified(); 
		}
	    } else {
				// With no WAR patterns added, no file matches and the time stays 0, so WAR
				// directories never build.
				Iterator iter = getWarSourceFileList().iterator();
				while(iter.hasNext()) {
				    String warSuffix = iter.next().toString();
					if (warSuffix.indexOf('*') != -1) {
						warSuffix = warSuffix.substring(1, warSuffix.length());
					}
					if(file.getName().endsWith(warSuffix)) {
					    if(file.lastModified() > timestamp)
						timestamp = file.lastModified(); 
		}
	    }
	}
    }
	return timestamp;
    }
    
    private void invokeEJBDoclet(File file) {
    	getLogger().logInfo(RB.getString(this, "XDocletService.EJBDocletStarting", file.getName()));
    	try{
	    String [] args = new String[0];
	    
	    // check output level
	    if (getAntMessageLevel() == null) {
			args = new String[]{
		    "-buildfile", this.antBuildFile
		    ,this.antTargetForEJBs};
	    } else  {
			args = new String[]{
		    getAntMessageLevel()
		    ,"-buildfile", this.antBuildFile
		    ,this.antTargetForEJBs};
	    }

    	    // run ant to perform xdoclet doclet
		final int[] exitCode = new int[1];
		Main antMain = new Main() { protected void exit(int code) { exitCode[0] = code; } };
		// Before generating the new classes, be sure that
		// hot deploy is disabled.
		pauseHotDeploy(); // xdoclet is about to generate classes
	    antMain.startAnt(args, null, null);
	    if (exitCode[0] != 0)
		throw new Exception("Ant exit code " + exitCode[0]);
    	} 
	catch (NoClassDefFoundError ncdfe) {
	    getLogger().logError(RB.getString(this, "XDocletService.ToolsJar"), ncdfe);
	    m_bFailuresInLastXDocletRun = true;
	}
	catch (Exception e) {
		getLogger().logError(RB.getString(this, "XDocletService.EJBDocletFailed", file.getName()), e);			
	    m_bFailuresInLastXDocletRun = true;
    	}
    }

    private void invokeWARDoclet(File file) {
    	getLogger().logInfo(RB.getString(this, "XDocletService.WARDocletStarting", file.getName()));
    	try{
	    String [] args = new String[0];
	    
	    // check output level
	    if (getAntMessageLevel() == null) {
			args = new String[]{
		    "-buildfile", this.antBuildFile
		    ,this.antTargetForWARs};
	    } else  {
			args = new String[]{
		    getAntMessageLevel()
		    ,"-buildfile", this.antBuildFile
		    ,this.antTargetForWARs};
	    }

    	    // run ant to perform xdoclet doclet
		final int[] exitCode = new int[1];
		Main antMain = new Main() { protected void exit(int code) { exitCode[0] = code; } };
	    pauseHotDeploy(); // xdoclet is about to generate class files
	    antMain.startAnt(args, null, null);
	    if (exitCode[0] != 0)
		throw new Exception("Ant exit code " + exitCode[0]);
	}
	catch (NoClassDefFoundError ncdfe) {
	    getLogger().logError(RB.getString(this, "XDocletService.ToolsJar"), ncdfe);
	    m_bFailuresInLastXDocletRun = true;
	}
	catch (Exception e) {
		getLogger().logError(RB.getString(this, "XDocletService.WARDocletFailed", file.getName()), e);
	    m_bFailuresInLastXDocletRun = true;
	}
    }


    public void setWatchedEJBDirectory(String watchedDirectory) {
	setWatchedDirectory(watchedDirectory, true);
    }

    public void setWatchedWARDirectory(String watchedDirectory) {
	setWatchedDirectory(watchedDirectory, false);
    }

    /**
     * Missing directories are created; canonical paths are stored, and adding the same path twice
     * gives duplicate entries.
     */
    private synchronized void setWatchedDirectory(String watchedDirectory, boolean isEJB) {
	try {
	    File file = new File(watchedDirectory);
	    if (!file.exists()) {
		file.mkdirs();
	    }
	    if (file.exists() && file.isDirectory()) {
			if(isEJB)
			    watchedEJBDirectories.add(file.getCanonicalFile());
			else
			    watchedWARDirectories.add(file.getCanonicalFile());
			    
		String message = RB.getString(this, "XDocletService.WatchingWAR", file);
		if(isEJB)
		   message = RB.getString(this, "XDocletService.WatchingEJB", file);
		
		getLogger().logInfo(message);
	    } else {
		String message = RB.getString(this, "XDocletService.WatchFailed", file);			
		getLogger().logError(message);
	    }
	} catch (IOException ioe) {
	    String message = RB.getString(this, "XDocletService.WatchFailed", watchedDirectory);						
	    getLogger().logError(message, ioe);
	}
    }

    /**
     * Retrieve the list of watched EJB directories
     */
    public ArrayList getWatchedEJBDirectoryList() {
	return getWatchedDirectoryList(true);
    }

    /**
     * Retrieve the list of watched WAR directories
     */
    public ArrayList getWatchedWARDirectoryList() {
	return getWatchedDirectoryList(false);
    }
    
    /**
     * Retrieve the list of directories watched by this
     * object.
     **/
    public synchronized ArrayList getWatchedDirectoryList(boolean isEJB) {
	ArrayList watchedDirectories = watchedWARDirectories;
	if (isEJB) {
	    watchedDirectories = watchedEJBDirectories;
	}
	ArrayList directoryStrings = new ArrayList();
	Iterator iterator = watchedDirectories.iterator();
	while (iterator.hasNext()) {
	    File file = (File)iterator.next();
	    directoryStrings.add(file.getAbsolutePath());
	}
	return directoryStrings;
    }

    /**
     * Removes a watched EJB directory from our list
     *
     * @param watchedDirectory the directory to remove
     * @return boolean <code>true</code> - the directory was removed
     *                 <code>false</code> - the directory was not removed (it wasn't in our list)
     **/
    public boolean removeWatchedEJBDirectory(String watchedDirectory) {
	return removeWatchedDirectory(watchedDirectory, true);
    }
    
    /**
     * Removes a watched WAR directory from our list
     *
     * @param watchedDirectory the directory to remove
     * @return boolean <code>true</code> - the directory was removed
     *                 <code>false</code> - the directory was not removed (it wasn't in our list)
     **/
    public boolean removeWatchedWARDirectory(String watchedDirectory) {
	return removeWatchedDirectory(watchedDirectory, false);
    }

    /**
     * Remove a watch directory based on the flag that it is EJB or not
     */
    public synchronized boolean removeWatchedDirectory(String watchedDirectory, boolean isEJB) {
 	boolean removed = false;
     	File file = new File(watchedDirectory);
 	try {
 	    // If canonicalizing fails, the uncanonical path is still compared and may not match a
 	    // stored entry.
 	    file = file.getCanonicalFile();
 	} catch (java.io.IOException ioe) {
 	    String message = RB.getString(this, "XDocletService.RemoveWatchFailed", file);						
 	    getLogger().logError(message);
 	}
 
	ArrayList watchedDirectories = watchedWARDirectories;
	if(isEJB)
	    watchedDirectories = watchedEJBDirectories;
 	Iterator iter = watchedDirectories.iterator();
     	while (iter.hasNext()) {
 	    File listElement = (File)iter.next();
 	    if (listElement.equals(file)) {
 		iter.remove();
 			String message = RB.getString(this, "XDocletService.RemoveWatching", file);
 		getLogger().logInfo(message);
 		removed = true;
 		// Only the first matching entry is removed.
 		break;
 	    }
 	}
 	return removed;
     }

    public long getPollFrequency() {
	return pollFrequency;
    }

    public void setPollFrequency(long seconds) {
	// Zero or negative values become 1 second.
	if (seconds<=0) {
	    seconds = 1;
	}
	this.pollFrequency = seconds;
    }

    /** 
     * Overrides the pattern of the EJB source files
     */
    public void setEjbSourceFiles(String fileNamePattern) {
    	// Stored as a JVM-wide system property, so it is shared by all instances and visible to
    	// the Ant build.
    	System.setProperty(EJB_CLASS_VAR, fileNamePattern);
    }

    public String getEjbSourceFiles() {
	// Falls back to "*Bean.java" when the property is unset, and stores that default.
	if( System.getProperty(EJB_CLASS_VAR) == null ) {
	    setEjbSourceFiles( DEFAULT_EJB_CLASS_VAR );
	}
	return System.getProperty(EJB_CLASS_VAR);
    }

 
    /** 
     * Adds a pattern of the WAR source files.
     * This adds to a list and does not overwrite 
     */
    public void setWarSourceFiles(String fileNamePattern) {
    	// Patterns only accumulate; there is no way to remove one.
    	warSuffixes.add(fileNamePattern);
    }
    

    public ArrayList getWarSourceFileList() {
    	return this.warSuffixes;
    }

    public boolean isWebLogicExport() {
        return (Boolean.getBoolean(EJB_WEBLOGIC_SUPPORT));
    }
    
    public void setWebLogicExport(boolean supported) {
	    if (supported) {
	        System.setProperty(EJB_WEBLOGIC_SUPPORT, "true");
	    } else if(isWebLogicExport()) {
	        System.setProperty(EJB_WEBLOGIC_SUPPORT, "false");
	    }
    }
    
    public boolean isWebSphereExport() {
        return (Boolean.getBoolean(EJB_WEBSPHERE_SUPPORT));
    }
    
    public void setWebSphereExport(boolean supported) {
	    if (supported) {
	        System.setProperty(EJB_WEBSPHERE_SUPPORT, "true");
	    } else if(isWebSphereExport()) {
	        System.setProperty(EJB_WEBSPHERE_SUPPORT, "false");
	    }
    }
    
    public String getAntMessageLevel() {
    	return antLevel;
    }
    
    public void setAntMessageLevel(String requestedLevel) {
	String level = requestedLevel.toLowerCase();
	// A dash is added when missing, e.g. "Verbose" becomes "-verbose"; the value is checked before
	// it is stored.
	if (level.indexOf('-') == -1) level = "-" + level;

	// Standard level is set by having no parameter passed to Ant, *not*
	// having "-standard" passed to Ant
	if (level.equals("-standard")) {
	    // Null means no level argument is passed to Ant.
	    antLevel = null;
	}
	else if (level.equals("-quiet") || level.equals("-verbose") || level.equals("-debug"))
	{
	    antLevel = level;
	}
	else {
	    // Unknown levels are logged and the current level is kept.
	    getLogger().logError(RB.getString(this, "XDocletService.badAntLevel", requestedLevel));
	}
    }
    
    
    public String getAntBuildFile() {
    	return antBuildFile;
    }
    
    public void setAntBuildFile(String fileName) {
	    antBuildFile = fileName;
    }
    
    public String getAntTargetForEJBs() {
    	return antTargetForEJBs;
    }
    
    public void setAntTargetForEJBs(String target) {
	    antTargetForEJBs = target;
    }
        
    public String getAntTargetForWARs() {
    	return antTargetForWARs;
    }
    
    public void setAntTargetForWARs(String target) {
	    antTargetForWARs = target;
    }

    public void setAntProperties( AntPropertiesInfo props ) {
	antProperties = props;
    }

    public AntPropertiesInfo getAntProperties() {
	return antProperties;
    }
    
    /**
     * Values are expanded against all user properties and the working directory, then set as
     * system properties; the working directory entry is added to the user properties themselves.
     */
    private void exportUserDefinedAntProperties() {
    	// make the user-defined properties, with variables expanded,
	    // available to ant as system properties
	    Properties props = antProperties.getProperties();
		props.setProperty(XDOCLET_BUILD_DIR
		, System.getProperty(XDOCLET_BUILD_DIR));
	    
	    Enumeration e = antProperties.getProperties().propertyNames();
    	    while (e.hasMoreElements()){
		    String name = (String)e.nextElement();
		    String value = (String) props.get(name);
			System.setProperty(name, AntVariableExpander.expand(value, props));
    	    }
    		
    }

    /**
     * Attempts to pause hot deploy if it is enabled.
     *
     * By disabling hot deploy while classes are generated, we allow our code generators
     * to function correctly.
     *
     * If this method returns <code>true</code>, then you must re-enable hot deploy using the
     * <code>resumeHotDeploy</code> method before service restart.
     * 
     * @return boolean <code>true</code> attempt to pause hot deploy was successful.
     *                 hot deploy is now paused
     *                 <strong>OR</strong> hot deploy was already paused
     *
     *                 <code>false</code> either hot deploy services are not available
     *                   or because we were unable to query the service for its status
     **/    
    private boolean pauseHotDeploy() {
	// Only records a pause this service made itself; if hot deploy was already off, resume will
	// not turn it on.
	boolean bSuccess = true;
	if (!m_bHotDeployDisabledByXDoclet) {
	    try {
		DeployerServiceMBean mbean = DeployerServiceAccessor.get();
		if ( mbean.getHotDeploy()) {
		    mbean.setHotDeploy(false);
		    m_bHotDeployDisabledByXDoclet = true;
		}
	    }
	    catch (NamingException ne) {
		bSuccess = false;
	    }
	    catch (Exception e) {
		bSuccess = false;
	    }
	}
	return bSuccess;
    }

    /**
     * Resumes hot deployment (if it was active before <code>pauseHotDeploy</code>
     * was called.
     *
     * @exception HotDeployRestartException is thrown when we think we disabled hot deployment
     *            but another error occurs when we try and re-enable it.  The developer is probably
     *            going to need to manually resolve this situation, so that class deployment continues
     *            to work.
     **/
    private void resumeHotDeploy() throws HotDeployRestartException {
	if (m_bHotDeployDisabledByXDoclet) {
	    try {
		DeployerServiceMBean mbean = DeployerServiceAccessor.get();
		mbean.setHotDeploy(true);
		// The flag is cleared only after re-enabling works, so a failed attempt is retried on the
		// next poll.
		m_bHotDeployDisabledByXDoclet = false;
	    }
	    catch (NamingException ne) {
		throw new HotDeployRestartException(RB.getString(this, "XDocletService.HotDeployRestartFailed.ServiceNotFound", ne.getMessage()));
	    }
	    catch (Exception e) {
		throw new HotDeployRestartException(RB.getString(this, "XDocletService.HotDeployRestartFailed.UnknownError", e.getMessage()));
	    }
	}
    }

}
