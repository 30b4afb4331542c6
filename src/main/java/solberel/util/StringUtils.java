package solberel.util;

/**
 * String helpers: SQL quoting, substitution, header and HTML text.
 */
public class StringUtils
{
    /** Encloses s in double quotes, as an SQL identifier. */
    public static String surroundWithQuotes(String s)
    {
        return "\"" + s + "\"";
    }

    /** Encloses s in single quotes. */
    public static String surroundWithSingleQuotes(String s)
    {
        return "'" + s + "'";
    }

    /** Doubles each single quote, for use inside an SQL string literal. */
    public static String escapeApostrophe(String s)
    {
        return s == null ? null : substitute(s, "'", "''");
    }

    /** NULL for null, else s as an SQL string literal. */
    public static String quoteIfNotNull(String s)
    {
        return s == null ? "NULL" : surroundWithSingleQuotes(escapeApostrophe(s));
    }

    public static String upperCaseFirstInitial(String s)
    {
        if (s == null || s.length() == 0)
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Replaces every occurrence of from in s by to. */
    public static String substitute(String s, String from, String to)
    {
        if (s == null || from == null || from.length() == 0)
            return s;
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /** Collapses each run of the character c into one. */
    public static String removeDuplicates(String s, char c)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != c || i == 0 || s.charAt(i - 1) != c)
                sb.append(ch);
        }
        return sb.toString();
    }

    /** The value of a header without its parameters: "text/html; charset=x" gives "text/html". */
    public static String stripParamsFromHeader(String header)
    {
        if (header == null)
            return null;
        int i = header.indexOf(';');
        return (i < 0 ? header : header.substring(0, i)).trim();
    }

    /** Replaces the characters that HTML gives meaning to by their entities. */
    public static String entitizeHtml(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Whether value matches pattern, ignoring case; in the pattern <code>*</code> stands for any
     * run of characters and <code>?</code> for any one character.
     */
    public static boolean matchString(String pattern, String value)
    {
        if (pattern == null || value == null)
            return false;
        return match(pattern.toLowerCase(), 0, value.toLowerCase(), 0);
    }

    private static boolean match(String p, int pi, String v, int vi)
    {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                for (int i = vi; i <= v.length(); i++)
                    if (match(p, pi + 1, v, i))
                        return true;
                return false;
            }
            if (vi >= v.length() || (c != '?' && c != v.charAt(vi)))
                return false;
            pi++;
            vi++;
        }
        return vi == v.length();
    }
}
