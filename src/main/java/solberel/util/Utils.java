package solberel.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet helpers.
 */
public class Utils
{
    /**
     * The absolute form of a redirect location: a URL with a scheme stays as it is, a path that
     * starts with a slash gets the request's scheme, host and port, and any other path is taken
     * relative to the request's URI.
     */
    public static String calculateFullURL(String url, HttpServletRequest request)
    {
        if (url == null || url.indexOf("://") > 0 && url.indexOf("://") < indexOfAny(url, "/?#"))
            return url;
        StringBuffer full = new StringBuffer();
        String scheme = request.getScheme();
        int port = request.getServerPort();
        full.append(scheme).append("://").append(request.getServerName());
        if (!(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)))
            full.append(':').append(port);
        if (url.startsWith("/")) {
            full.append(url);
        } else {
            String uri = request.getRequestURI();
            full.append(uri.substring(0, uri.lastIndexOf('/') + 1)).append(url);
        }
        return full.toString();
    }

    private static int indexOfAny(String s, String chars)
    {
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(s.charAt(i)) >= 0)
                return i;
        return s.length();
    }
}
