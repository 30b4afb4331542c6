package solberel.iiop;

import com.sun.corba.ee.connection.EndPointInfo;
import com.sun.corba.ee.connection.GetEndPointInfoAgainException;
import com.sun.corba.ee.connection.ORBSocketFactory;
import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.internal.ior.IIOPAddress;
import com.sun.corba.ee.internal.ior.IIOPProfileTemplate;
import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509KeyManager;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import solberel.iiop.security.ConnectionContext;
import solberel.iiop.security.J2EEKeyManager;
import solberel.iiop.security.SecurityMechanismSelector;
import solberel.util.Trace;

import org.omg.CORBA.ORB;

/**
 * This class returns an SSL Socket based on the type of the EndPointInfo.
 */
public class IIOPSSLSocketFactory
    implements ORBSocketFactory, Serializable
{
    ////////////////////////////////////////////////////////////////////
    // Security Constants.
    ////////////////////////////////////////////////////////////////////
    private static final String SECURE_PROPERTIES = "security.properties";
    private static final  String CIPHER_SUITES = "enable.ciphersuites".intern();
    private static final String CLIENT_AUTH = "enable.clientauth".intern();
    private static final String SSL="SSL".intern();
    private static final String SSL_MUTUALAUTH="SSL_MUTUALAUTH".intern();
    //
    // Treat Persistent SSL and SSL to be the same just for now. When we start
    // caching SSL Sockets, then this will come into play.
    //
    private static final String PERSISTENT_SSL ="PERSISTENT_SSL".intern();
    private static final String CLEAR = "IIOP_CLEAR_TEXT".intern();
    private static final String clientStr = "true";

    private int sslPort = 0;

    ////////////////////////////////////////////////////////////////////
    // Instance variables.
    ///////////////////////////////////////////////////////////////////

    private SSLContext ctx = null;
    private String[] cipherSuites =null;
    private boolean clientAuth=false;
    private SecureRandom sr = new SecureRandom();

    /**
     * Builds the server-side TLS context. Any failure is printed and swallowed, so ctx can end up
     * assigned but never initialised, and the error then shows up only when a socket factory is
     * requested from it.
     */
    private void init()
    {
        try
        {
            // If the J2EE key manager factories have not been set prior
            // to this call, obtain the normal key store values.
            if (keyManagerFactory == null || trustManagerFactory == null)
            {
                // This runs before the static factories are read below. If either factory is still
                // null afterwards, kmf.getKeyManagers() or tmf.getTrustManagers() throws, and that
                // exception is caught and printed.
                SSLUtils.initKeyStore();
            }
            ctx =  SSLContext.getInstance("TLS");
            String ca = "false";

            // clientAuth comes only from this string; "false" parses to false, and a blank or null
            // value leaves the field unchanged.
            if (ca != null && !ca.trim().equals(""))
                clientAuth = new Boolean(ca).booleanValue();

            KeyManagerFactory kmf = keyManagerFactory;
            TrustManagerFactory tmf = trustManagerFactory;

            ctx.init(kmf.getKeyManagers(),
                   tmf.getTrustManagers(),
                   sr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


   /**
    * Converts a string to a String Array
    *
    * @param from string to be converted
    * @param separator separator
    * @return String[] array after the string has been parsed
    * separated by the separator
    */
   public static String[] stringToArray(String from, String separator)
   {
      // Null input gives a null result, not an empty array.
      if (from == null)
      {
         return null;
      }
      if (separator == null)
      {
         // A null separator means tokens are split on single spaces only.
         separator = " ";
      }
      StringTokenizer toks = new StringTokenizer(from, separator);
      // The array is sized from countTokens(), so every slot is filled. StringTokenizer skips runs
      // of separators, so no token is empty; for example "a, b,,c" with "," gives ["a", "b", "c"]
      // after trimming.
      String [] result = new String[toks.countTokens()];
      // The index advances inside the loop body, once per token read.
      for ( int i=0; toks.hasMoreTokens(); )
      {
         result[i++] = toks.nextToken().trim();
      }
      return result;
   }


    /**
     * Initialises the SSL context used for client side sockets.
     */
    private void clientInit()
    {
        try
        {
            // If the J2EE key manager factories have not been set prior
            // to this call, obtain the normal key store values.
            if (keyManagerFactory == null || trustManagerFactory == null)
            {
                SSLUtils.initKeyStore();
            }
            ctx =  SSLContext.getInstance("TLS");

            // Wrap the KeyManagers in J2EEKeyManager instances; the context
            // itself is initialised with the wrapped KeyManagers.
            KeyManagerFactory kmf = keyManagerFactory;
            TrustManagerFactory tmf = trustManagerFactory;

            // Each KeyManager must be an X509KeyManager. Otherwise the cast below throws
            // ClassCastException, which the catch block prints and swallows.
            KeyManager[] old = kmf.getKeyManagers();
            KeyManager[] mgrs = new J2EEKeyManager[old.length];

            for (int i = 0; i < old.length; i++)
            {
                if (Trace.iiop)
                    System.out.println("Setting J2EEKeyManager...");
                mgrs[i] = new J2EEKeyManager(
                              (X509KeyManager)old[i]);
            }

            ctx.init(mgrs,
                    tmf.getTrustManagers(),
                    sr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    ////////////////////////////////////////////////////////////////////
    // ORBSocketFactory Methods.
    ////////////////////////////////////////////////////////////////////

    /**
     * Create a server socket which NB handles all connections. Ideally,
     * we shd be having 2 ports. Port1 used only for clear text and Port2 used
     * only for SSL.
     */

    public ServerSocket createServerSocket (String type, int port)
        throws IOException
    {
        // Matching uses equals, so it is case-sensitive, and a null type throws
        // NullPointerException. Any type not listed here gets a plain ServerSocket.
        if ( type.equals (SSL_MUTUALAUTH)
            || type.equals (SSL)
            || type.equals (PERSISTENT_SSL)
            )
        {
            return createSSLServerSocket(type,port);
        }
        else
        {
            return new ServerSocket (port);
        }

    }

    private ServerSocket createSSLServerSocket(String type, int port)
                                    throws IOException
    {
        // The context is built on the first SSL server socket and reused afterwards. A later call
        // to setFactories has no effect once ctx is set.
        if ( ctx == null)
        {
            init();
        }
        SSLServerSocketFactory ssf = ctx.getServerSocketFactory();

        if ( Trace.iiop)
        {
            System.out.println("Creating server socket for :" + port);
            String cs[] = null;
            cs = ssf.getSupportedCipherSuites();
            for (int i = 0; i < cs.length; i++)
            {
                System.out.println("Cipher Suite: " + cs[i]);
            }
        }
        // The socket is already bound when the cipher suites and client-auth settings are applied.
        // If either step fails, the socket is not returned, and only the exception message is
        // carried in the IOException.
        ServerSocket ss = ssf.createServerSocket(port);
        // Specify the cipher suites which should be enabled.
        // Also, specify if the server should authenticate the client.
        try
        {
            if (cipherSuites != null)
            {
                if ( Trace.iiop)
                {
                    System.out.println("Enable client auth:" + clientAuth);
                    System.out.println("Enabling the following cipher suites:");
                    for (int x = 0; x < cipherSuites.length; x++)
                        System.out.println("Cipher Suite: " + cipherSuites[x]);
                }

                ((SSLServerSocket)ss).setEnabledCipherSuites(cipherSuites);

            }

            // Require client auth only for mutual-auth endpoints
            if (type.equals(SSL_MUTUALAUTH))
            {
                if ( Trace.iiop)
                    System.out.println("Setting Mutual auth");

                ((SSLServerSocket)ss).setNeedClientAuth(true);
            }
        }
        catch (Exception e)
        {
          if ( Trace.iiop)
            e.printStackTrace();
          throw new IOException (e.getMessage());
        }

        if ( Trace.iiop)
            System.out.println("Created server socket:" + ss);

        return ss;
    }

    /**
     * Return a subcontract specific view of the end point information.
     * Do any supplementation of the end point info found in the argument
     * object as is necessary
     */
    public EndPointInfo getEndPointInfo (ORB orb, IOR ior,
                                         EndPointInfo endPointInfo)
    {
        try
        {
            // Resolves which transport to use for the IOR's primary host. The result is kept
            // in a local variable, so concurrent calls on one factory do not interfere.
            String type = null;
            SecurityMechanismSelector selector = new SecurityMechanismSelector();
            IIOPProfileTemplate temp = ior.getProfile().getTemplate();

            IIOPAddress primary = temp.getPrimaryAddress();
            // The host is lower-cased so the same host always yields an identical endpoint string.
            String host = primary.getHost().toLowerCase();
            int port = 0;
            
            //
            // Create a connection context here and set the information
            // we have so far. 
            // 
            ConnectionContext ctx = new ConnectionContext();
            
            // A null result means the IOR offers no SSL endpoint to use.
            EndPointInfo info = selector.getSSLPort(ior,ctx);
            //
            // Set the selected ClientSecurityMech in the ConnectionContext.
            //
            selector.setClientConnectionContext(ctx);
           
            if (info == null)
            {
                // No SSL endpoint: use clear text on the primary address.
                type = CLEAR;
                port = primary.getPort();
            }
            else
            {
                type = info.getType();
                port = info.getPort();
            }
              
                
            if (Trace.iiop) {
                System.out.println ("Connection Context:"  + ctx);
                System.out.println ("ENDPOINT INFO:type=" + type
                                    + ",host=" + host
                                    + ", port=" + port);
            }
            // The endPointInfo argument is replaced by a new object, and that new object is what
            // ctx records.
            endPointInfo = new EndPointInfoImpl(type,host,port);
            ctx.setEndPointInfo(endPointInfo);
            return endPointInfo;
            
        }
        catch (Exception ex)
        {
               ex.printStackTrace();
               // Every failure, checked or not, reaches the ORB as a RuntimeException carrying
               // only the message.
               throw new RuntimeException (ex.getMessage());
        }
    }

    /**
     * Return a newly created socket, given the supplied endpoint information.
     */
    public Socket createSocket (EndPointInfo endPointInfo)
        throws IOException, GetEndPointInfoAgainException
    {
        try
        {
            String type = endPointInfo.getType();
            String host = endPointInfo.getHost();
            int port = endPointInfo.getPort();
            
            if (Trace.iiop)
                System.out.println ("createSocket("+ type +", "+ host +", "+port +")" );

            // SSL, SSL_MUTUALAUTH and PERSISTENT_SSL get an SSL socket here. Every other type
            // opens a plain Socket.
            if ((type.equals (SSL)) || (type.equals(SSL_MUTUALAUTH) )
                || (type.equals(PERSISTENT_SSL)))
            {
                return createSSLSocket(host,port);
            }
            else
            {
                if (Trace.iiop)
                    System.out.println("Creating CLEAR_TEXT socket for:" + port);
                return new Socket (host,port);
            }

        }
        catch (Exception ex)
        {
               if (Trace.iiop) ex.printStackTrace();
               // IOExceptions from connecting are converted to RuntimeException here as well, not
               // rethrown as IOException.
               throw new RuntimeException (ex.getMessage());
        }

    }

    private Socket createSSLSocket(String host, int port)
        throws IOException
    {
        SSLSocket socket = null;
        SSLSocketFactory factory = null;
        try
        {
            if ((clientStr != null) && (clientStr.equals("true")))
            {
                // ctx is shared with the server side. If init() already ran, clientInit() is
                // skipped, and client sockets use the server context.
                if ( ctx == null)
                    clientInit();

                factory = ctx.getSocketFactory();

            }
            else
                factory = (SSLSocketFactory)
                                    SSLSocketFactory.getDefault();
            if ( Trace.iiop)
                System.out.println("Creating SSL Socket for host:" + host
                                    + " port:" + port);
            socket = (SSLSocket) factory.createSocket(host,port);
        }
        catch (Exception e)
        {
          if ( Trace.iiop)
            e.printStackTrace();
          throw new IOException (e.getMessage());
        }
        return socket;
    }

    /**
     * The factories are static, so they apply to every instance. They must be set before the first
     * context is built, because ctx is cached once created.
     */
    public static void setFactories(KeyManagerFactory k, TrustManagerFactory t)
    {
        keyManagerFactory = k;
        trustManagerFactory = t;
    }

    /**
     * Used when setting up an SSL connection to retrieve client and server
     * certificates from a user-defined KeyManagerFactory instance.
     */
    private static KeyManagerFactory keyManagerFactory = null;

    /**
     * Used when setting up an SSL connection to obtain the trust managers
     * that verify peer certificates, from a user-defined
     * TrustManagerFactory instance.
     */
    private static TrustManagerFactory trustManagerFactory = null;

}
