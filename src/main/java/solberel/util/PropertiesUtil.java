package solberel.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for property sets and for texts that name properties.
 */
public class PropertiesUtil
{
    /**
     * Expands the variables of a text: <code>{name}</code> and <code>${name}</code> take the value
     * of name in vars, <code>{date pattern}</code> formats date (or now) with the
     * SimpleDateFormat pattern. Variables with no value are left as they are.
     *
     * @param text the text, or null (gives null)
     * @param date the date for {date ...}, or null for now
     * @param vars the values by name, or null
     */
    public static String expandDynamicVariables(String text, Date date, Map vars)
    {
        if (text == null)
            return null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('{', i);
            // Without a later closing brace, the rest of the text is copied as it is.
            int close = open < 0 ? -1 : text.indexOf('}', open);
            if (close < 0) {
                sb.append(text.substring(i));
                break;
            }
            // A $ just before the brace belongs to the variable and is dropped with it: "${a}"
            // with a=1 gives "1".
            boolean dollar = open > i && text.charAt(open - 1) == '$';
            sb.append(text.substring(i, dollar ? open - 1 : open));
            String name = text.substring(open + 1, close);
            Object value = null;
            if (name.startsWith("date ")) {
                try {
                    // An invalid pattern gives no value, so the {date ...} text stays in the
                    // output.
                    value = new SimpleDateFormat(name.substring(5)).format(date != null ? date : new Date());
                } catch (IllegalArgumentException e) {
                }
            } else if (vars instanceof Properties) {
                // getProperty is used so that the defaults of a Properties object are seen.
                value = ((Properties) vars).getProperty(name);
            } else if (vars != null) {
                value = vars.get(name);
            }
            if (value != null)
                sb.append(value);
            else
                sb.append(text.substring(dollar ? open - 1 : open, close + 1));
            // Names do not nest: in "{a{b}" the name is "a{b".
            i = close + 1;
        }
        return sb.toString();
    }

    /**
     * The properties whose keys start with prefix and a dot, under their keys without that
     * start, in the order of props' keys: "jdbc.mydb.url" under the prefix "jdbc" gives "mydb.url".
     */
    public static OrderedProperties getChildren(Properties props, String prefix)
    {
        OrderedProperties children = new OrderedProperties();
        String start = prefix + ".";
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // A key that is just the prefix and a dot, with nothing after it, is skipped.
            if (key.startsWith(start) && key.length() > start.length())
                children.setProperty(key.substring(start.length()), props.getProperty(key));
        }
        return children;
    }
}
