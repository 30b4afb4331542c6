package jrun.naming;

import java.net.Socket;

/**
 * Defines a method by which an attempt to connect to JRunNamingService from an external system running Jrun can be invalidated.
 */
public interface JNDIConnectionFilterItfc {
	/**
	 * Returns whether the specified connection (as specified by a socket) should be accepted.
	 * @param socket The socket.
	 * @return Whether to accept/filter the connection.
	 */
	public boolean filterConnection(Socket socket);
}
