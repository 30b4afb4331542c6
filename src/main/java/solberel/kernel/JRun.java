/*
 * Command-line entry point and bootstrap for a server kernel. main maps its first argument to a
 * public static method of the same name and calls it by reflection with the remaining arguments;
 * start, stop, restart and status act on named servers through the launcher. Starting in this
 * process builds a JRun instance, whose constructor sets system properties, creates the MBean
 * server held in the static server field and builds a class loader over the server's directories.
 * startServer then loads property files, checks for port conflicts and deploys services from the
 * descriptor and the MLet file. Static fields hold the server name, root directories and logger
 * for every caller in the VM.
 */
package solberel.kernel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.rmi.dgc.VMID;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import solberel.launcher.GUIView;
import solberel.launcher.JRunManagerExec;
import solberel.launcher.Launcher;
import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;
import solberel.util.CompositeClassLoader;
import solberel.util.ExceptionUtil;
import solberel.util.JRunURLClassLoader;
import solberel.util.RB;
import solberel.util.ReflectionMessageException;

public final class JRun {
    /**
     * Per-server directory holding libraries, classes, property files and descriptors, all found
     * through the context class loader.
     */
    public static final String JRUN_SERVER_INF =
            "SERVER-INF";

    public static final String JRUN_SERVER_DESCRIPTOR =
            "jrun.xml";

    public static final String JRUN_MLET_FILE =
            "jrun.mlets";

    /**
     * Starts from the jrun.home property; getRootDirectory computes it when that is unset.
     */
    private static String rootDirectory =
            System.getProperty("jrun.home");
    /**
     * Replaceable through setExitHandler; exit does nothing while it is null.
     */
    private static JRunExitHandler exitHandler =
            new DefaultExitHandler();
    
    // this is the number of tries to check if JRun is
    // started, one try / second.
    public static final int START_ATTEMPTS = 300;
    
  /* error codes to return */
    public static final int NORMAL_EXIT = 0;
    /**
     * Codes handed to exit, which passes them on to the exit handler.
     */
    public static final int RESTART_EXIT = 72;
    public static final int FATAL_ERROR_EXIT = 6;
    public static final int SERVER_NOT_FOUND_EXIT = 50;
    public static final int STATUS_NOT_RUNNING_EXIT = 51;
    public static final int STATUS_RUNNING_EXIT = 52;

    /**
     * Created by the constructor; startServer and getLogger rely on it being set.
     */
    public static MBeanServer server;
    public static Logger logger;

    private static String serverName;
    private static String serverRootDirectory;
    private static CompositeClassLoader serverClassLoader;
    private static VMID vmId;
    
    public static void main(String[] args)
        throws Exception
    {
        String command = null;
        Object arg = null;

        // No arguments opens the GUI. Cases 2 and 3 have no break, so both end in default. For
        // "start a", arg is the String "a" and start(String) is called. For "start -childVM a",
        // arg is "a". For "start a b", arg stays null and becomes {"a","b"}, so start(String[]) is
        // called.
        switch (args.length) {
        case 0:
            GUIView.main(args);
            break;

        case 2:
            arg = args[1];

        case 3:
            if (args[1].equalsIgnoreCase("-childVM") && args.length > 2)
                arg = args[2];

        default:
            command = args[0];
            // A leading dash is dropped, so "-stop" and "stop" reach the same method.
            if (command.charAt(0) == '-')
              command = command.substring(1);

            // info, version and usage take no arguments, so arg stays null and invoke looks up the
            // no-argument method.
            if (arg == null && 
                !command.equals("info") && !command.equals("version") && !command.equals("usage")) {
                if (args.length > 1) {
                    arg = new String[args.length - 1];
                    System.arraycopy(args, 1, (String[])arg, 0, args.length - 1);
                } else {
                    // Given only a command, it applies to every server that server management
                    // knows of.
                    ArrayList list = new ArrayList();
                    Iterator iterator = ServerManagement.getServersMetaData().getServers();
                    while (iterator.hasNext()) {
                        ServerMetaData md = (ServerMetaData)iterator.next();
                        list.add(md.getName());
                    }
                    arg = list.toArray(new String[list.size()]);
                }
            }
            
            try {
               // Any lookup or call failure, including an unknown command, prints the error and
               // then the usage text.
               JRun.invoke(command, arg);
            } catch (Exception e) {
               System.err.println(ExceptionUtil.toString(e));
               usage();
            }
            break;
        }
    }

