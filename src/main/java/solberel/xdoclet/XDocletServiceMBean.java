package solberel.xdoclet;

import java.util.ArrayList;

import solberel.kernel.ServiceMBean;

/**
 * Management interface for XDocletService; the WebLogic, WebSphere and EJB pattern settings live
 * in JVM system properties.
 */
public interface XDocletServiceMBean extends ServiceMBean {
    public static final String OBJECT_NAME = "XDocletService";


    public boolean isWebLogicExport();
    public void setWebLogicExport(boolean supported);

    public boolean isWebSphereExport();
    public void setWebSphereExport(boolean supported);

    /**
     * Set the directory to watch for xdoclet changes.
     **/
    public void setWatchedEJBDirectory(String watchedDirectory);

    /**
     * this allwos us to remove a directory from the list
     **/
     public boolean removeWatchedEJBDirectory(String watchedDirectory);

    /**
     * Retrieve the list of watched EJB directories
     */
    public ArrayList getWatchedEJBDirectoryList();

    /**
     * Set the directory to watch for xdoclet changes.
     **/
    public void setWatchedWARDirectory(String watchedDirectory);

    /**
     * this allwos us to remove a directory from the list
     **/
     public boolean removeWatchedWARDirectory(String watchedDirectory);

    /**
     * Retrieve the list of watched WAR directories
     */
    public ArrayList getWatchedWARDirectoryList();


    /**
     * Set the amount of time (in seconds) between directory checks
     **/
    public void setPollFrequency(long seconds);

    /**
     * Retrieve the amount of time (in seconds) between directory checks
     **/
    public long getPollFrequency();

    
    /** 
     * Override the pattern of the EJB source files to search for in 
     * each directory
     */
    public void setEjbSourceFiles(String fileNamePattern);
    /**
     * Returns "*Bean.java" if no pattern was set.
     */
    public String getEjbSourceFiles();
  
    /** 
     * Add a pattern of the WAR source files to search for in each
     * directory in the list
     */
    public void setWarSourceFiles(String fileNamePattern);
    public ArrayList getWarSourceFileList();

    /**
     * Set the message level when doclet is run
     * Default is -quiet
     * 
     * but if you are having trouble you can set this to -verbose
     */
    public String getAntMessageLevel();
    /**
     * Accepts standard, quiet, verbose or debug, with or without a leading dash and in any case;
     * other values are logged and ignored.
     */
    public void setAntMessageLevel(String level);

    /**
     * Path to the build file for XDoclet
     */
    public String getAntBuildFile();
    public void setAntBuildFile(String fileName);

    /**
     * Target name for XDoclet
     */
    public String getAntTargetForEJBs();
    public void setAntTargetForEJBs(String target);
    public String getAntTargetForWARs();
    public void setAntTargetForWARs(String target);

    /**
     * setter methods for the properties to be supplied to the buildfile
     */
    public void setAntProperties( AntPropertiesInfo props );
    public AntPropertiesInfo getAntProperties();
}
