package jrun.jsp;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Path and name helpers shared by the engine, the translators and the file servlet.
 */
public class Utils {

  /**
   * Turns a page path into a Java identifier that names the page class and its work files. A '/'
   * becomes "__", letters and digits stay, and every other character becomes '_' with its code in
   * hex: "/a/b.jsp" gives "jrun__a__b_2ejsp".
   */
  public static String getPageClassName(String pagePath) {
    // The "jrun" prefix makes the name start with a letter even when the path begins with a digit
    // or '/'.
    StringBuffer sb = new StringBuffer("jrun");
    for (int i = 0; i < pagePath.length(); i++) {
      char c = pagePath.charAt(i);
      // The mapping is one-to-one. '_' itself is escaped as "_5f", so distinct paths give distinct
      // names.
      if (c == '/')
        sb.append("__");
      else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
        sb.append(c);
      else if (c < 0x100) {
        sb.append('_');
        // Pads to two hex digits, so '\t' (0x09) gives "_09" and '.' (0x2e) gives "_2e".
        if (c < 0x10) sb.append('0');
        sb.append(Integer.toHexString(c));
      } else {
        // Pads to four hex digits and keeps the last four, so 0x3b1 gives "0003b1", then "03b1",
        // then "_u03b1". Since 'u' is not a hex digit, "_u" cannot be mistaken for the two-digit
        // form.
        String hex = "000" + Integer.toHexString(c);
        sb.append("_u").append(hex.substring(hex.length() - 4));
      }
    }
    return sb.toString();
  }

  public static String expandURI(String parent, String uri) {
    return jrun.jsp.compiler.Utils.expandURI(parent, uri);
  }

  public static String canonicalizeURI(String uri) {
    return jrun.jsp.compiler.Utils.canonicalizeURI(uri);
  }

  /**
   * The path of the page a request is for: the included servlet path and path info during an
   * include, else the request's own.
   */
  public static String getJSPPath(HttpServletRequest req) {
    String servletPath = (String) req.getAttribute("javax.servlet.include.servlet_path");
    String pathInfo;
    // The include attribute is set only during an include. The request's own paths would then name
    // the including page.
    if (servletPath != null) {
      pathInfo = (String) req.getAttribute("javax.servlet.include.path_info");
    } else {
      servletPath = req.getServletPath();
      pathInfo = req.getPathInfo();
    }
    // A null path info leaves the servlet path alone.
    return pathInfo == null ? servletPath : servletPath + pathInfo;
  }

  /**
   * Value of one parameter of a header, e.g. "charset" of "text/html; charset=UTF-8"; null when
   * absent.
   */
  public static String getHeaderParameter(String headerValue, String name) {
    if (headerValue == null)
      return null;
    String[] parts = headerValue.split(";");
    // Starts at 1 because parts[0] is the header value itself, e.g. "text/html".
    for (int i = 1; i < parts.length; i++) {
      String part = parts[i].trim();
      int eq = part.indexOf('=');
      // Parts without '=' are skipped. The name compares case-insensitively, and the first match
      // wins.
      if (eq != -1 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
        String value = part.substring(eq + 1).trim();
        // Strips one pair of surrounding quotes. A lone '"' stays as it is, and "charset=" gives
        // "" rather than null.
        if (value.length() > 1 && value.charAt(0) == '"' && value.endsWith("\""))
          value = value.substring(1, value.length() - 1);
        return value;
      }
    }
    return null;
  }

  /**
   * Last modification time of a resource of the web application, or -1 when it is absent.
   */
  public static long getLastModified(ServletContext sc, String path) throws IOException {
    URL url = sc.getResource(path);
    if (url == null)
      return -1;
    // A file URL is read from disk without opening a connection.
    if ("file".equals(url.getProtocol())) {
      try {
        // toURI fails on a URL that is not a valid URI. File(URI) rejects a URI with an authority,
        // query or fragment. Both fall back to the raw path, where a missing file gives 0, as
        // File.lastModified returns.
        File f = new File(url.toURI());
        // Checked explicitly because File.lastModified gives 0, not -1, for a missing file.
        return f.exists() ? f.lastModified() : -1;
      } catch (URISyntaxException use) {
        return new File(url.getPath()).lastModified();
      } catch (IllegalArgumentException iae) {
        return new File(url.getPath()).lastModified();
      }
    }
    URLConnection uc = url.openConnection();
    // Without caches the value is read fresh on every call.
    uc.setUseCaches(false);
    // Gives 0 when the connection does not know the time.
    long lastModified = uc.getLastModified();
    // Closing the stream releases what the connection opened. For a missing resource this throws
    // IOException.
    uc.getInputStream().close();
    return lastModified;
  }
}