    public static void invoke(String command, Object arg)
            throws Exception
    {
        // The parameter type is the runtime class of arg, so a String selects a single-server
        // overload and a String[] the list overload; getMethod finds public methods only.
        Class[] argTypes = (arg == null) ? null : new Class[] { arg.getClass() };
        Object[] args = (arg == null) ? null : new Object[] { arg };
        Method m = JRun.class.getMethod(command, argTypes);
        m.invoke(null, args);
    }

    public static void start(String[] servers)
            throws Exception
    {
        JRunManagerExec currentExec = null;
        
        for(int j=0; j<servers.length; j++)
        {
            boolean running= false;
        
            // Each server is started in a separate process with the start flag, then polled once a
            // second for up to START_ATTEMPTS tries, about five minutes; the process is destroyed
            // if it has not reported running by then.
            currentExec = new JRunManagerExec(
                    servers[j], "-" + "start");
        
            if (servers.length > 0) {
                for (int i = 0; i < START_ATTEMPTS; i++) {
                    Thread.sleep(1000);
                    running = Launcher.status(servers[j]);
                    if (running)
                        break;
                }
                if (!running)
                    currentExec.getProcess().destroy();
            }
            System.out.println("");
        }
    }

    public static void stop(String[] servers) {
        // Flags and names may be mixed in any order; "-username" and "-password" consume the next
        // argument, and a flag with nothing after it prints a message and returns before any
        // server is touched. For "a -username u b", servers a and b are stopped with username u
        // and no password.
        ArrayList serverList = new ArrayList(servers.length);
        String username = null, password = null;
        for (int i = 0; i < servers.length; i++) {
            if (servers[i].equals("-username")) {
                if (i + 1 < servers.length) {
                    username = servers[i + 1];
                    i++;
                } else {
                    System.out.println(RB.getString(JRun.class,
                            "JRun.NoUsername"));
                    return;
                }
            } else if (servers[i].equals("-password")) {
                if (i + 1 < servers.length) {
                    password = servers[i + 1];
                    i++;
                } else {
                    System.out.println(RB.getString(JRun.class,
                            "JRun.NoPassword"));
                    return;
                }
            } else {
                serverList.add(servers[i]);
            }
        }
        // usage goes through the exit handler; if the handler returns, the loop below runs zero
        // times.
        if (serverList.size() == 0)
            usage();
        for (int i = 0; i < serverList.size(); i++) {
            String server = (String)serverList.get(i);
            stop(server, username, password);
        }
    }

    public static void restart(String[] servers) {
        // Parsing matches stop(String[]): the same flags, the same early return on a flag missing
        // its value.
        ArrayList serverList = new ArrayList(servers.length);
        String username = null, password = null;
        for (int i = 0; i < servers.length; i++) {
            if (servers[i].equals("-username")) {
                if (i + 1 < servers.length) {
                    username = servers[i + 1];
                    i++;
                } else {
                    System.out.println(RB.getString(JRun.class,
                            "JRun.NoUsername"));
                    return;
                }
            } else if (servers[i].equals("-password")) {
                if (i + 1 < servers.length) {
                    password = servers[i + 1];
                    i++;
                } else {
                    System.out.println(RB.getString(JRun.class,
                            "JRun.NoPassword"));
                    return;
                }
            } else {
                serverList.add(servers[i]);
            }
        }
        if (serverList.size() == 0)
            usage();
        for (int i = 0; i < serverList.size(); i++) {
            String server = (String)serverList.get(i);
            restart(server, username, password);
        }
    }

