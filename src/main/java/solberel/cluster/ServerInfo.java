/*
 * Serializable value object holding a cluster server's name, host and IP, with localized
 * placeholder strings for values that are unknown or fail to resolve.
 */
package solberel.cluster;

import java.io.IOException;
import java.io.Serializable;

import solberel.util.NetUtil;
import solberel.util.RB;

/**
 * This is a value object for all of the server information
 */
public final class ServerInfo implements Serializable {

	public static final String UNKNOWN_HOST = RB.getString(ServerInfo.class, "ClusterManager.unknownHost");
	public static final String UNKNOWN_NAME = RB.getString(ServerInfo.class, "ClusterManager.unknownServer");
	public static final String UNKNOWN_IP = RB.getString(ServerInfo.class, "ClusterManager.unresolvedIP");
	String m_name = null;
	String m_host = null;
	String m_ip = null;

	ServerInfo() {
		this(UNKNOWN_NAME, UNKNOWN_HOST, UNKNOWN_IP);
	}

	/**
	 * Resolves the IP from the host through NetUtil; on IOException the IP becomes the UNKNOWN_IP
	 * placeholder instead of construction failing.
	 */
	ServerInfo(String name, String host) {
		m_name = name;
		m_host = host;
		try {
			m_ip = NetUtil.resolveIP(host);
		}
		catch (IOException ioe) {
			m_ip = UNKNOWN_IP;
		}
	}

	ServerInfo(String name, String host, String ip) {
		m_name = name;
		m_host = host;
		m_ip = ip;
	}

	/**
	 * Equal only to another ServerInfo whose name, host and IP all match by string equality.
	 */
	public boolean equals(Object obj) {
		boolean retVal = false;
		ServerInfo _si = null;
		if (obj != null && obj instanceof ServerInfo) {
			_si = (ServerInfo) obj;
		}
		if (_si != null &&
			m_name.equals(_si.getName()) &&
			m_host.equals(_si.getHost()) &&
			m_ip.equals(_si.getIP())
			) {
				retVal = true;
		}
		return retVal;
	}

	public String getName() {
		return m_name;
	}

	public String getHost() {
		return m_host;
	}

	public String getIP() {
		return m_ip;
	}

}
