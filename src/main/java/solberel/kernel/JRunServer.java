/*
 * Top-level server partition that registers a naming service during init, reports product metadata
 * read from the resource bundle, and ends or restarts the JVM through JRun.exit. stopServer and
 * restartServer pass the exit call to scheduleRunnable with a delay of 100 instead of calling it
 * directly. On systems whose file separator is "/", stopServer also starts a timer whose Task
 * forcibly ends the process if it is still alive after timeOut seconds.
 */
package solberel.kernel;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jrun.naming.NamingService;

import solberel.util.RB;

/** 
 *
 * This class represents the top level jrun partition.
 *
 */

public class JRunServer extends ConfigurableServicePartition 
								implements JRunServerMBean
{
	private String serverRootDirectory;
	/**
	 * Seconds, kept as a string and parsed in stopServer; the default "60" becomes a 60000 ms
	 * delay for the forced-exit timer.
	 */
	private String timeOut = "60";	
	private transient NamingService naming;

	public void stopServer() throws Exception {
            // The forced-exit timer is armed only when File.separator is "/". A non-numeric
            // timeOut makes Long.parseLong throw here, before the normal exit is scheduled.
            if ("/".equals(File.separator)) { // start a timer which kills JRun if it can't exit via normal shutdown
                long timeout = Long.parseLong(getTimeOut()) * 1000;
                Timer timer = new Timer();
                TimerTask myTask = new Task();
                timer.schedule(myTask, timeout);
            }
			scheduleRunnable(new Runnable() {
			  public void run() {
				JRun.exit(JRun.NORMAL_EXIT);
			  }
			}, 100);
               
	}

        public void restartServer() throws Exception {
			scheduleRunnable(new Runnable() {
			  public void run() {
				JRun.exit(JRun.RESTART_EXIT);
			  }
			}, 100);
        }

        public String getServerRootDirectory() {
            // Looked up from JRun on the first call and cached for later calls.
            if (serverRootDirectory == null) {
                serverRootDirectory = JRun.getServerRootDirectory();
            }
            return serverRootDirectory;
        }

        public String getRootDirectory() {
           return JRun.getRootDirectory();
        }
        
        public String getProductVersion() {
            return RB.getString(this, "jrun.version");
        }

        public String getProductBuildNumber() {
            return RB.getString(this, "jrun.build");
        }

        public String getProductVendorName() {
            return RB.getString(this, "jrun.vendor");
        }

        public String getProductVendorUrl() {
            return RB.getString(this, "jrun.vendor.url");
        }

        public String getProductName() {
            return RB.getString(this, "jrun.name");
        }

        /**
         * Utility method for returning the integer of the jrun major product version.
         * Only the part before the first dot is returned as an integer; 4 if it can't be parsed.
         */

        public static int getMajorVersion() {

            // Fallback kept when the bundle value is missing or unparsable. Traces: "4.0.5" has
            // its first dot at 1, so "4" is parsed to 4; "6" has no dot and parses whole to 6;
            // ".5" has its dot at 0, so the whole string is parsed, that throws, and 4 remains.
            int version = 4;

            try {
                String s = RB.getString(JRunServer.class, "jrun.version");
                int pos = s.indexOf(".");
                if (pos > 0)
                    version = Integer.parseInt(s.substring(0, pos));
                else
                    version = Integer.parseInt(s);
            } catch (Exception ex) {}

            return version;
        }

	public void init() throws Exception
	{
            // The naming service is added before super.init() runs, so the partition already holds
            // it when its own initialization proceeds.
            naming = new NamingService();
            addService(naming);
            super.init();
	}

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut ( String timeOut ) {
        this.timeOut = timeOut;
    }

    private class Task extends TimerTask {
        public void run() {
            // Runs on the timer thread once the delay elapses: logs the fatal shutdown with the
            // configured timeout and server name, then ends the JVM with FATAL_ERROR_EXIT.
            JRunServer.this.getLogger().logError(RB.getString(JRun.class, "JRun.FatalShutDown", JRunServer.this.getTimeOut(), JRun.getServerName()));
            System.exit(JRun.FATAL_ERROR_EXIT);
        }
    }

}
