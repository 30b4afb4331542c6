package solberel.util;

import java.util.Hashtable;

/**
 * Locale2Charset is a very simple utility class which returns character sets
 * when given a locale. Simply put, it is a map.  As such, it does not support
 * the parsing of accept-language.  No validation of the locale is
 * performed and any character sets that are found are blindly returned.
 *
 */
public class Locale2Charset {
  /**
   * Keys are lowercase, hyphen-separated locale strings, so a lookup for "en_US" or "EN-US" finds
   * nothing.
   */
  private static Hashtable map = new Hashtable();
  static {
    map.put("en", new String[] {"iso-8859-1"});
    map.put("en-us", new String[] {"iso-8859-1"});
    map.put("zh-tw", new String[] {"big5"});
    // Where several charsets are listed, they are kept in this order in the returned array.
    map.put("ja", new String[] {"shift_jis", "iso-2022-jp", "euc-jp"});
    map.put("ar", new String[] {"iso-8859-6"});
    map.put("be", new String[] {"iso-8859-5"});
    map.put("bg", new String[] {"iso-8859-5"});
    map.put("ca", new String[] {"iso-8859-1"});
    map.put("cs", new String[] {"iso-8859-2"});
    map.put("da", new String[] {"iso-8859-1"});
    map.put("de", new String[] {"iso-8859-1"});
    map.put("el", new String[] {"iso-8859-7"});
    map.put("es", new String[] {"iso-8859-1"});
    map.put("et", new String[] {"iso-8859-1"});
    map.put("fi", new String[] {"iso-8859-1"});
    map.put("fr", new String[] {"iso-8859-1"});
    map.put("he", new String[] {"iso-8859-8"});
    map.put("hr", new String[] {"iso-8859-2"});
    map.put("hu", new String[] {"iso-8859-2"});
    map.put("is", new String[] {"iso-8859-1"});
    map.put("it", new String[] {"iso-8859-1"});
    map.put("iw", new String[] {"iso-8859-8"});
    map.put("ko", new String[] {"euc-kr"});
    map.put("lt", new String[] {"iso-8859-2"});
    map.put("lv", new String[] {"iso-8859-2"});
    map.put("mk", new String[] {"iso-8859-5"});
    map.put("nl", new String[] {"iso-8859-1"});
    map.put("no", new String[] {"iso-8859-1"});
    map.put("pl", new String[] {"iso-8859-2"});
    map.put("pt", new String[] {"iso-8859-1"});
    map.put("ro", new String[] {"iso-8859-2"});
    map.put("ru", new String[] {"iso-8859-5"});
    map.put("sh", new String[] {"iso-8859-5"});
    map.put("sk", new String[] {"iso-8859-2"});
    map.put("sl", new String[] {"iso-8859-2"});
    map.put("sq", new String[] {"iso-8859-2"});
    map.put("sr", new String[] {"iso-8859-5"});
    map.put("sv", new String[] {"iso-8859-1"});
    map.put("tr", new String[] {"iso-8859-9"});
    map.put("uk", new String[] {"iso-8859-5"});
    map.put("zh", new String[] {"gb2312"});
    // These names are Java charset aliases rather than MIME names, unlike the other entries.
    map.put("th", new String[] {"tis-620", "MS874", "Cp874", "Cp838"});
    map.put("hi", new String[] {"utf-8"});
  }

  /**
   * Given a locale, return one or more character sets.  If the locale cannot
   * be found specifically, only the language is used to attempt to find a
   * character set.  Null is returned if neither the locale or language can
   * be found.
   *
   * @param	code	The locale string, e.g. "en-us".
   *
   * @return	The MIME character set names corresponding to the given locale.
   */
  public static String[] lookup(String code) {
    // The returned array is the shared one held in the map, so changing it affects later lookups.
    // A null code throws a NullPointerException.
    String[] charsets = (String[])map.get(code);
    // Fall back to the language part of the locale
    if (charsets == null) {
      // Only the part before the first hyphen is tried. For example, "zh-cn" is not listed, so it
      // falls back to "zh" and returns gb2312, while "zh-tw" matches directly and returns big5.
      int idx = code.indexOf("-");
      if (idx != -1) {
        code = code.substring(0, idx);
        charsets = (String[])map.get(code);
      }
    }
    return charsets;
  }
}
