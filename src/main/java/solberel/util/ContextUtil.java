package solberel.util;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * A few utility methods for the Context object.
 */
public class ContextUtil {
    /**
     * Look up or create all the subcontexts and then bind the actual object
     *
     * @param context The Context to use
     * @param nameString The String object name
     * @param value The object to bind
     * @throws NamingException if a naming exception is encountered
     */
    public static void bind(Context context, String nameString,
                            Object value) throws NamingException {
        if (Trace.jndi) {
            Trace.trace("Binding " + nameString + " to " + value +
                        " with context class loader = " + Thread.currentThread().getContextClassLoader());
        }

        // The property is forced to "true" for the duration of the call and restored in finally,
        // even when binding fails.
        String origVal = System.getProperty("jrun.naming.local", "false");
        System.setProperty("jrun.naming.local", "true");
        try {
            Name name = context.getNameParser("").parse(nameString);

            // Every component but the last is looked up, or created when missing, so "a/b/x"
            // creates a and b as needed.
            while(name.size() > 1) {
                String contextName = name.get(0);

                try {
                    context = (Context)context.lookup(contextName);
                }
                catch(NameNotFoundException nameNotFoundException) {
                    context = context.createSubcontext(contextName);
                }

                name = name.getSuffix(1);
            }

            context.bind(name.get(0), value);
        }
        finally {
            // Restores the earlier value, or "false" if none was set, so the property is left set
            // afterwards; concurrent callers share this system property.
            System.setProperty("jrun.naming.local", origVal);
        }
    }


    /**
     * Look up or create all the subcontexts and then rebind the actual object
     *
     * @param context The Context to use
     * @param nameString The String object name
     * @param value The object to bind
     * @throws NamingException if a naming exception is encountered
     */
    public static void rebind(Context context, String nameString, Object value) throws NamingException {
        if (Trace.jndi) {
            Trace.trace("Rebinding " + nameString + " to " + value +
                        " with context class loader = " + Thread.currentThread().getContextClassLoader());
        }

        String origVal = System.getProperty("jrun.naming.local", "false");
        System.setProperty("jrun.naming.local", "true");
        try {
            Name name = context.getNameParser("").parse(nameString);

            while(name.size() > 1) {
                String contextName = name.get(0);

                try {
                    context = (Context)context.lookup(contextName);
                }
                catch(NameNotFoundException nameNotFoundException) {
                    context = context.createSubcontext(contextName);
                }

                name = name.getSuffix(1);
            }

            // Rebind replaces an existing binding of the last component instead of failing.
            context.rebind(name.get(0), value);
        }
        finally {
            System.setProperty("jrun.naming.local", origVal);
        }
    }

    public static void unbind(Context context, String nameString)
         throws NamingException {
        if (Trace.jndi) {
            Trace.trace("Unbinding " + nameString +
                        " with context class loader = " + Thread.currentThread().getContextClassLoader());
        }

        String origVal = System.getProperty("jrun.naming.local", "false");
        System.setProperty("jrun.naming.local", "true");
        try {
            Name name = context.getNameParser("").parse(nameString);

            while(name.size() > 1) {
                String contextName = name.get(0);

                try {
                    context = (Context)context.lookup(contextName);
                }
                catch(NameNotFoundException nameNotFoundException) {
                    // Missing intermediate contexts are created even though this call only removes
                    // a binding.
                    context = context.createSubcontext(contextName);
                }

                name = name.getSuffix(1);
            }

            context.unbind(name.get(0));
        }
        finally {
            System.setProperty("jrun.naming.local", origVal);
        }
    }
}
