/*
 * Starts, stops, restarts and checks the status of servers: one named server, a given list of
 * names, or every server in the server management metadata. Each operation builds a JNDI
 * InitialContext from the server's SERVER-INF/jndi.properties, optionally with a username and
 * password or an identity in place of the file's credentials. It then looks up that server's admin
 * service MBean and invokes operations on the JRunServer or DeployerService object names through
 * it. A server counts as running only when the admin service reports exactly the requested name
 * and its startup deployment is complete. The launch* helpers wrap these calls with localized
 * console messages, and each *All method returns a name-to-Boolean map that serversMessage prints
 * as two groups.
 */
package solberel.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;

import solberel.kernel.JRun;
import solberel.kernel.JRunServerMBean;
import solberel.kernel.ServiceMBean;
import solberel.kernel.agents.JRunAdminServiceMBean;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;
import solberel.util.RB;
import solberel.util.WindowsUtils;

/**
 * Static methods for launching JRun Servers.
 */
public class Launcher {

  /**
   * Has three modes. A null pServer restarts every configured server and reports the result map. A
   * non-null pServer with null pServers restarts just pServer. Otherwise pServers is walked, and
   * pServer serves only as the label in the generic error message.
   */
  private static void launchRestart( final String pServer, final String [] pServers )
  {
    String lServer = pServer;
    try
    {
      if ( lServer == null)
      {
	// Reassigned only so that the RestartError message in the generic catch names something
	// readable when no single server was given.
	lServer = "all servers";
	System.out.println( RB.getString(Launcher.class,"Launcher.AllRestarting"));
	Map lServers = Launcher.restartAll();

	serversMessage( lServers, "Launcher.RestartedAll", "Launcher.AllNotRunningForRestart" );

      }
      else if ( pServers == null )
      {
	Launcher.restart( pServer );
	System.out.println( RB.getString(Launcher.class,"Launcher.RestartedServer",lServer));
      }
      else
      {
        // Restarts run in array order, and the first LauncherException leaves the loop, so servers
        // after a failing one are neither restarted nor reported.
        for (int i = 0; i < pServers.length; i++) {
          Launcher.restart( pServers[i] );
          System.out.println( RB.getString(Launcher.class,"Launcher.RestartedServer",pServers[i]));
        }
      }
    }
    catch (LauncherException le)
    {
        System.out.println(le.getMessage());
    }
    catch (Exception e)
    {
      System.out.println( RB.getString(Launcher.class,"Launcher.RestartError", lServer ) );
      e.printStackTrace();
    }
  }

  /**
   * Uses the same three modes as launchRestart. status never throws, so a stopped server prints
   * NotRunning rather than an error; the catch is reached by failures such as statusAll being
   * unable to read the server metadata.
   */
  private static void launchStatus( final String pServer, final String [] pServers )
  {
    String lServer = pServer;
    try
    {
      if ( lServer == null)
      {
	lServer = "all servers";
	System.out.println( RB.getString(Launcher.class,"Launcher.AllStatus"));
	Map lServers = Launcher.statusAll();

	serversMessage( lServers, "Launcher.AllRunning", "Launcher.AllNotRunning" );

      }
      else if ( pServers == null )
      {
	boolean running = Launcher.status( lServer );
	if ( running )
	  System.out.println( RB.getString(Launcher.class,"Launcher.Running",lServer ));
	else
	  System.out.println( RB.getString(Launcher.class,"Launcher.NotRunning",lServer));
      }
      else
      {
        for (int i = 0; i < pServers.length; i++)
        {
	  boolean running = Launcher.status( pServers[i] );
	  if ( running )
	    System.out.println( RB.getString(Launcher.class,"Launcher.Running",pServers[i]) );
	  else
	    System.out.println( RB.getString(Launcher.class,"Launcher.NotRunning",pServers[i]));
        }
      }
    }
    catch (Exception e)
    {
      System.out.println( RB.getString(Launcher.class,"Launcher.StatusError",lServer));
      e.printStackTrace();
    }
  }