    public static void status(String[] servers) {
        for (int i = 0; i < servers.length; i++) {
            String server = servers[i];
            status(server);
        }
    }

    public static void info() {
        System.out.println(RB.getString(JRun.class, "jrun.build"));
        version();
        System.out.print(System.getProperty("java.vm.vendor", "") + " ");
        System.out.print(System.getProperty("java.vm.version", "") + " ");
        System.out.println(System.getProperty("java.vm.name", ""));
    }

    public static void version() {
        System.out.println(RB.getString(JRun.class, "jrun.version"));
    }

    public static void start(final String serverName)
    {
        // Applies only when java.vendor starts with "sun": sun.io.useCanonCaches must be "false"
        // in any case, and an unset value counts as true and stops startup.
        if (System.getProperty("java.vendor", "sun").toLowerCase()
                .startsWith("sun")
                && System.getProperty("sun.io.useCanonCaches", "true")
                .compareToIgnoreCase("false") != 0)
        {
            // sun.io.useCanonCaches must be set to false
            System.out.println(RB.getString(JRun.class,
                    "JRun.NoUseCanonCaches"));
            // exit only calls the handler, so whether startup continues past this point depends on
            // that handler.
            exit(JRun.FATAL_ERROR_EXIT);
        }
        setSystemProperties(serverName);
        setSecurityPolicy(getRootDirectory());
        // Building the kernel inside doPrivileged makes permission checks in the constructor stop
        // at this caller's frames instead of covering the whole call stack.
        AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                new JRun(serverName);
                return null;
            }
        });
    }

    public static void stop(String serverName)
    {
        stop(serverName, null, null);
    }
    
    public static void stop(String serverName, String username, String password)
    {
        // Dots prints progress while the launcher call blocks; the finally interrupts it whether
        // stopping succeeded or failed.
        Thread t = new Dots();
        try {
            System.out.print(RB.getString(JRun.class, "JRun.Stopping",
                    serverName));
            t.start();
            Launcher.stop(serverName, username, password);
            System.out.println(RB.getString(JRun.class, "JRun.Stopped"));
        } catch (Exception ex) {
            System.out.println(RB.getString(JRun.class, "JRun.StopFailed"));
        } finally {
            t.interrupt();
        }
    }
    public static void restart(String serverName)
    {
        restart(serverName, null, null);
    }
    
    public static void restart(String serverName, String username, String password)
    {
        Thread t = new Dots();
        try {
            int tries = 0;
            System.out.print(RB.getString(JRun.class, "JRun.Restarting",
                    serverName));
            t.start();
            Launcher.stop(serverName, username, password);

            // Polls every 500 ms; tries is compared before it is incremented, so a server still
            // running at the twelfth check throws, and the catch reports RestartFailed.
            while (Launcher.status(serverName, username, password)) {
                Thread.sleep(500);
                if (tries++ > 10)
                    throw new Exception();
            }
            System.out.println(RB.getString(JRun.class, "JRun.Stopped"));
            // The new instance starts through start(String) in this same VM, not in a separate
            // process.
            start(serverName);
        } catch (Exception ex) {
            System.out.println(RB.getString(JRun.class, "JRun.RestartFailed"));
        } finally {
            t.interrupt();
        }
    }

    /**
     * An exception from the launcher is reported on stderr rather than being treated as not
     * running.
     */
    public static void status(String serverName)
    {
        try {
            if (Launcher.status(serverName))
                System.out.println(RB.getString(JRun.class,
                        "JRun.StatusRunning", serverName));
            else
                System.out.println(RB.getString(JRun.class,
                        "JRun.StatusNotRunning", serverName));
        } catch (Exception ex) {
            System.err.println(RB.getString(JRun.class, "JRun.StatusError",
                    serverName, ex));
        }
    }

    public static void startByNTService(String serverName) {
        // Distinct exit codes separate an unknown server (50), one already running (52) and one
        // that did not come up (51).
        if (ServerManagement.getServerRootDirectoryFile(serverName) == null)
            exit(SERVER_NOT_FOUND_EXIT);
        // status 1 means the server is running
        if (Launcher.getActualStatus(serverName) == 1) {
            System.err.println(RB.getString(solberel.launcher.Launcher.class,
                    "Launcher.AlreadyRunning", serverName));
            exit(STATUS_RUNNING_EXIT);
        }
        // start(String) runs the kernel in this VM and returns after startup, so the status check
        // below sees the result.
        start(serverName);
        if (Launcher.getActualStatus(serverName) != 1) {
            System.err.println(RB.getString(JRun.class, "JRun.StatusNotRunning",
                    serverName));
            exit(STATUS_NOT_RUNNING_EXIT);
        }
    }

    public JRun(String serverName)
    {
        setSystemProperties(serverName);
        RuntimePermission perm =
                new RuntimePermission("accessClassInPackage.solberel.kernel");
        // Throws an AccessControlException before any server is created if the current access
        // context lacks this permission.
        AccessController.checkPermission(perm);

        try {
            // the kernel calls getters through invoke
            System.setProperty("jmx.invoke.getters", "true");
            // Stored in the static field, so only the most recently constructed instance is
            // reachable through JRun.server.
            server = MBeanServerFactory.createMBeanServer();

            // Create classloader for this JRun instance
            File serverRootDirectoryFile =
                    ServerManagement.getServerRootDirectoryFile(serverName);
            // An unknown server returns quietly, leaving the MBean server created but nothing
            // loaded or deployed.
            if (serverRootDirectoryFile == null)
                return;
                // All JARs in SERVER-INF/lib
                File libDir = new File(serverRootDirectoryFile,
                        "SERVER-INF/lib");
                // Class loader search order: archives in SERVER-INF/lib, then SERVER-INF/classes,
                // the root directory and the server root; archives are picked by name suffix only.
                ArrayList urls = new ArrayList();
                if (libDir.isDirectory()) {
                    File[] libFiles = libDir.listFiles();
                    for (int i = 0; i < libFiles.length; i++) {
                        String fileName = libFiles[i].toString();
                        if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
                            urls.add(libFiles[i].toURL());
                        }

                    }
                }
                // SERVER-INF/classes
                File classesDir = new File(serverRootDirectoryFile,
                        "SERVER-INF/classes");
                if (classesDir.exists()) {
                    urls.add(classesDir.getCanonicalFile().toURL());
                }
                // The JRun root directory
                File rootLibDir = new File(getRootDirectory());
                urls.add(rootLibDir.getCanonicalFile().toURL());
                // The root of the server instance
                URL serverRootDirectoryURL = serverRootDirectoryFile.getCanonicalFile().toURL();
                urls.add(serverRootDirectoryURL);
                // Create URLClassLoader
                URL[] serverLoaderURLs = (URL[])urls.toArray(new URL[0]);
                URLClassLoader urlClassLoader =
                        new JRunURLClassLoader(serverLoaderURLs,
                        ClassLoader.getSystemClassLoader());
                // With the server root on this loader's path, startServer finds SERVER-INF
                // resources through the context class loader.
                Thread.currentThread().setContextClassLoader(urlClassLoader);
                startServer(serverName);
        }
        catch (Throwable t) {
                // Any Throwable, errors included, is printed and mapped to FATAL_ERROR_EXIT.
                System.err.println(ExceptionUtil.exceptionToString(t));
                exit(FATAL_ERROR_EXIT);
        }
    }

    private void startServer(String serverName)
            throws Exception
    {
        long start = System.currentTimeMillis();
        System.out.println(RB.getString(this, "JRun.Starting",
                RB.getString(this, "jrun.vendor"),
                RB.getString(this, "jrun.name"),
                RB.getString(this, "jrun.version"),
                RB.getString(this, "jrun.build"), serverName));
        String jndiProps = JRUN_SERVER_INF + "/jndi.properties";
        
        /*********************** LOAD NETWORK ACCESS PROPERTIES **********************/
        String netAccess = JRUN_SERVER_INF + "/security.properties";
        String globalNetAccess = "lib/security.properties";
        // If the server's file is missing, getResourceAsStream returns null and load throws, so
        // lib/security.properties is tried through the root directory on the path; if both fail,
        // startup aborts.
        try {
            // Network access control stuff. look in server's properties
            // first, then in global properties
            System.getProperties().load(Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(netAccess));
        }
        catch (Exception ex) {
            try {
                System.getProperties().load(Thread.currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream(globalNetAccess));
            }
            catch (Exception ex1) {
                throw new RuntimeException(RB.getString(this,
                        "JRun.noNetAccessProps", serverName));
            }
        }
        // JNDI properties are optional: a failure is printed and startup goes on.
        try {
            /* load JNDI properties */
            System.getProperties().load(Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(jndiProps));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(RB.getString(this, "JRun.noJNDIProps",
                    serverName));
        }
        /*** CHECK FOR PORT CONFLICTS **/
        StringBuffer errorBuffer = new StringBuffer();
        // A conflict prints the collected messages and returns without deploying anything or
        // printing the started message.
        if (Launcher.hasServerConflict(serverName, errorBuffer)) {
            System.err.println(errorBuffer.toString());
            return;     // bail now!
        }
        // Create JRunServiceDeployer and load deployment file
        ServiceFactory.createService(server, ":service=JRunServiceDeployer",
                "solberel.kernel.JRunServiceDeployer", null);
        // Parse server deployment descriptor
        String serverDescriptor = JRUN_SERVER_INF + "/" + JRUN_SERVER_DESCRIPTOR;
        URL serverDescriptorURL = Thread.currentThread()
                .getContextClassLoader().getResource(serverDescriptor);
        ObjectName objName = new ObjectName(":service=JRunServiceDeployer");
        Object[] params = {
            serverDescriptorURL
        };
        String[] types = {
            "java.net.URL"
        };
        // setURL is invoked before loadServices so that loading sees the descriptor location.
        server.invoke(objName, "setURL", params, types);
        server.invoke(objName, "loadServices", null, null);
        // Load additional MLet partitions
        String mletFile = JRUN_SERVER_INF + "/" + JRUN_MLET_FILE;
        URL mletURL = Thread.currentThread().getContextClassLoader()
                .getResource(mletFile);
        JRunMLetLoader.loadMLets(server, mletURL);
        // Elapsed time is whole seconds, truncated: 2900 ms prints as 2.
        System.out.println(RB.getString(this, "JRun.Started", serverName,
                new Long((System.currentTimeMillis() - start) / 1000)));
    } 

    /**
     * The new handler decides what every exit code does, including the fatal exits from usage and
     * the constructor.
     */
    public static void setExitHandler(JRunExitHandler handler)
    {
        exitHandler = handler;
    }

    public static void exit(int exitCode)
    {
        if (exitHandler != null)
            exitHandler.exitJRun(exitCode);
    }

    public static Logger getLogger()
    {
        // The logger is requested from the JRunServer MBean once; if that fails, for example
        // before the MBean is registered, a default logger is cached and kept from then on.
        if (logger == null) {
            try {
                ObjectName objName = new ObjectName(":service=JRunServer");
                logger = (Logger)server.invoke(objName, "getLogger",
                        new Object[0], new String[0]);
            }
            catch (Exception e) {
                logger = LoggerService.createDefaultLogger();
            }
        }
        return logger;
    }

    public static String getRootDirectory()
    {
        // Resolution order: the jrun.dir property, then a path derived from where this class was
        // loaded, then a path based on the current directory.
        if (rootDirectory == null) {
            String dirProp = System.getProperty("jrun.dir");
            if (dirProp != null && !dirProp.equals("")) { 
                // jrun.dir takes precedence
                rootDirectory = dirProp;
                System.setProperty("jrun.home", rootDirectory);
            } 
            else {
                URL foundAt = JRun.class.getProtectionDomain().getCodeSource()
                        .getLocation();
                try {
                    // Decoding turns escapes such as %20 back into characters so that File sees
                    // the real path.
                    foundAt = new URL(URLDecoder.decode(foundAt.toExternalForm()));
                    File location = new File(foundAt.getFile());
                    if (location.isFile())
                        location = location.getParentFile();
                    // For /x/lib/k.jar the jar is a file, so /x/lib and then /x become the root;
                    // for a classes directory only this one parent step is taken.
                    location = location.getParentFile();
                    rootDirectory = location.getCanonicalPath();
                    System.setProperty("jrun.home", rootDirectory);
                }
                catch (Exception ex) {
                    /* oops! Can't figure out home directory! */
                }
            }
        }
        // Calculate a default value
        if (rootDirectory == null) {
            // From current directory /a/b/c the absolute file is /a/b/c/., so two parent steps
            // give /a/b as the root.
            File f = new File(".");
            rootDirectory =
                    f.getAbsoluteFile().getParentFile().getParentFile()
                    .getAbsolutePath();
            System.out.println(RB.getString(JRun.class,
                    "JRun.defaultingRoot", rootDirectory));
        }
        return rootDirectory;
    }

    public static String getRootLibDirectory()
    {
        return getRootDirectory() + "/lib";
    }

    public static String getServerRootDirectory()
    {
        // Computed once from the name stored by setSystemProperties, so that method must run
        // first.
        if (serverRootDirectory == null) {
            serverRootDirectory =
                    ServerManagement.getServerRootDirectory(serverName);
            System.setProperty("jrun.server.directory", serverRootDirectory);
        }
        return serverRootDirectory;
    }

    public static void setSystemProperties(String serverName)
    {
        JRun.serverName = serverName;
        String rootDirectory = getRootDirectory();
        System.setProperty("jrun.home", rootDirectory);
        System.setProperty("jrun.rootdir", rootDirectory);
        // setProperties replaces the whole property set, so the two values set just above remain
        // only if the returned properties carry them.
        System.setProperties(ServerManagement.getSystemProperties(serverName));
    }

    public static String getServerName()
    {
        return serverName;
    }

    public static VMID getVMID()
    {
        // Created on first call and reused afterwards.
        if (vmId == null)
            vmId = new VMID();
        return vmId;
    }

    private static void setSecurityPolicy(final String jrunRootDir)
    {
        try {
            String secPolicy = System.getProperty("java.security.policy");
            // An explicit policy setting is only checked for existence and reported if missing;
            // otherwise lib/jrun.policy under the root is used when it exists, and the auth policy
            // below follows the same rule.
            if (secPolicy != null) {
                /* this might be '=' or '==' style */
                File file = new File(secPolicy);
                if (!file.exists()) {
                    /* we're told what file to use, but it's not available */
                    System.out.println(RB.getString(JRun.class,
                            "JRun.InvalidSecurityPolicy", secPolicy));
                }
            } else {
                String policyFile =  jrunRootDir + File.separatorChar + "lib" + File.separatorChar + "jrun.policy";
                File file = new File(policyFile);
                if (file.exists())
                    System.setProperty("java.security.policy", policyFile);
            }

            String secAuthPolicy =
                    System.getProperty("java.security.auth.policy");
            if (secAuthPolicy != null) {
                /* this might be '=' or '==' style */
                File file = new File(secAuthPolicy);
                if (!file.exists()) {
                    /* we're told what file to use, but it's not available */    
                    System.out.println(RB.getString(JRun.class,
                            "JRun.InvalidSecurityAuthPolicy", secAuthPolicy));
                }
            } else {
                String policyFile =  jrunRootDir + File.separatorChar + "lib" + File.separatorChar + "jrun.auth.policy";
                File file = new File(policyFile);
                if (file.exists())
                    System.setProperty("java.security.auth.policy", policyFile);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public static void usage() {
        // The usage text is the exception's message; the exit handler then receives
        // FATAL_ERROR_EXIT.
        System.err.println(new Usage().getMessage());
        exit(FATAL_ERROR_EXIT);
    }

    public static class Usage extends ReflectionMessageException {}
}
