/*
 * Keeps a map from server name to an Integer status code (STARTED, STOPPED or NA). As an
 * Observable, it notifies observers after addServer, removeServer and updateStatus change that
 * map. refreshServers builds the map at construction with every known server marked STOPPED, and
 * updateStatus later queries each name. isRunning and isNA read the codes, and the XPath constants
 * select port and log file name text.
 */
package solberel.launcher;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import javax.naming.NamingSecurityException;

import solberel.kernel.JRun;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;

public class GUIModel extends Observable implements Serializable {
	private String jrunHome;
	private Map serverStatus;

	static final int STATUS_STARTED = 1;
	static final int STATUS_STOPPED = 2;
	static final int STATUS_NA = 3;

	public static final String WEBSERVER_PORT_XPATH =
		"//service[@name=\"WebService\"]/attribute[@name=\"port\"]/text()";
	public static final String SSLSERVICE_PORT_XPATH =
		"//service[@name=\"SSLService\"]/attribute[@name=\"port\"]/text()";
	public static final String HTMLAGENT_PORT_XPATH =
		"//service[@name=\"HtmlAgentService\"]/attribute[@name=\"Port\"]/text()";
	public static final String LOGGERSERVICE_FILENAME_XPATH =
		"//service[@name=\"FileLogEventHandler\"]/attribute[@name=\"filename\"]/text()";

	public GUIModel() {
		refreshServers();
	}

	public Collection getServerNames() {
		// Returns the map's live key set, which is a view backed by the map.
		return serverStatus.keySet();
	}

	public String getJRunHome() {
		if (jrunHome == null)
			jrunHome = JRun.getRootDirectory();

		return jrunHome;
	}

	public void removeServer(String serverName) {
		if (isNullString(serverName)) {
			return;
		}
		// The name stays in the map, marked STOPPED. A null or empty name is ignored without
		// notifying observers.
		serverStatus.put(serverName, new Integer(STATUS_STOPPED));
		setChanged();
		notifyObservers();
	}

	public void addServer(String name, Object obj) {
		if (isNullString(name))
			return;
		serverStatus.put(name, new Integer(STATUS_STARTED));
		setChanged();
		notifyObservers();
	}

	public synchronized boolean isRunning(String serverName) {
		if (isNullString(serverName)) {
			return false;
		}
		// A name that is not in the map counts as not running.
		if (serverStatus.containsKey(serverName)) {
			if (((Integer) serverStatus.get(serverName)).intValue()
				== STATUS_STARTED) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isNA(String serverName) {
		if (isNullString(serverName)) {
			return false;
		}
		if (serverStatus.containsKey(serverName)) {
			if (((Integer) serverStatus.get(serverName)).intValue()
				== STATUS_NA) {
				return true;
			}
		}
		return false;
	}

	public void updateStatus() {
		Iterator iterator = serverStatus.keySet().iterator();
		String serverName;
		boolean running = false;
		while (iterator.hasNext()) {
			serverName = (String) iterator.next();
			try {
				// Replacing values for existing keys is not a structural change, so the key-set
				// iterator stays valid during this loop.
				running = solberel.launcher.Launcher._status(serverName);
				if (running) {
					serverStatus.put(serverName, new Integer(STATUS_STARTED));
				} else {
					serverStatus.put(serverName, new Integer(STATUS_STOPPED));
				}
			} catch (NamingSecurityException e) {
				// A NamingSecurityException marks the server NA, while any other exception marks
				// it STOPPED.
				serverStatus.put(serverName, new Integer(STATUS_NA));
			} catch (Exception e) {
				e.printStackTrace();
				serverStatus.put(serverName, new Integer(STATUS_STOPPED));
			}
		}
		setChanged();
		notifyObservers();
	}

	public Map getServerStatus() {
		return serverStatus;
	}

	public void refreshServers() {
		// A new map replaces the old one. On a null iterator or an exception, the map stays empty
		// or only partly filled, and no observers are notified.
		serverStatus = new HashMap();
		try {
			ServerManagement.refreshServersMetaData();
			Iterator iterator = ServerManagement.getServersMetaData().getServers();
			if (iterator == null)
				return;
			ServerMetaData serverMetaData;
			while (iterator.hasNext()) {
				serverMetaData = (ServerMetaData) iterator.next();
				serverStatus.put(serverMetaData.getName(),
						new Integer(STATUS_STOPPED));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isNullString(String value) {
		// Only null and "" count as null strings; a string of spaces does not.
		if (value == null || value.length() == 0)
			return true;
		else
			return false;
	}
}
