package solberel.util;

/**
 * Encodes a path for a URL: characters other than letters, digits, <code>/ . - _ * ~</code> are
 * written as <code>%xy</code> of their UTF-8 bytes. The reverse of {@link GeneralizedURLDecoder}.
 */
public class GeneralizedURLEncoder {

  public static String encode(String s) {
    // A null path gives null rather than an exception.
    if (s == null)
      return null;
    return StringURIUtil.encode(s, "/.-_*~");
  }
}