  /**
   * Uses the same three modes as launchRestart. Stopping a server that is not running arrives as a
   * LauncherException whose message is printed as it is.
   */
  private static void launchStop( final String pServer, final String [] pServers )
  {
    String lServer = pServer;
    try
    {
      if ( lServer == null)
      {
	lServer = "all servers";
	System.out.println( RB.getString(Launcher.class,"Launcher.AllStopping"));
	final Map lServers = Launcher.stopAll();

	Launcher.serversMessage( lServers, "Launcher.AllStopped", "Launcher.AllNotRunningForStop" );

      }
      else if ( pServers == null )
      {
	Launcher.stop( lServer );
	System.out.println( RB.getString(Launcher.class,"Launcher.StoppedServer",lServer));
      }
      else
      {
        for (int i = 0; i < pServers.length; i++) {
          Launcher.stop( pServers[i] );
          System.out.println( RB.getString(Launcher.class,"Launcher.StoppedServer",pServers[i]));
        }
      }
    }
    catch (LauncherException le)
    {
	System.out.println( le.getMessage() );
    }
    catch (Exception e)
    {
      System.out.println( RB.getString(Launcher.class,"Launcher.StopError",lServer));
      e.printStackTrace();
    }
  }

  /**
   * Starts pServer in this VM through java_start and prints the refusal message when java_start
   * finds a server already answering on that server's context.
   */
  private static void launchJavaStart( final String pServer )
  {
    try
    {
      java_start( pServer );
    }
    catch (LauncherException le)
    {
	System.out.println( le.getMessage() );
    }
    catch (Exception e)
    {
      System.out.println( RB.getString(Launcher.class,"Launcher.StartError",pServer));
      e.printStackTrace();
    }
  }

  /**
   * Prints the localized heading mesg and then the items on one space-separated line. An empty
   * iterator prints nothing at all, so an empty group leaves no stray heading.
   */
  private static void printMessage( final String mesg, final java.util.Iterator i  )
  {
      if ( i.hasNext() ) {
	  System.out.println(RB.getString(Launcher.class,mesg));
	  while ( i.hasNext() )
	      System.out.print(i.next()+" ");
          System.out.println("");
      }
  }

  /**
   * Splits the map from an *All method into succeeded and failed names. For example, {a=TRUE,
   * b=FALSE} prints the pTrue heading with "a" and then the pFalse heading with "b". An empty map
   * prints NoServersFound instead of either heading.
   */
  private static void serversMessage( final Map pServers, final String pTrue, final String pFalse )
  {
    final java.util.Iterator i = pServers.entrySet().iterator();

    if ( ! i.hasNext() )
    {
      System.out.println(RB.getString(Launcher.class,"Launcher.NoServersFound"));
      return;
    }

    final List lTrue = new ArrayList();
    final List lFalse = new ArrayList();

    while ( i.hasNext() )
    {
        Map.Entry lEntry = (Map.Entry) i.next();
	String lServer = (String) lEntry.getKey();
	Boolean lValue = (Boolean) lEntry.getValue();
	if (lValue.booleanValue())
	    lTrue.add(lServer);
	else
	    lFalse.add(lServer);
    }

    printMessage( pTrue, lTrue.iterator() );

    printMessage( pFalse, lFalse.iterator() );
  }

    /**
     * Before starting, asks the admin service bound for pName for its server name. A
     * NamingException means nothing answered, so lName stays null and JRun.start runs. If a name
     * comes back, the start is refused: AlreadyRunning when the name is pName itself, or
     * OtherServerRunning naming the server that answered.
     */
    public static void java_start(String pName)
      throws LauncherException
    {
      String lName = null;
      try
      {
	final JRunAdminServiceMBean lAgent = getJRunAdmin( pName );
	if ( lAgent != null )
	  lName = (String) lAgent.invoke( new ObjectName(":service=JRunServer"), "getServerName", new Object[]{},new String[]{} );
      }
      catch ( javax.naming.NamingException ne)
      {
      }
      catch ( Exception e )
      {
	// Any failure other than a naming failure, such as the invoke itself failing, aborts without
	// attempting a start.
	throw LauncherException.create( e );
      }
      if ( lName == null )
      {
	JRun.start(pName);
      }
      else
      {
	if ( lName.equals( pName ) )
	{
	  throw new LauncherException( RB.getString(Launcher.class,"Launcher.AlreadyRunning", pName ) );
	}
	else
	{
	  throw new LauncherException( RB.getString(Launcher.class,"Launcher.OtherServerRunning", pName, lName ) );
	}
      }
    }

