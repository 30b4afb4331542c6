package solberel.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/** Utility class used for handling IP's for IPv4/6 compliance
 */
public class IPUtil {

    /**
    * Guards the lazy initialization of localhost.
    */
    private static Object lock = new Object();
    private static String localhost;
    private static final String LOCAL_IP = "127.0.0.1";
    /**
     * Held in brackets so it can be used directly as the host part of a URL.
     */
    private static final String LOCAL_IPv6 = "[0:0:0:0:0:0:0:1]";

    /** Returns the IPAddress that gets associated with localhost.
     * This is used as a replacement for Java's InetAddress.getLocalHost().getHostAddress()
     * method which is of (OS && JDK) dependent.
     * @return host address
     */
    public static final String getLocalHostAsNumber() {
        // Double-checked lazy init; the value is computed at most once while the lock is held and
        // then cached for the life of the class.
        if (localhost == null) {
            synchronized (lock) {
                if (localhost == null) {
                    try {
                        //Check if the Inet6address class is present.
                        if(!isIPv6Available()) {
                            localhost = LOCAL_IP;
                            return localhost;
                        }
                        //if yes(IPv6 present), look up all addresses of localhost.
                        InetAddress[] addrs = InetAddress.getAllByName("localhost");
                        for(int i = 0; i < addrs.length; i++) {
                            //if an Inet4address is found, default to the IPv4 one.
                            if(addrs[i] instanceof Inet4Address) {
                                localhost = LOCAL_IP;
                                return localhost;
                            }
                        }
                        //no IPv4 address found, use the IPv6 loopback
                        localhost = LOCAL_IPv6;
                    } catch (UnknownHostException ex) {
                        // When "localhost" cannot be resolved, the type of the host's own address
                        // decides, and a second failure falls back to IPv4.
                        try {
                            InetAddress addr = InetAddress.getLocalHost();
                            if(addr instanceof Inet6Address) {
                                localhost = LOCAL_IPv6;
                            } else {
                                localhost = LOCAL_IP;
                            }
                        } catch(UnknownHostException ex1){
                            localhost = LOCAL_IP;
                        }
                    }
                }
            }
        }
        return localhost;
    }

    /** Checks if the incoming Inet address was of Inet6address class
     * @param addr the address to check
     * @return  boolean
     */
    public static boolean isIPv6Address(InetAddress addr) {
        if (isIPv6Available()) {
            if(addr instanceof Inet6Address) {
                return true;
            }
        }
        return false;
    }

    /** Checks if IPv6 addresses is available.
     * @return true if the Inet6Address class is present
     */
    public static boolean isIPv6Available() {
        try{
            //Do a lookup for a class presence for Inet6Address
            Class.forName("java.net.Inet6Address");
            return true;
        }catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**  Return the actual host name for an input string of the form a.b.com:port where it could be an IPv6 field.
      *  This method attempts to create a new URL for the string and utilize its getHost()
      */
    public static String getHost(String hostcolonport){
        try{
              //If there is no protocol field, pick an arbitray one so we can create a valid url.
              URL url = new URL("http://"+hostcolonport);
              return url.getHost();
        }catch(MalformedURLException muex){
               return hostcolonport;
        }
    }

    public static int getPort(String hostcolonport){
        try{
              //If there is no protocol field, pick an arbitray one so we can create a valid url.
              URL url = new URL("http://"+hostcolonport);
              // Returns -1 both when no port is given and when the string cannot be parsed.
              return url.getPort();
        }catch(MalformedURLException muex){
               return -1;
        }
    }

    public static String getHostAddress(InetAddress inetAddr) {
        String url = inetAddr.getHostAddress();
        if(inetAddr instanceof Inet6Address) {
            // IPv6 literals are bracketed so that a following ":port" is unambiguous.
            url = "["+url+"]";
        }
        return url;
    }
 }
