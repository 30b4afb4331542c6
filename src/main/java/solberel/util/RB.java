package solberel.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup. Each package keeps its messages in <code>&lt;package&gt;/resource.properties</code>;
 * a key is looked up in the bundle of the owner's package, then in those of its superclasses'
 * packages. Arguments fill <code>{0}</code>, <code>{1}</code>... placeholders; an apostrophe is a
 * plain character. A missing bundle or key gives the key followed by its arguments: RB never throws.
 */
public class RB
{
    /** Bundles by "base name/loader/locale"; a missing bundle is kept as the key mapped to itself. */
    private static Map bundles = new HashMap();

    private String bundlePath;

    /**
     * @param bundlePath the bundle's resource path without extension, for example
     *        "solberel/kernel/resource"
     */
    public RB(String bundlePath)
    {
        this.bundlePath = bundlePath;
    }

    public String getString(String key)
    {
        // This form always uses RB's own loader and the default locale. The slashes of the path
        // become dots for ResourceBundle.
        String s = lookup(bundlePath.replace('/', '.'), RB.class.getClassLoader(), Locale.getDefault(), key);
        return s != null ? s : key;
    }

    public static String getString(Object owner, String key)
    {
        return message(owner, key, Locale.getDefault(), null);
    }

    public static String getString(Object owner, String key, Object arg0)
    {
        // A Locale as the only argument chooses the language, and a missing message then gives the
        // bare key.
        if (arg0 instanceof Locale)
            return message(owner, key, (Locale) arg0, new Object[] {arg0});
        return message(owner, key, Locale.getDefault(), new Object[] {arg0});
    }

    public static String getString(Object owner, String key, Object arg0, Object arg1)
    {
        return message(owner, key, Locale.getDefault(), new Object[] {arg0, arg1});
    }

    public static String getString(Object owner, String key, Object arg0, Object arg1, Object arg2)
    {
        return message(owner, key, Locale.getDefault(), new Object[] {arg0, arg1, arg2});
    }

    public static String getString(Object owner, String key, Object arg0, Object arg1, Object arg2,
                                   Object arg3)
    {
        return message(owner, key, Locale.getDefault(), new Object[] {arg0, arg1, arg2, arg3});
    }

    public static String getString(Object owner, String key, Object arg0, Object arg1, Object arg2,
                                   Object arg3, Object arg4)
    {
        return message(owner, key, Locale.getDefault(), new Object[] {arg0, arg1, arg2, arg3, arg4});
    }

    /**
     * The message of a translatable object: the key is the object's class name without its
     * package, and <code>{name}</code> placeholders take the values of its public getters.
     */
    public static String getString(Object owner)
    {
        if (owner == null)
            return "null";
        Class cls = owner.getClass();
        // Nested classes use a dot, so the key of Outer$Inner is "Outer.Inner".
        String key = cls.getName().substring(cls.getName().lastIndexOf('.') + 1).replace('$', '.');
        String pattern = find(cls, key, Locale.getDefault());
        Map values = new HashMap();
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            // Only public instance getters with something after "get" are used. Getters declared
            // in java. classes, such as getClass, are skipped.
            if (!name.startsWith("get") || name.length() < 4 || m.getParameterTypes().length != 0
                || Modifier.isStatic(m.getModifiers())
                || m.getDeclaringClass().getName().startsWith("java."))
                continue;
            try {
                // A getter named getFooBar supplies the name fooBar.
                values.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), m.invoke(owner, new Object[0]));
            } catch (Throwable t) {
                // a getter that fails is left out
            }
        }
        if (pattern == null)
            return key + " " + values;
        return expandNames(pattern, values);
    }

    /** Replaces each <code>{name}</code> whose name is a key of values by the value. */
    static String expandNames(String pattern, Map values)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            int open = pattern.indexOf('{', i);
            int close = open < 0 ? -1 : pattern.indexOf('}', open);
            if (close < 0) {
                sb.append(pattern.substring(i));
                break;
            }
            String name = pattern.substring(open + 1, close);
            sb.append(pattern.substring(i, open));
            if (values.containsKey(name))
                sb.append(values.get(name));
            else
                sb.append(pattern.substring(open, close + 1));
            i = close + 1;
        }
        return sb.toString();
    }

    private static String message(Object owner, String key, Locale locale, Object[] args)
    {
        try {
            // owner may be an object, a Class or null; null looks in RB's own package.
            Class cls = owner == null ? RB.class : owner instanceof Class ? (Class) owner : owner.getClass();
            String pattern = find(cls, key, locale);
            if (pattern == null) {
                // Without arguments the key alone is returned. Otherwise the arguments follow it:
                // key "x" with 1 and 2 gives "x 1, 2".
                if (args == null || args.length == 0 || args[0] instanceof Locale)
                    return key;
                StringBuffer sb = new StringBuffer(key);
                for (int i = 0; i < args.length; i++)
                    sb.append(i == 0 ? " " : ", ").append(args[i]);
                return sb.toString();
            }
            return format(pattern, args);
        } catch (Throwable t) {
            return key;
        }
    }

    /** Formats a message: apostrophes stay as they are, and whole numbers print without grouping. */
    static String format(String pattern, Object[] args)
    {
        // A pattern without placeholders is returned as it is, apostrophes included.
        if (args == null || args.length == 0 || pattern.indexOf('{') < 0)
            return pattern;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i];
            // Integers, longs and shorts without a format of their own, such as {0,number}, become
            // text, so 12345 prints "12345", not "12,345".
            if ((args[i] instanceof Integer || args[i] instanceof Long || args[i] instanceof Short)
                && pattern.indexOf("{" + i + ",") < 0)
                values[i] = args[i].toString();
        }
        try {
            // Every apostrophe is doubled, so MessageFormat treats none of them as a quote, and
            // "it's {0}" keeps its apostrophe.
            return new MessageFormat(pattern.replaceAll("'", "''"), Locale.getDefault()).format(values);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    /** Looks the key up in the bundle of cls's package, then in those of its superclasses. */
    static String find(Class cls, String key, Locale locale)
    {
        // Superclasses in other packages add their bundles, so a subclass's message overrides its
        // parent's.
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            String name = c.getName();
            int dot = name.lastIndexOf('.');
            // A class in no package uses the base name "resource".
            String base = dot < 0 ? "resource" : name.substring(0, dot) + ".resource";
            ClassLoader loader = c.getClassLoader();
            // Bootstrap classes have a null loader, so the system loader is used instead.
            String s = lookup(base, loader != null ? loader : ClassLoader.getSystemClassLoader(), locale, key);
            if (s != null)
                return s;
        }
        return null;
    }

    private static String lookup(String base, ClassLoader loader, Locale locale, String key)
    {
        // The key joins the base name, the loader and the locale, as in
        // "solberel.util.resource/1234/en_US".
        String id = base + "/" + System.identityHashCode(loader) + "/" + locale;
        Object bundle;
        // The whole lookup-or-load runs under the lock, so each bundle is loaded only once.
        synchronized (bundles) {
            bundle = bundles.get(id);
            if (bundle == null) {
                try {
                    bundle = ResourceBundle.getBundle(base, locale, loader);
                } catch (MissingResourceException e) {
                    bundle = id;
                }
                bundles.put(id, bundle);
            }
        }
        // The id string stands for a missing bundle, which has no keys.
        if (!(bundle instanceof ResourceBundle))
            return null;
        try {
            return ((ResourceBundle) bundle).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