  /**
   * Only builds a JRunManagerExec for pServer with the first entry of JRunManagerExec.OPERATIONS;
   * process_stop below passes the second entry.
   */
  public static JRunManagerExec process_start( String pServer )
  {
      return new JRunManagerExec(pServer, JRunManagerExec.OPERATIONS[0] );
  }

  public static JRunManagerExec process_stop( String pServer )
  {
      return new JRunManagerExec(pServer, JRunManagerExec.OPERATIONS[1] );
  }

    /**
     * Null username and password leave the credentials from the server's jndi.properties as
     * loaded.
     */
    public static void stop(String pName)
      throws LauncherException
    {
	stop( pName, null, null );
    }

    /**
     *  Stops a JRunServer instance with the given pName.  
     *  Will throw a LauncherException if there is a problem or if the JRunServer instance is not already running.
     *  A non-null username and password override the credentials in the server's jndi.properties.
     */
    public static void stop(String pName, String username, String password)
      throws LauncherException
    {
	JRunAdminServiceMBean lAgent = null;

	// A NamingSecurityException means something answered but refused the credentials, so it is
	// reported as a stop error. Any other naming failure leaves lAgent null, which status treats
	// as not running.
	try {
            InitialContext ctx = getContext( pName, username, password );
            lAgent = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+pName+"/JRunAdminService");
	} catch ( javax.naming.NamingSecurityException ne) {
	    throw new LauncherException( RB.getString(Launcher.class,"Launcher.StopError", pName ) );
	} catch ( javax.naming.NamingException ne) {
	    lAgent = null;
	}

	// stopServer is sent only when the answering server reports pName as its name and has finished
	// its startup deployment.
	boolean lStatus = status( pName, lAgent );

