package jrun.jms.core.client.rmi;

public interface RmiJmsConstants {
	public String
		RMI_SERVER_NAME = "rmi-server";

  // amount of time in seconds for client ping attempts
	public String
 	  RMI_CLIENT_PING_INTERVAL = "client-ping-interval";

  // default client ping interval in second
  public int DEFAULT_CLIENT_PING_INTERVAL = 10;

	/**
	 * Read as a String and parsed with Integer.parseInt.
	 */
	public String
		RMI_SERVER_PORT = "rmi-server-port";
}
