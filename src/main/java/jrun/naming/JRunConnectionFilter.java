/*
 * Accepts a socket connection only when the network access controller allows the numeric IP
 * address of the peer.
 */
package jrun.naming;

import java.net.Socket;

import solberel.kernel.NetAccessController;

/**
 * A Jrun-specific implementation of a JNDIConnectionFilterItfc.
 */
public class JRunConnectionFilter implements JNDIConnectionFilterItfc {
	public JRunConnectionFilter() {
	}
	public boolean filterConnection(Socket socket) {
		boolean valid = false;
		String ip = socket.getInetAddress().getHostAddress();
		valid = NetAccessController.getInstance().canAccess(ip);

		return valid;
	}
}
