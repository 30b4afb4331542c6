/*
 * Starts, stops and restarts named servers by launching the jrun executable on a background thread
 * and then polling Launcher.status once a second, recording results in GUIModel and reporting
 * failures through GUIView. handleEvent is the entry point: it maps an event code to a model
 * refresh or to an operation on view.getLastServer(), then marks the view's operation complete.
 * ProcessThread writes currentProcess while startServer and stopServer read and clear it, and
 * lastServerStatus keeps the last polled result.
 */
package solberel.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import solberel.kernel.JRun;
import solberel.util.RB;
import solberel.xml.XMLScript;

public class GUIController implements Observer {

	private GUIModel model;
	private GUIView view;
	private Process currentProcess;

	public static final int START_ATTEMPTS = 30;
	public static final int SERVER_STATUS = 1;
	public static final int START_SERVER = 2;
	public static final int RESTART_SERVER = 3;
	public static final int STOP_SERVER = 4;

	private int lastServerStatus;

	public GUIController() {}

	public GUIController(GUIModel m, GUIView v) {
		model = m;
		view = v;
		model = m;
		view = v;
	}

	public void update(Observable o, Object arg) {
	}

	public void setView(GUIView v) {
		view = v;
	}

	public GUIView getView() {
		return view;
	}

	public void setModel(GUIModel m) {
		model = m;
	}

	public GUIModel getModel() {
		return model;
	}

	public boolean isRunning(String serverName) {
		return model.isRunning(serverName);
	}


	public int getLastServerStatus() {
		return lastServerStatus;
	}

	public void setLastServerStatus(int lastServerStatus) {
		this.lastServerStatus = lastServerStatus;
	}

	public void startServer(String serverName) {
		try {
			StringBuffer errorBuffer = new StringBuffer();

			// On a conflict, errorBuffer holds the message, which is shown, and nothing is
			// launched.
			if (Launcher.hasServerConflict(serverName, errorBuffer)) {
				view.viewError(errorBuffer.toString());
				return;
			}

			// runProcess returns at once while the command runs on another thread, so only the
			// polling below detects success.
			runProcess(serverName, "-start");

			// Polls once a second for at most START_ATTEMPTS (30) seconds; the server counts as
			// started as soon as getStatus returns STATUS_STARTED.
			for (int i = 0; i < START_ATTEMPTS; i++) {
				Thread.sleep(1000);
				lastServerStatus = getStatus(serverName);
				if (lastServerStatus == GUIModel.STATUS_STARTED)
					break;
			}

			// stopped or not available means the start failed
			if (lastServerStatus == GUIModel.STATUS_STOPPED ||
					lastServerStatus == GUIModel.STATUS_NA) {
				// currentProcess is set by ProcessThread, so if that thread has not yet called
				// exec there is nothing to destroy. The failure is then thrown as a
				// LauncherException and caught below.
				if (currentProcess != null) {
					currentProcess.destroy();
				}
				throw new LauncherException(RB.getString(this,
						"Launcher.StartError", serverName));
			} else {
				// The model entry is keyed by view.getLastServer(), which is the same name
				// handleEvent passes in as serverName.
				model.addServer(view.getLastServer(), view.getLastServer());
				currentProcess = null;
			}
		} catch (Throwable t) {
			view.viewError(t.getMessage());
		}
	}

	public void stopServer(String serverName) {
		try {
			runProcess(serverName, "-stop");
			// If the server still answers after the last of the START_ATTEMPTS polls, the model is
			// left unchanged.
			for (int i = 0; i < START_ATTEMPTS; i++) {
				Thread.sleep(1000);
				lastServerStatus = getStatus(serverName);
				// getStatus returns only STATUS_STARTED or STATUS_NA; STATUS_NA means the server no
				// longer answers.
				if (lastServerStatus == GUIModel.STATUS_NA) {
					model.removeServer(serverName);
					break;
				}
			}
			currentProcess = null;
		} catch (Throwable t) {
			t.printStackTrace();
			view.viewError(RB.getString(this, "GUIController.FailedToStart",
					serverName, t.getMessage()));
		}
	}

