/*
 * Runs a single jrun command for one server on a new thread that starts as soon as the object is
 * constructed. init builds <root>/bin/jrun[.exe] -nohup operation -childVM serverName, and the
 * thread runs it, drains its output and waits for it to exit. getProcess returns null until that
 * thread has called exec.
 */
package solberel.launcher;

import java.io.File;
import java.util.ArrayList;

import solberel.kernel.JRun;
import solberel.util.Trace;

public class JRunManagerExec implements Runnable {

	private String serverName;
	private String[] execCommand;
	private Process proc = null;

	public Process getProcess() {
		return proc;
	}

	public JRunManagerExec(String serverName, String oper) {
		init(serverName, oper);
	}

	public static final String[] OPERATIONS =
		new String[] {"-start", "-stop", "-restart", "-status", "-info", "-version", "-build"};

	public void init(String serverName, String operation) {
		// An operation outside OPERATIONS, such as "-foo", becomes "-info". A null operation
		// throws NullPointerException in matchStandardOperation.
		if (!matchStandardOperation(operation))
			operation = OPERATIONS[4];//use info as the default operation

		this.serverName = serverName;
		String jrunHome = JRun.getRootDirectory();
		ArrayList cmd = new ArrayList();
		String jrunCommand = "jrun";
		if (isWindowsOS()) {
			jrunCommand = "jrun.exe";
		}
		cmd.add(jrunHome + File.separator + "bin" + File.separator + jrunCommand);
		cmd.add("-nohup");
		cmd.add(operation);
		cmd.add("-childVM");
		cmd.add(serverName);
		execCommand = new String[cmd.size()];
		cmd.toArray(execCommand);
		if (Trace.debug) {
			// Shows only the path, -nohup and the operation.
			System.out.println(execCommand[0] + " " + execCommand[1] + " " + execCommand[2]);
		}
		Thread t = new Thread(this);
		t.start();
	}

	public void run() {
		try {
			Runtime r = Runtime.getRuntime();
			proc = r.exec(execCommand);

			JRunPumpStreamHandler streamHandler = new JRunPumpStreamHandler();
			streamHandler.setProcessOutputStream(proc.getInputStream());
			streamHandler.setProcessErrorStream(proc.getErrorStream());
			streamHandler.start();
			// Blocks only this worker thread until the command exits.
			proc.waitFor();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private boolean matchStandardOperation(String operation) {
		for (int i = 0; i < OPERATIONS.length; i++) {
			if (operation.equals(OPERATIONS[i])) {
				return true;
			}
		}
		return false;
	}

	private boolean isWindowsOS() {
		if (File.separator.equals("\\")) {
			return true;
		}
		return false;
	}
}
