package jrun.naming;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class NamingParser
    implements NameParser, Serializable
{
    /**
     * Names are split on "/", read left to right and compared case-sensitively. For example, "a/b"
     * has the components "a" and "b".
     */
    private static Properties syntax = new Properties();

    private static Map names;

    static {
	syntax.put("jndi.syntax.direction", "left_to_right");
	syntax.put("jndi.syntax.ignorecase", "false");
	syntax.put("jndi.syntax.separator", "/");

        names = new WeakHashMap();
    }

    public NamingParser() {
    }
    
    public Name parse(String name)
	throws NamingException
    {
        // Parsed results are cached by string, so equal strings share one parsed Name
        // while the entry lives, and each caller receives its own copy. WeakHashMap drops an entry
        // once its key string is otherwise unreachable.
        Name result;
        synchronized (names) {
            result = (Name) names.get(name);
            if (result == null) {
                result = new CompoundName(name, syntax);
                names.put(name, result);
            }
        }
	return (Name) result.clone();
    }

    public String parse(Name name)
	throws NamingException
    {
        if (name instanceof CompoundName) {
            return ((CompoundName) name).toString();
        }
        // Any Name that is not a CompoundName yields the empty string.
        return "";
    }
}