	public void restartServer(String serverName) {
		// stopServer blocks until the server stops answering or its polls run out, so a restart
		// can take about 60 seconds.
		stopServer(serverName);
		startServer(serverName);
	}

	public boolean isOSX() {
		String osname = System.getProperty("os.name");
		if (osname.equalsIgnoreCase("Mac OS X")) {
			return true;
		}
		return false;
	}

	private void runProcess(String serverName, String operation) {
		String jrunHome = JRun.getRootDirectory();
		ArrayList cmd = new ArrayList();
		String jrunCommand = "jrun";
		if (isWindowsOS()) {
			jrunCommand = "jrun.exe";
		}
		// Example command: <root>/bin/jrun -nohup -start default, with jrun.exe on Windows. On Mac
		// OS X, -nohup is left out.
		cmd.add(jrunHome + File.separator + "bin" + File.separator + jrunCommand);
		if (!isOSX())
			cmd.add("-nohup");
		cmd.add(operation);
		cmd.add(serverName);
		String[] execCommand = new String[cmd.size()];
		cmd.toArray(execCommand);

		// Prints only the first three elements: path, -nohup and operation, or on Mac OS X path,
		// operation and server name.
		System.out.println(execCommand[0] + " " + execCommand[1] + " " + execCommand[2]);
		ProcessThread pth = new ProcessThread(execCommand);
		pth.start();
	}

	private boolean isWindowsOS() {
		if (File.separator.equals("\\")) {
			return true;
		}
		return false;
	}

	public void handleEvent(int event) {
		switch (event) {
		case SERVER_STATUS:
			// SERVER_STATUS only refreshes the model. The other three cases block while they poll
			// before the view is flagged complete.
			model.updateStatus();
			break;
		case START_SERVER:
			startServer(view.getLastServer());
			view.setOperationCompleted(true);
			break;
		case RESTART_SERVER:
			restartServer(view.getLastServer());
			view.setOperationCompleted(true);
			break;
		case STOP_SERVER:
			stopServer(view.getLastServer());
			view.setOperationCompleted(true);
			break;
		}
	}

	public int getStatus(String serverName) {
		try {
			// A status check that throws is treated the same as a server that does not answer.
			boolean status = Launcher.status(serverName);
			if (status == false) {
				return GUIModel.STATUS_NA;
			}
			return GUIModel.STATUS_STARTED;
		} catch (Exception e) {
			return GUIModel.STATUS_NA;
		}
	}

	public static String getAttributeValue(String jrunXML, String xPath) {
		String attribute = null;
		File tempFile = null;
		try {
			tempFile = File.createTempFile("launcher", "log");
			String[] args = new String[6];
			args[0] = "-i";
			args[1] = jrunXML;
			args[2] = "-v";
			args[3] = xPath;
			args[4] = "-o";
			args[5] = tempFile.getAbsolutePath();
			// Calls XMLScript with -i input file, -v XPath and -o a temp output file. Returns the
			// first list element, or null when the list is null or empty or any exception occurs.
			List result = XMLScript.command(args);

			if (result != null) {
				Iterator iterator = result.iterator();
				if (iterator.hasNext()) {
					attribute = (String) iterator.next();
				}
			}
		} catch (Exception e) {
		}

		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}

		return attribute;
	}

	private class ProcessThread extends Thread {
		String[] command;

		public ProcessThread(String[] command) {
			this.command = command;
		}

		public void run() {
			try {

				Runtime r = Runtime.getRuntime();
				currentProcess = r.exec(command);
				// Hands stdout and stderr to JRunPumpStreamHandler so the child's output is
				// consumed while this thread waits.
				JRunPumpStreamHandler streamHandler = new JRunPumpStreamHandler();
				streamHandler.setProcessOutputStream(currentProcess.getInputStream());
				streamHandler.setProcessErrorStream(currentProcess.getErrorStream());
				streamHandler.start();
				// Process.waitFor method will wait until the
				//"-nohup start server XXX" finished.
				currentProcess.waitFor();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
