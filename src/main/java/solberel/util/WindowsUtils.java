package solberel.util;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Operating-system checks.
 */
public class WindowsUtils
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Whether something accepts connections on the port within the timeout. */
    public static boolean pingPort(String host, short port, int timeoutMs)
    {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port & 0xffff), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }
}
