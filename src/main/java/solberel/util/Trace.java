package solberel.util;

import java.util.StringTokenizer;

/**
 * Trace switches. The system property <code>jrun.trace</code> lists the areas to trace, separated
 * by commas (for example <code>-Djrun.trace=ejb,iiop</code>); <code>all</code> turns every area on.
 * The flags are set once, when this class loads.
 */
public class Trace
{
    public static boolean all;
    public static boolean appclient;
    public static boolean classloader;
    public static boolean cluster;
    public static boolean clusterjrpp;
    public static boolean clustertrn;
    public static boolean debug;
    public static boolean deploy;
    public static boolean ejb;
    public static boolean iiop;
    public static boolean invoke;
    public static boolean jca;
    public static boolean jdbc;
    public static boolean jmscc;
    public static boolean jmscore;
    public static boolean jmswrapper;
    public static boolean jmsxa;
    public static boolean jndi;
    public static boolean mdbinvoke;
    public static boolean persistence;
    public static boolean security;
    public static boolean servlet;
    public static boolean usrtrn;
    public static boolean websecurity;
    public static boolean xml;

    static {
        String areas = System.getProperty("jrun.trace", "");
        all = ("," + areas + ",").indexOf(",all,") >= 0;
        StringTokenizer st = new StringTokenizer(areas, ", ");
        java.lang.reflect.Field[] fields = Trace.class.getFields();
        while (st.hasMoreTokens()) {
            String area = st.nextToken();
            for (int i = 0; i < fields.length; i++) {
                try {
                    if (all || fields[i].getName().equals(area))
                        fields[i].setBoolean(null, true);
                } catch (IllegalAccessException e) {
                }
            }
        }
    }

    /** Prints one trace line on the console. */
    public static void trace(String message)
    {
        System.out.println("[trace] " + Thread.currentThread().getName() + ": " + message);
    }
}
