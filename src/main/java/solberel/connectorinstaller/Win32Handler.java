/*
 * Loads the installer's native Windows library and, on IIS 7 or later, makes sure three optional
 * IIS components are enabled before the native IIS calls inherited from Win32NativeHandler are
 * used. The no-argument constructor extracts the bundled DLL to the JRun directory, loads it once
 * per JVM and checks its build against the server build. It then reads the component flags from
 * the registry and runs pkgmgr for any that are 0. The second constructor loads a DLL from a given
 * path and only does the load and the version check.
 */
package solberel.connectorinstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import solberel.kernel.JRun;
import solberel.util.RB;

public class Win32Handler extends Win32NativeHandler {

    private static final String IIS7ComponentsKey		= "SOFTWARE\\Microsoft\\InetStp\\Components";
    private static final String IIS7ISAPIExtKey		= "ISAPIExtensions";	// DWORD, 1: enabled; 0: disabled
    private static final String IIS7ISAPIFilterKey		= "ISAPIFilter";	// DWORD, 1: enabled; 0: disabled
    private static final String IIS7MetabaseKey		= "ADSICompatibility";	// DWORD, 1: enabled; 0: disabled

    /**
     * Both constructors share this flag so that System.load and the version check run once per
     * JVM. It is set before checkDllVersion runs, so if that check throws, later constructions
     * skip both the load and the check.
     */
    private static boolean dllLoaded = false;

    public Win32Handler() throws IOException, ConnectorInstallerException {
        if (File.separatorChar == '/') {
            // Ensure the user hasn't tried to run this on non-Windows platform
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstallerInternalError"));
        }

        if (!dllLoaded) {
            String dllPath = extractDll();
            System.load(dllPath);
            dllLoaded = true;
            checkDllVersion(dllPath);
        }
        
        // The native call returns the IIS version as bytes, with the major number at index 0 and
        // the minor at index 1; for example {7, 5} gives major 7, which enters the component check
        // below.
        byte[] verArr = getIISVersion();
        int iisMajorVer= verArr[0]; 
        int iisMinorVer= verArr[1];

        if( iisMajorVer >= 7 )
        {
            // Locking the interned constant serializes the registry reads and the pkgmgr run among
            // threads in this JVM that construct handlers at the same time.
            synchronized(IIS7ComponentsKey)
                {
                // get Optional Components that needed.
                int isapiExt		= getRegIntValue(IIS7ComponentsKey,IIS7ISAPIExtKey );
                int isapiFilter		= getRegIntValue(IIS7ComponentsKey,IIS7ISAPIFilterKey);
                int iisMetadata	= getRegIntValue(IIS7ComponentsKey,IIS7MetabaseKey  );

                // A flag of 0 marks a component as disabled and any other value counts as enabled,
                // so pkgmgr runs only when at least one flag is 0.
                if( isapiExt == 0 || isapiFilter == 0 || iisMetadata == 0  )
                    {
                    // call pkgmgr for enabling the missing optional components
                    String exeScript = "pkgmgr /iu:IIS-IIS6ManagementCompatibility";

                    if( isapiExt == 0 )
                        exeScript += ";IIS-ISAPIExtensions" ;

                    if( isapiFilter == 0 )
                        exeScript += ";IIS-ISAPIFilter";

                    if( iisMetadata == 0 )
                        exeScript += ";IIS-Metabase";

                    System.out.println("Enabling IIS7 optional packages.... it will take 2 to 5 minutes...");
                    try {
                        // The component list contains no spaces, so splitting on spaces yields the
                        // program name plus one /iu: argument. Stderr is merged into stdout so
                        // that only one stream needs draining.
                        Process p = new ProcessBuilder( exeScript.split(" ") ).redirectErrorStream(true).start();
                        // Closing stdin tells pkgmgr that no input will come.
                        p.getOutputStream().close();
                        InputStream procOut = p.getInputStream();
                        // Reading the output to end of stream keeps the child from stalling on a
                        // full pipe before waitFor returns.
                        while( procOut.read() != -1 ) { }
                        procOut.close();
                        p.waitFor();
                    } catch( IOException e ) {
                        e.printStackTrace();
                        // The I/O failure is rethrown, so construction fails and no handler is
                        // returned.
                        throw e;
                    } catch( InterruptedException e ) {
                        e.printStackTrace();
                    }
                }
                }
        }
    }

    /**
     * For a DLL already on disk: this constructor skips extraction and the IIS 7 component check.
     */
    public Win32Handler(String dllPath) throws IOException, ConnectorInstallerException {
        if (File.separatorChar == '/') {
            // Ensure the user hasn't tried to run this on non-Windows platform
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstallerInternalError"));
        }

        if (!dllLoaded) {
            System.load(dllPath);
            dllLoaded = true;
            checkDllVersion(dllPath);
        }
    }

    /**
     * Throws when the DLL reports a build number lower than the server build read from the JRun
     * resource bundle; for example, DLL 1 against server build 100 fails, while an equal or higher
     * DLL build passes.
     */
    private void checkDllVersion(String dllPath) throws ConnectorInstallerException {
        String serverVersionStr = RB.getString(JRun.class, "jrun.build");
        int serverVersion = 0;
        // An unparsable build string leaves serverVersion at 0, and since the test needs
        // dllVersion above 0 and below serverVersion, no mismatch can then be raised.
        try { serverVersion = Integer.parseInt(serverVersionStr); } catch (NumberFormatException e) { }
        int dllVersion = 0;
        try {
            dllVersion = getDllVersion();
        } catch (UnsatisfiedLinkError e) {
            dllVersion = 1; // getDllVersion() exists only in DLL ver > 1
        }

        // (0 == dllVersion) doesn't matter
        if ((dllVersion > 0) && (dllVersion < serverVersion)) { // DLL is older
            String msg = RB.getString(this, "Win32Handler.VersionMismatch",
                                      dllPath, String.valueOf(serverVersion),
                                      String.valueOf(dllVersion));
            CIUtil.logInfo(msg);
            throw new ConnectorInstallerException(msg);
        }
    }

    /**
     * Copies the bundled DLL for the JVM's architecture out of the installer resources to
     * jrunwin32.dll in the JRun directory, and returns that path for System.load.
     */
    private String extractDll() throws IOException {
        String osArch = System.getProperty("os.arch");

        String resource;
        String dllPath;
        // Any os.arch value containing 64, such as amd64, selects the 64-bit build; every other
        // value selects the 32-bit one.
        if (osArch.indexOf("64") != -1) {
            resource = "connectors/installers/intel-win64/prebuilt/jrunwin32.dll";
            dllPath = CIUtil.getJRunDir() + File.separator + "jrunwin32.dll";
        } else {
            // 32bit OS
            resource = "connectors/installers/intel-win/prebuilt/jrunwin32.dll";
            dllPath = CIUtil.getJRunDir() + File.separator + "jrunwin32.dll";
        }
        CIUtil.extractConnector(resource, dllPath, true);

        return dllPath;
    }
}
