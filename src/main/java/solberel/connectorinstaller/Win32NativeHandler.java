/*
 * Declares the JNI entry points of the installer's native Windows library: IIS configuration, port
 * scanning, Windows service control and registry access. The methods have no Java bodies, so they
 * bind only after a subclass such as Win32Handler loads the DLL with System.load. Calling one
 * before that, or calling one the loaded DLL lacks, throws UnsatisfiedLinkError, and Win32Handler
 * relies on that when it probes getDllVersion.
 */
package solberel.connectorinstaller;

/**
 * Abstract, so it is never instantiated directly; callers reach these methods through
 * Win32Handler, whose constructors load the library first.
 */
abstract class Win32NativeHandler {
    ///////////////////////////////////////////////////////////////
    // Constants for Service Status
    ///////////////////////////////////////////////////////////////

    static final int SERVICE_ERROR            = 0;
    /**
     * Named service states from 0 to 7, with 0 for an error; among the service methods below,
     * statusNTService is the one that returns an int.
     */
    static final int SERVICE_STOPPED          = 1;
    static final int SERVICE_START_PENDING    = 2;
    static final int SERVICE_STOP_PENDING     = 3;
    static final int SERVICE_RUNNING          = 4;
    static final int SERVICE_CONTINUE_PENDING = 5;
    static final int SERVICE_PAUSE_PENDING    = 6;
    static final int SERVICE_PAUSED           = 7;

    ///////////////////////////////////////////////////////////////
    // Native methods
    ///////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    // DLL Version
    ////////////////////////////////////////////////////////////////////////////
    public native int getDllVersion();

    ////////////////////////////////////////////////////////////////////////////
    // IIS Stuff
    ////////////////////////////////////////////////////////////////////////////
    public native byte[] getIISVersion();
    public native String getIISVersionStr();
    public native boolean getIISWebSites();
    /**
     * Every set, clear, add and remove method in this group returns an int result, while the query
     * methods return boolean.
     */
    public native int setIISJrunFilter(String websiteName, String filterName, String filterDesc, String filterDll);
    public native int clearIISJrunFilter(String websiteName, String filterName);
    public native int setIISScriptMap(String websiteName, String extension, String scriptPath);
    public native int clearIISScriptMap(String websiteName, String extension);
    public native boolean hasWildcardScriptMap(String websiteName, String scriptPath);
    public native int addMimeType(String extension, String mimeType);
    public native int removeMimeType(String extension, String mimeType);
    public native int addDefaultDocument(String websiteName, String defaultDocument);
    public native int removeDefaultDocument(String websiteName, String defaultDocument);
    public native int setIISJrunVirtualDir(String websiteName, String virtualDir, String virtualPath, boolean startAppPool);
    public native int clearIISJrunVirtualDir(String websiteName, String virtualDir);
    public native boolean isIISJrunVirtualDir(String websiteName, String virtualDir);
    public native int setWebServiceExtension(String extensionName, String description, String extensionPath, String groupIDs);
    public native int clearWebServiceExtension(String extensionName);

    ////////////////////////////////////////////////////////////////////////////
    // Port Scanning
    ////////////////////////////////////////////////////////////////////////////
    public native int portScan(String host, short count, int first_port, int last_port, short[] ports);

    ////////////////////////////////////////////////////////////////////////////
    // NT-specific Service Control Manager stuff
    ////////////////////////////////////////////////////////////////////////////
    public native boolean startNTService (String serviceName);
    public native boolean stopNTService (String serviceName);
    public native int statusNTService (String serviceName);
    public native boolean isNTServiceDisabled (String serviceName);
    public native String getServiceNameFromPath(String path);

    ////////////////////////////////////////////////////////////////////////////
    // Registry Access
    ////////////////////////////////////////////////////////////////////////////
    public native String getRegString (String keyNamePath, String valueName);
    /**
     * Win32Handler reads the IIS component flags through this method, passing a key path under
     * SOFTWARE and a value name, and treats a result of 0 as disabled.
     */
    public native int getRegIntValue  (String keyNamePath, String valueName);
    /**
     * Writes take the value as an int DWORD and report an int result.
     */
    public native int setRegDWORD     (String keyNamePath, String valueName, int dwordValue);
}
