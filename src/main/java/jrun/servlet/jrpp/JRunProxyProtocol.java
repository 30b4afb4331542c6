package jrun.servlet.jrpp;

/**
 * Server protocol interface.
 */
public interface JRunProxyProtocol
{
  /**
   * Proxy connection types:
   *  PROXY_SERVICE            - Starts servlet dispatching
   *  PROXY_MAP                - Sends the servlet mapping of a given URI to RealPath, PathInfo, etc.
   *  PROXY_MAP_CHECK          - Checks the servlet mapping of a given URI to RealPath, PathInfo, etc.
   *  PROXY_GET_HEADER         - Gets the request HTTP headers
   *  PROXY_GET_REALPATH       - Gets the servlet realpath
   *  PROXY_GET_POSTDATA       - Gets the servlet postdata
   *  PROXY_PUT_STATUS         - Sends the HTTP response status
   *  PROXY_PUT_HEADER         - Sends the HTTP response headers
   *  PROXY_PUT_CLIENT         - Sends data to the http client
   *  PROXY_FINISH             - Marks a completed dispatch
   *  PROXY_DESTROYALL         - Tells the server to destroy all deployed applications
   *  PROXY_DESTROYALL_QUIT    - Tells the server to destroy all deployed applications and quit
   *  PROXY_PING               - Checks to see if the server is running
   *  PROXY_GET_PROPS          - Gets the JRunProxy properties
   *  PROXY_PUT_PROPS          - Sends the JRunProxy properties
   *  PROXY_GET_DATA           - Gets the request servlet data
   *  PROXY_PUT_DATA           - Sends data to the server
   *  PROXY_GET_ATTRIBUTE      - Gets a request/session/application attribute
   *  PROXY_SET_ATTRIBUTE      - Sets a request/session/application attribute
   *  PROXY_SET_QUERY_STRING   - Assigns the query string
   *  PROXY_SET_REMOTE_HOST    - Assigns the remote host
   *  PROXY_SET_REMOTE_ADDRESS - Assigns the remote address
   *  PROXY_SET_REQUEST_METHOD - Assigns the request method (GET, POST, etc.)
   *  PROXY_SET_REQUEST_URI    - Assigns the request URI
   *  PROXY_SET_SERVER_NAME    - Assigns the server name
   *  PROXY_SET_SERVER_PORT    - Assigns the server port number
   *  PROXY_SET_SERVER_PROTOCOL- Assigns the server protocol (HTTP, HTTPS)
   *  PROXY_SET_PATH_TRANSLATED- Assigns the translated (context) path
   *  PROXY_SET_PATH_INFO      - Assigns the servlet path info
   *  PROXY_SET_SCRIPT_NAME    - Assigns the servlet script name
   *  PROXY_SET_JRUN_TARGET    - Assigns the source target (server)
   *  PROXY_SERVICE_30         - Starts servlet dispatching for 3.0 connectors
   *  PROXY_SET_HEADER         - Sets the HTTP header
   *  PROXY_SET_SECURE         - Sets a boolean which describes whether the request was secure
   *  PROXY_SET_REMOTE_USER    - Sets a string that describes the user name at time of delivery
   *  PROXY_SET_AUTH_TYPE      - Sets the auth type if one exists
   *  PROXY_PUT_MORE_DATA      - Same as PROXY_PUT_CLIENT, except handled differently by the connector
   *  PROXY_PUT_HEADER_VALUE   - Same as PROXY_PUT_HEADER, except handled differently by the connector
   *  PROXY_BUSY               - Used when clustering is turned on, to retrieve the load of a server
   *  PROXY_SERVICE_40         - Starts servlet dispatching for 4.0 connectors
   *  PROXY_PUT_CLUSTER_SEQ    - Request and returns the current cluster sequence number
   *  PROXY_PUT_LOAD_VALUE     - Returns the load value of the request serving thread pool
   *  PROXY_SET_JSESSIONID     - Sets session id on JRPP request
   *
   */
  public static final int PROXY_SERVICE            = 0;
  /**
   * Wire values shared with the connectors; changing or reusing a number breaks connectors already
   * built against it.
   */
  public static final int PROXY_MAP                = 1;
  public static final int PROXY_MAP_CHECK          = 2;
  public static final int PROXY_GET_HEADER         = 3;
  public static final int PROXY_GET_REALPATH       = 4;
  public static final int PROXY_GET_POSTDATA       = 5;
  public static final int PROXY_PUT_STATUS         = 6;
  public static final int PROXY_PUT_HEADER         = 7;
  public static final int PROXY_PUT_CLIENT         = 8;
  public static final int PROXY_FINISH             = 9;
  public static final int PROXY_DESTROYALL         = 10;
  public static final int PROXY_DESTROYALL_QUIT    = 11;
  public static final int PROXY_PING               = 12;
  public static final int PROXY_GET_PROPS          = 13;
  public static final int PROXY_PUT_PROPS          = 14;
  public static final int PROXY_GET_DATA           = 15;
  public static final int PROXY_PUT_DATA           = 16;
  public static final int PROXY_GET_ATTRIBUTE      = 17;
  public static final int PROXY_SET_ATTRIBUTE      = 18;
  public static final int PROXY_SET_QUERY_STRING   = 19;
  public static final int PROXY_SET_REMOTE_HOST    = 20;
  public static final int PROXY_SET_REMOTE_ADDRESS = 21;
  public static final int PROXY_SET_REQUEST_METHOD = 22;
  public static final int PROXY_SET_REQUEST_URI    = 23;
  public static final int PROXY_SET_SERVER_NAME    = 24;
  public static final int PROXY_SET_SERVER_PORT    = 25;
  public static final int PROXY_SET_SERVER_PROTOCOL= 26;
  public static final int PROXY_SET_PATH_TRANSLATED= 27;
  public static final int PROXY_SET_PATH_INFO      = 28;
  public static final int PROXY_SET_SCRIPT_NAME    = 29;
  public static final int PROXY_SET_JRUN_TARGET    = 30;
  /**
   * Entry point for connectors of the older generation, kept alongside PROXY_SERVICE_40.
   */
  public static final int PROXY_SERVICE_30         = 31;
  public static final int PROXY_SET_HEADER         = 32;
  public static final int PROXY_SET_SECURE         = 33;
  public static final int PROXY_SET_REMOTE_USER    = 34;
  public static final int PROXY_SET_AUTH_TYPE      = 35;
  public static final int PROXY_PUT_MORE_DATA      = 36;
  public static final int PROXY_PUT_HEADER_VALUE   = 37;
  /**
   * Only meaningful when clustering is on; reports server load.
   */
  public static final int PROXY_BUSY               = 38;
  public static final int PROXY_SERVICE_40         = 39;
  //load balancing range
  public static final int PROXY_PUT_CLUSTER_SEQ    = 40;
  /**
   * Load of the request-serving thread pool.
   */
  public static final int PROXY_PUT_LOAD_VALUE     = 41;
  
  /**
   * Newest code; new codes must take a number not used above.
   */
  public static final int PROXY_SET_JSESSIONID     = 42;
}