	if ( lStatus ) {
	    try
	      {
		lAgent.invoke( new ObjectName(":service=JRunServer"), "stopServer", new Object[]{},new String[]{} );
	      }
	    catch (Exception e)
	      {
		throw LauncherException.create( e );
	      }
	} else {
            throw new LauncherException( RB.getString(Launcher.class,"Launcher.NotRunningForStop",pName));
	}
    }

    /**
     * Tries to stop every server in the metadata. It records TRUE for each server that stopped and
     * FALSE for each that threw, including servers that were simply not running. Only a failure to
     * read the metadata propagates.
     */
    public static Map stopAll()
      throws LauncherException
    {
      final Map lServers = new HashMap();  // do the boolean thing

      final java.util.Iterator i = Launcher.getServers();
      while ( i.hasNext() )
      {
	final ServerMetaData smd = (ServerMetaData) i.next();
	final String lServer = smd.getName();

      	try {
	  Launcher.stop( lServer );
	  lServers.put( lServer, Boolean.TRUE );
      	} catch ( LauncherException le ) {
	  lServers.put( lServer, Boolean.FALSE );
      	}
      }
      return lServers;
    }

    /**
     * Follows the same flow as the three-argument stop, except that a NamingSecurityException is
     * not singled out. Being a NamingException, it leaves lAgent null, so refused credentials end
     * as NotRunningForRestart.
     */
    public static void restart(String pName, String username, String password) throws LauncherException {
	JRunAdminServiceMBean lAgent = null;

	try {
            InitialContext ctx = getContext( pName, username, password );
            lAgent = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+pName+"/JRunAdminService");
	} catch ( javax.naming.NamingException ne ) {
	    lAgent = null;
	}

	boolean lStatus;

	lStatus = Launcher.status ( pName, lAgent );
	if ( lStatus ) {
	    try
	    {
		lAgent.invoke( new ObjectName(":service=JRunServer"), "restartServer", new Object[]{},new String[]{} );
	    }
	    catch (Exception e)
	    {
		throw LauncherException.create( e );
	    }
	} else {
            throw new LauncherException(RB.getString(Launcher.class,"Launcher.NotRunningForRestart",pName));
	}
    }

    public static void restart(String pName ) 
      throws LauncherException
    {
	Launcher.restart( pName, null, null );
    }

    /**
     * Keeps the same per-server TRUE/FALSE bookkeeping as stopAll, calling restart with the
     * credentials from each server's jndi.properties.
     */
    public static Map restartAll()
      throws LauncherException
    {
      final Map lServers = new HashMap();  // do the boolean thing

      final java.util.Iterator i = getServers();
      while ( i.hasNext() )
      {
	final ServerMetaData smd = (ServerMetaData) i.next();
	final String lServer = smd.getName();
      	try {
	  Launcher.restart( lServer );
	  lServers.put( lServer, Boolean.TRUE );
      	} catch ( LauncherException le ) {
	  lServers.put( lServer, Boolean.FALSE );
      	}
      }
      return lServers;
    }

    /**
     *  Tests whether or not the server is running.  Returns true if the server is running, false otherwise.
     */
    public static boolean status( String pName, String username, String password ) {
        boolean lReturn = false;
        try {
		lReturn = _status(pName, username, password );
        } catch (NamingSecurityException e) {
                // Refused credentials mean that a server answered, so this case counts as running
                // rather than stopped.
                lReturn = true;
        }
        return lReturn;
    }

    /**
     *  Tests whether or not the server is running.  Returns true if the server is running, false otherwise.
     */
    public static boolean status( String pName ) {
	return status( pName, null, null );
    }

    /**
     * Puts the identity in the context in place of the file's credentials. Unlike status, it lets
     * NamingSecurityException escape, so the caller can tell refused credentials from a stopped
     * server; any other naming failure gives false.
     */
    public static boolean _status( String pName, SecurityIdentityItfc identity ) throws NamingSecurityException {
        final JRunAdminServiceMBean lAgent;
        try {
            final InitialContext ctx = getContext( pName, identity );
            lAgent = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+pName+"/JRunAdminService");
        } catch ( javax.naming.NamingSecurityException ne ) {
            throw ne;
        } catch ( javax.naming.NamingException ne ) {
            return false;
        }

        return status( pName, lAgent );
    }

    public static boolean _status( String pName ) throws NamingSecurityException {
	return _status( pName, null, null );
    }

    public static boolean _status( String pName, String username, String password ) throws NamingSecurityException {
	final JRunAdminServiceMBean lAgent;
	try {
	    final InitialContext ctx = getContext( pName, username, password );
	    lAgent = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+pName+"/JRunAdminService");
	} catch ( javax.naming.NamingSecurityException ne ) {
	    throw ne;
	} catch ( javax.naming.NamingException ne ) {
	    return false;
	}

	return status( pName, lAgent );
    }

    /**
     * Maps every configured server name to its status. status never throws, so each listed server
     * gets an entry, and only a metadata read failure propagates.
     */
    private static Map statusAll()
	throws LauncherException
    {
      final Map lServers = new HashMap();  // do the boolean thing

      final java.util.Iterator i = getServers();
      while ( i.hasNext() )
      {
	final ServerMetaData smd = (ServerMetaData) i.next();
	final String lServer = smd.getName();
	if( status( lServer ) ) {
	  lServers.put( lServer, Boolean.TRUE );
	} else {
	  lServers.put( lServer, Boolean.FALSE );
	}
      }
      return lServers;
    }

    /**
     * Shared running check for stop, restart and the _status methods. A null agent means not
     * running. Otherwise the server must report exactly pName as its name and then report its
     * startup deployment complete. Any invoke failure, including a null name or a null completion
     * flag, is printed and counts as not running.
     */
    private static boolean status( String pName, JRunAdminServiceMBean lAgent ) {
	String sname;
	boolean lReturn = false;
        if ( lAgent != null ) {
	    try
	    {
        	sname = (String) lAgent.invoke( new ObjectName(":service=JRunServer"), "getServerName", new Object[]{},new String[]{} );
		lReturn = sname.equals( pName );

                if (lReturn) {
                   // the server only counts as running once its startup deployment is complete
                   Boolean comp;
                   comp = (Boolean) lAgent.invoke( new ObjectName(":service=DeployerService"), "isStartupDeployComplete", new Object[]{}, new String[]{} );
                   lReturn = comp.booleanValue();
                }

	    } catch ( Exception e ) {
		e.printStackTrace();
	    }
	}
	return lReturn;
    }

    // Returns the server name of the server running at the port the InitialContext points to
    // If there is no server, we return a zero-length String
    //
    public static String getActualServerName( String pName ) 
    {
	try
	  {
	    // Lookup and invoke failures also return the empty string, which is the same value as
	    // finding no server.
	    JRunAdminServiceMBean lAgent = getActualJRunAdmin( pName );
	    String lReturn;
	    if ( lAgent == null )
	    {
		lReturn = "";
	    }
	    else
	    {
		lReturn = (String) lAgent.invoke( new ObjectName(":service=JRunServer"), "getServerName", new Object[]{},new String[]{} );
	    }
	    return lReturn;
	  }
	catch (Exception e)
	  {
		return "";
	  }

    }

    /**
     * Returns true whenever getActualStatus finds something on pName's context. It appends
     * OtherServerRunning when a server with a different name answers, or AlreadyRunning when the
     * name matches or could not be read. For example, pName "a" with "b" answering appends
     * OtherServerRunning(a, b). With an empty pName and no readable name, nothing is appended, but
     * the method still returns true.
     */
    public static boolean hasServerConflict(String pName, StringBuffer pErrBuffer)
    {
	int lActualStatus = Launcher.getActualStatus( pName );

	if ( lActualStatus == 1 )  // a server is running on this server's port
	  {
	    String lActualName = Launcher.getActualServerName( pName );
	    if ( lActualName.length() > 0 && ! lActualName.equals( pName ) )
	      {
		pErrBuffer.append( RB.getString(Launcher.class,"Launcher.OtherServerRunning",
				       pName, lActualName ) );
	      }
	    else
	      {
		if ( pName.length() > 0 )
		  {
		      pErrBuffer.append(RB.getString(Launcher.class,"Launcher.AlreadyRunning",pName));
		  }
	      }
	    return true;
	  }
	else
	  return false;
    }

    private static JRunAdminServiceMBean getActualJRunAdmin( String pName )
	throws javax.naming.NamingException
      {
	    JRunAdminServiceMBean lAgent = null;
            InitialContext ctx = getContext( pName );
            if ( ctx != null ) {
                // The lookup path has no server-name segment, unlike the path getService uses, so
                // the handle is whatever admin service is bound there on pName's context.
                lAgent = (JRunAdminServiceMBean)ctx.lookup("jrun:service/JRunAdminService");
            }
            return lAgent;
      }

  /**
   * Reads the usage text from the launcher resource bundle; version, build and info read the
   * kernel bundle instead.
   */
  public static String help( )
  {
    RB lRB = new RB("solberel/launcher/resource");
    return lRB.getString( "Launcher.Usage" );
  }

  public static String version( ) {
    RB jrb = new RB( "solberel/kernel/resource" );
    return jrb.getString("jrun.version");
  }

  public static String build( )
    {
    RB jrb = new RB( "solberel/kernel/resource" );
    return jrb.getString("jrun.build");
  }

  /**
   * Fills Launcher.Info with the vendor, name, version and build, in that argument order.
   */
  public static String info( )
  {
    RB jrb = new RB( "solberel/kernel/resource" );
    return solberel.util.RB.getString(Launcher.class, "Launcher.Info", jrb.getString("jrun.vendor"), jrb.getString("jrun.name"),
				   jrb.getString("jrun.version"), jrb.getString("jrun.build")  );
  }


  /**
   * Returns 0 both when no admin service is found and on any failure, so a 0 result cannot be told
   * apart from an error.
   */
  public static long getServerTotalMemory( String pServer )
    {
	try
	  {
	    JRunAdminServiceMBean lAgent = getJRunAdmin( pServer );
	    if ( lAgent == null )
	      return 0;
	    Long lMemory = (Long) lAgent.invoke( new ObjectName(":service=JRunAdminService"), "getTotalMemory", new Object[]{},new String[]{} );
	    return lMemory.longValue();
	  }
	catch (Exception e)
	  {
	    return 0;
	  }
    }

  /**
   * Has the same fallbacks as getServerTotalMemory but reads getFreeMemory.
   */
  public static long getServerFreeMemory( String pServer )
    {
	try
	  {
	    JRunAdminServiceMBean lAgent = getJRunAdmin( pServer );
	    if ( lAgent == null )
	      return 0;
	    Long lMemory = (Long) lAgent.invoke( new ObjectName(":service=JRunAdminService"), "getFreeMemory", new Object[]{},new String[]{} );
	    return lMemory.longValue();
	  }
	catch (Exception e)
	  {
	    return 0;
	  }
    }

  /**
   * Looks up jrun:service/<pServer>/<pName> on a context built from pServer's jndi.properties with
   * the file's own credentials. Naming failures propagate to the caller.
   */
  public static ServiceMBean getService( String pServer, String pName ) 
    throws javax.naming.NamingException
  {
        ServiceMBean lAgent = null;
        InitialContext ctx = getContext( pServer );
        if ( ctx != null ) {
            lAgent = (ServiceMBean)ctx.lookup("jrun:service/"+pServer+"/"+pName);
        }
        return lAgent;
    }

  public static JRunAdminServiceMBean getJRunAdmin( String pServer ) 
    throws javax.naming.NamingException
  {
      return (JRunAdminServiceMBean) getService( pServer, "JRunAdminService" );
  }

  // Grabs the admin agent and invokes the method on it
  //
  // use this version when calling from the CLI
  // that way exceptions can display messages
  // use getJRunAdmin()  to get a more 'normal' handle to the server
  // it won't throw LauncherException
  //
  public static void invokeOnJRunAdmin( String pServer, String pObjectName, String pMethod, Object [] pArgs, String [] pSignature )
    throws Exception
  {
      // The value returned by invoke is discarded; a null handle becomes a LauncherException
      // below, so a command-line caller can print NoAdminService.
      JRunAdminServiceMBean admin= (JRunAdminServiceMBean) getService( pServer, "JRunAdminService");
      if ( admin != null )
        {
            admin.invoke( new ObjectName(pObjectName), pMethod, pArgs, pSignature );
      }
      else
      {
  		throw new LauncherException( RB.getString(Launcher.class,"Launcher.NoAdminService", pServer ));
          
        }
      
  }


  /**
   * Wraps any failure to read the server metadata in a LauncherException, which lets stopAll,
   * restartAll and statusAll declare only that exception type.
   */
  private static java.util.Iterator getServers()
      throws LauncherException
    {
	java.util.Iterator lIterator = null;
	try
	  {
	    lIterator = ServerManagement.getServersMetaData().getServers();
	  }
	catch (Exception e)
	  {
	    throw LauncherException.create( e );
	  }
	return lIterator;
    }

  /**
   *
   * @return  1 if a server answers on this server's naming context (or refuses the credentials), 3 otherwise
   */
  public static int getActualStatus(String pServer)
   {
	javax.naming.Context ctx = null;
	// 3 remains the result when no context or binding is found and for any lookup failure other
	// than a security failure.
	int lReturn = 3; // assume no jrun found at all

	try {
	  ctx = Launcher.getContext( pServer );
	  if (ctx != null) {
                 JRunServerMBean myServer = (JRunServerMBean) ctx.lookup( "jrun:service/JRunServer");
                 if ( myServer != null ) {
                    lReturn = 1; // a server is running
                 }
	  }
	}
	catch (javax.naming.NamingSecurityException nse) {
	    System.err.println("getActualStatus NamingSecurityException: server: " + pServer + " " + nse);
	    lReturn = 1; // a server is running but refused the credentials
	}
	catch (Exception e) {
	  // nothing, still set to return 3
	}
	finally {
	  // Closing is best effort: any exception from close is ignored, including the case where ctx
	  // was never assigned.
	  try {
	    ctx.close();
	  }
	  catch (Exception e) {
	  }
	}
	return lReturn;
    }

  // load SERVER-INF/jndi.properties from the server's root directory
  private static Properties getJndiProperties(String pServerName)
   {
    // Returns null when the server has no root directory, when the file cannot be opened, or when
    // the Windows port probe reports failure. Callers pass that null straight to InitialContext,
    // which then builds on the default JNDI environment.
    File lServerRootDirectoryFile = ServerManagement.getServerRootDirectoryFile( pServerName );
    Properties jndiProps = null;

    if(lServerRootDirectoryFile != null) {
      try {
        // Check for /SERVER-INF/jndi.properties
        String jndiPropsStr =  "SERVER-INF" + File.separator + "jndi.properties";
        File jndiPropsFile = new File(lServerRootDirectoryFile, jndiPropsStr);
        FileInputStream jndiPropsStream = new FileInputStream(jndiPropsFile);
        jndiProps = new Properties();
        jndiProps.load(jndiPropsStream);
      } catch (Exception e) {
         // If the file cannot be opened, jndiProps stays null and the Windows check is skipped. If
         // loading fails partway, the partly filled Properties object is kept.
         System.out.println(RB.getString(JRun.class, "JRun.noJNDIProps", pServerName));
      }

      // on Windows, check the JNDI provider port first
      // and give up on the properties if the check fails
      if (jndiProps != null && WindowsUtils.isWindows()) {
          String providerUrl =  jndiProps.getProperty( "java.naming.provider.url" );
          // The provider URL must have the form host:port; for example, "myhost:1234" parses to
          // host "myhost" and a Long 1234. A missing or malformed URL throws inside the try, and
          // the properties are kept as loaded.
          MessageFormat urlFormat = new MessageFormat( "{0}:{1,number,integer}" );
          try {
            Object [] objs = urlFormat.parse( providerUrl );
            String host = (String) objs[0];
            int jndiPort = ((Long) objs[1]).intValue();
            final int timeOutinMs = 20;

            // resolve the host to an address before pinging
            host = InetAddress.getByName(host).getHostAddress();

            // Only a probe that completes and reports failure makes the method return null; any
            // exception falls through to the properties.
            if (WindowsUtils.pingPort( host, (short) jndiPort, timeOutinMs )) {
                // check passed, use the properties
            }
            else
                return null;
          } catch (Throwable t) {
            // fall back to the properties as loaded
          }
      }

  }

  return jndiProps;
}


  /**
   * If no properties were loaded, the identity is not passed at all, because the InitialContext is
   * built from the null properties.
   */
  private static InitialContext getContext( String pServerName, SecurityIdentityItfc identity )
    throws javax.naming.NamingException
  {
    Properties jndiProps = getJndiProperties(pServerName);

    // in-VM: drop any credentials from the server's jndi.properties
    // and pass the identity instead
    if(jndiProps != null && identity != null) {
      jndiProps.remove(Context.SECURITY_PRINCIPAL);
      jndiProps.remove(Context.SECURITY_CREDENTIALS);
      jndiProps.put("jrun.naming.security.ServerIdentity", identity);
    }

    InitialContext ctx = new InitialContext(jndiProps);
    return ctx;
  }

  /**
   * A non-null username or password replaces the file's value individually. Both are ignored when
   * no properties were loaded, leaving the default JNDI environment.
   */
  private static InitialContext getContext( String pServerName, String username, String password )
    throws javax.naming.NamingException
  {
    InitialContext ctx = null;
    Properties jndiProps = getJndiProperties(pServerName);

    if(jndiProps != null) {
      if(username != null)
        jndiProps.put(Context.SECURITY_PRINCIPAL, username);
      if(password != null)
        jndiProps.put(Context.SECURITY_CREDENTIALS, password);
    }

    ctx = new InitialContext(jndiProps);

    return ctx;
  }

  /**
   * Passes nulls, so the credentials in the server's jndi.properties are used unchanged.
   */
  private static InitialContext getContext( String pServerName )
    throws javax.naming.NamingException
  {
    return getContext( pServerName, null, null );
  }

}
