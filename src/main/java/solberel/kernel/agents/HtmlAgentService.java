/*
 * Runs an HTML management adaptor as a managed bean alongside this service. The setters store the
 * adaptor class name, base object name, port and a comma-separated user list. start then loads the
 * class by name, builds it with the port, registers it with the MBean server, adds the parsed
 * users and calls its start method, all through reflection. stop reaches the adaptor through the
 * MBean server by the name saved in start, then unregisters it. addUser and removeUser call the
 * held adaptor instance directly, so they depend on start having created it.
 */
package solberel.kernel.agents;

import com.sun.jdmk.comm.AuthInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.management.ObjectName;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceException;
import solberel.util.RB;

/*======================================================================*/
/**
 *
 * This class implements the Jrun HtmlAdaptorServer MBean Agent
 *
 */
/*======================================================================*/

public class HtmlAgentService 
    extends ServiceAdapter 
    implements HtmlAgentServiceMBean
{

    private String classtype = DEFAULT_CLASS;
    private String agentName = DEFAULT_AGENT_NAME;
    private int port; 
    private int maxActiveClients = DEFAULT_MAX_CLIENTS;
    /**
     * Unparsed user list from setAdminUsers; start clears it once all its users have been added.
     */
    private String rawuserinfo;
    /**
     * Name under which start registered the adaptor; stop uses it to reach the adaptor again.
     */
    private ObjectName agentObjectName;
    private Object agentInstance;

    public static final String DEFAULT_CLASS 		 = "com.sun.jdmk.comm.HtmlAdaptorServer";
    public static final String DEFAULT_AGENT_NAME 	 = "Adaptor:name=html";
    public static final int    DEFAULT_MAX_CLIENTS   = 3;
    public static final int    DEFAULT_PORT 	 = 8082;


    public HtmlAgentService() {
	port = DEFAULT_PORT;
    }



    /*
     * Initialize the Agent  
     *
     * @throws ServiceException if anything has failed
     */
    public void start() throws Exception {

	try {

	    //
	    // Instantiate the agent from the config
	    //
	    
	    Class agentType = Class.forName(classtype);
	    // The configured class must have a public constructor taking a single int, which receives
	    // the port.
	    Class [] intArgsClass = new Class [] { int.class };
	    Constructor constructor =
		agentType.getConstructor(intArgsClass);
	    Object [] args = new Object [] 
	    { new Integer(port) };

	    agentInstance =
		constructor.newInstance(args);


	    //
	    // Register the agent in MBeanServer
	    //
	    
	    String compositeName = 
		new String( getAgentName() + ",port=" + port );
	    // The name is the agent name with the port appended, so the defaults give
	    // "Adaptor:name=html,port=8082"; a malformed agent name makes ObjectName throw here.
	    agentObjectName =  new ObjectName(compositeName);
	    server.registerMBean(agentInstance,
				 agentObjectName);


	    //
	    // Add the user password
	    //
	    parseUserInfo();


	    //
	    // Start the agent
	    //
	    Method startMethod = 
		agentType.getMethod("start", null);
	    
	    // The null argument arrays select and call the no-argument start method; by this point the
	    // adaptor is registered and its users are added.
	    startMethod.invoke(agentInstance, null);

	}

	catch (Exception e) {
	    // Every failure above, including reflection errors and a malformed user list, surfaces as
	    // one ServiceException that keeps the cause.
	    throw new ServiceException(
				       RB.getString(this,"AdminStartException"),
				       e
				       );
	}

    }



    /**
     * Stop the Admin Agent
     *
     * @throws ServiceException if the agent can't be stopped for any reason
     **/
    public void stop() throws Exception {

	try {

	    // The stop call goes through the MBean server by the name saved in start, so it must run
	    // before the name is unregistered.
	    server.invoke( agentObjectName,
			   "stop", 
			   new Object[0], // no arguments
			   new String[0]  // no arguments
			   );
	    server.unregisterMBean( agentObjectName );


	}
	
	catch( Exception e ) {
	    throw new ServiceException
		( RB.getString( this, "AdminStopException" ), e );	
	}  

    }

	
    public String getClasstype() { return classtype;  }
    public void setClasstype(String type) { classtype = type; }


    public String getAgentName() { return agentName;  }
    public void setAgentName(String n) { agentName = n; }


    public int getPort() { return port; }
    public void setPort(int n) { port = n; }


    public int getMaxActiveClients() { return maxActiveClients; }
    public void setMaxActiveClients(int n) 
	{ maxActiveClients = n ; }




    /**
     * Set the user/password information for the admin service<br>
     *  The string is parsed when the agent is started
     **/
    public void setAdminUsers(String rawusers) {
	// Only stored here; parsing waits until start, when the adaptor instance exists to receive the
	// users.
	rawuserinfo = rawusers;
    }

    /**
     * Parse the raw comma separated user:password string
     *
     * @throws ServiceException  if the String is malformed
     **/
    private void parseUserInfo() throws ServiceException {
	// StringTokenizer skips empty entries, so "u1:p1,,u2:p2" adds two users. Each entry splits at
	// its first colon, so "u2:p:q" gives user "u2" and password "p:q".
	if( rawuserinfo == null ) return;
	StringTokenizer st = new StringTokenizer( rawuserinfo, "," );
	while( st.hasMoreTokens() ) {
	    String userinfo = st.nextToken();
	    // An entry without a colon throws, but users from earlier entries have already been added
	    // to the adaptor.
	    if( userinfo.indexOf( ":" ) == -1 ) {
		throw new ServiceException( "No Password for User: " + userinfo );
	    }
	    String username = userinfo.substring(0, userinfo.indexOf(":") );
	    String password = userinfo.substring( userinfo.indexOf(":")+1, userinfo.length() );
	    addUser( username, password );
	}
	// Cleared only after every entry succeeds, so a later start does not add the same users again.
	rawuserinfo = null;
    }



    public void addUser(String username, String password) 
	throws ServiceException {

	try {

		AuthInfo authinfo = new AuthInfo( username, password);

		// The method is looked up on the configured class and invoked on agentInstance, which only
		// start assigns.
		Class agentType = Class.forName(classtype);

		Class [] paramTypes = new Class [] { 
		    Class.forName("com.sun.jdmk.comm.AuthInfo")
		};
		    
		
		Method addMethod = 
		    agentType.getMethod("addUserAuthenticationInfo",
				    paramTypes);
		
		addMethod.invoke(agentInstance, authinfo);


	} catch (Exception e) { throw new ServiceException(e); }
    }



    public void removeUser(String username, String password) 
	throws ServiceException {

	try {

		// Works like addUser, passing a new AuthInfo with the same username and password to
		// removeUserAuthenticationInfo.
		AuthInfo authinfo = new AuthInfo( username, password);

		Class agentType = Class.forName(classtype);

		Class [] paramTypes = new Class [] { 
		    Class.forName("com.sun.jdmk.comm.AuthInfo")
		};
		    
		
		Method removeMethod = 
		    agentType.getMethod("removeUserAuthenticationInfo",
				    paramTypes);
		
		removeMethod.invoke(agentInstance, authinfo);


	} catch (Exception e) { throw new ServiceException(e); }
    }






}
