/*
 * Holds an IP address as raw bytes in network byte order, built by resolving a string through
 * InetAddress or from given bytes, and lets callers mask it with a bytewise AND and compare
 * holders by byte content.
 */
package solberel.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv6Holder {
    private final byte[] ipv6Bytes;

    /**
     * The bytes making up the IPv6 address are stored in network byte order
     */
    public IPv6Holder(String ipv6addr) throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(ipv6addr);
        //the returned bytes are stored in network byte order
        ipv6Bytes = addr.getAddress();
    }

    public IPv6Holder(byte[] bytes) {
        ipv6Bytes = bytes;
    }

    public static IPv6Holder defaultIPv6Mask() {
        try {
            // The mask keeps the first eight bytes (64 bits) and zeroes the last eight; if the
            // lookup fails, callers get null.
            return new IPv6Holder("[ffff:ffff:ffff:ffff:0:0:0:0]");
        } catch(UnknownHostException ex) {
            return null;
        }
    }

    public IPv6Holder applyMask(IPv6Holder maskAddr) {
        byte[] maskBytes = maskAddr.getBytes();
        // The result is always 16 bytes, so both this address and the mask need at least 16 bytes.
        // For example, 0x2a & 0xff gives 0x2a, and any byte & 0x00 gives 0.
        byte[] newBytes = new byte[16];
        for(int i = 0; i < newBytes.length; i++){
            newBytes[i] = (byte)(ipv6Bytes[i] & maskBytes[i]);
        }
        return new IPv6Holder(newBytes);
    }

    public boolean equals(Object obj) {
        if(obj instanceof IPv6Holder) {
            boolean equal = true;
            byte[] otherBytes = ((IPv6Holder)obj).getBytes();
            for(int i = 0; i < otherBytes.length; i++){
                if(ipv6Bytes[i] != otherBytes[i]) {
                    equal = false;
                    break;
                }
            }
            return equal;
        }
        return false;
    }

    public byte[] getBytes() {
        // The internal array itself is returned, so writes to it change this holder.
        return ipv6Bytes;
    }
}
