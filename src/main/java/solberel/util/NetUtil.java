/*
 * Helpers for IPv4 address handling in access checks. getIpAsInt and getMaskAsInt parse addresses
 * and masks into ints, with validateHostIp screening masks, and isSocketAccessAllowed compares the
 * network parts of two addresses under a mask. resolveIP and getActualIP map loopback names and
 * addresses to the host's own address. An overload of the access check works on IPv6Holder values.
 */
package solberel.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * NetUtil provides utilitly functions for manipulating network addresses.
 *
 */

public class NetUtil {
    
    public static final String LOCAL_HOST = "localhost"; 
    public static final String LOCAL_IP = "127.0.0.1";
    public static final String LOCAL_IPv6 = "[0:0:0:0:0:0:0:1]";
    public static final String LOCAL_IPv6_SHORT = "[::1]";
    
    public static final String DEFAULT_MASK = "255.255.255.0";
    public static final String DEFAULT_MASKv6 = "[ffff:ffff:ffff:ffff:0:0:0:0]";
    /**
     * 127 << 24 | 1, the int that getIpAsInt produces for the loopback address.
     */
    public static final int INT_VALUE_127_0_0_1 = 2130706433;

    public NetUtil() {
    }

    public static String resolveIP(String name) throws UnknownHostException {

            InetAddress _netAddress = null;

            /* optimize the most common case of localhost */
            if ( (name == null) ||
                 name.equalsIgnoreCase(LOCAL_HOST) ||
                 name.equalsIgnoreCase(LOCAL_IP) || 
                 name.equalsIgnoreCase(LOCAL_IPv6) || 
                 name.equalsIgnoreCase(LOCAL_IPv6_SHORT)
                 ) {
                 // Null and loopback forms resolve to the machine's own address, not to the
                 // loopback address.
                 _netAddress = InetAddress.getLocalHost();
            }
            else {
                _netAddress = InetAddress.getByName(name);
            }
            
            return _netAddress.getHostAddress();
    }
    
    public static String getActualIP(String ip) throws UnknownHostException {
        // Matching here is exact and case-sensitive, and "localhost" is not included.
        if ((ip.equals(LOCAL_IP)) ||
            (ip.equals(LOCAL_IPv6)) ||
            (ip.equals(LOCAL_IPv6_SHORT)))
        {
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        return ip;
    }
    
    public static int getIpAsInt(String ipAddress)
    {
        int _ipIntValue = 0;
        StringTokenizer _st = new StringTokenizer(ipAddress,".",false);
        while ( _st.hasMoreTokens() )
        {
            String _currToken = _st.nextToken(); 
            int _currInt = 0;
            if ( _ipIntValue > 0 )
            {
                _ipIntValue <<= 8;
            }   
            _currInt = Integer.parseInt(_currToken);
            _ipIntValue += _currInt;
        }
        return _ipIntValue;
    }

    public static boolean isSocketAccessAllowed(
        int localIp,
        int soketIp,
        int mask
    )
    {   
        boolean _retVal = false;
        
        if ( 
            (soketIp == INT_VALUE_127_0_0_1 ) ||
            ((localIp & mask ) == (soketIp & mask))
        )
        {
            _retVal = true;
        }
        
        return _retVal;
    }
    
    public static boolean isSocketAccessAllowed(
        IPv6Holder localIp,
        IPv6Holder socketIp,
        IPv6Holder mask
    )
    {   
        boolean _retVal = false;
        
        // There is no loopback exemption here; only the masked addresses are compared.
        if ( localIp.applyMask(mask).equals(socketIp.applyMask(mask)) )
        {
            _retVal = true;
        }
        
        return _retVal;
    }
    
    public static int getMaskAsInt(String mask)
    {   
        int resultIP = 0;
        // An invalid mask is reported on standard output and replaced by DEFAULT_MASK.
        if (!validateHostIp(mask))
        {
         System.out.println(RB.getString(NetUtil.class,"NetUtil.InavlidMask",mask));
         mask = DEFAULT_MASK;
        }    
        resultIP = getIpAsInt(mask);          
        
        return resultIP;
    }
    
    public static boolean validateHostIp(String host) {
        boolean _retVal = false;
        if (host == null) return false;
        // hitdots counts completed segments, including the last one, which has no dot after it;
        // exactly four are required.
        int hitdots = 0;
        char data[] = host.toCharArray();
        try {
            int i = 0;
            segments:
            while (i < data.length) {
                int b = 0;
                char c = data[i];
                // each segment needs at least one digit
                while (c >= '0' && c <= '9') {
                    b = b*10 + (c - '0');
                    if (++i < data.length) {
                        c = data[i];
                        if (c != '.')
                            continue;
                    }
                    if (b > 255) {
                        throw new Exception("internal invalid host");
                    }
                    hitdots++;
                    i++;
                    continue segments;
                }
                // Reached when a segment starts with a non-digit or is empty, as in "1..2.3".
                throw new Exception("internal invalid host");
            }
            if (hitdots != 4) {
                throw new Exception("internal invalid host");
            }
            _retVal = true;
        } catch (Exception ex) {
            _retVal = false;
        }
        return _retVal;
    }   
}
