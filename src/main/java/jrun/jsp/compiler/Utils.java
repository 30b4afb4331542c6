package jrun.jsp.compiler;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.jar.JarInputStream;

import jrun.jsp.parser.SimpleNode;

public class Utils {

    /**
     * Returns the directory part of the path. "/a/b.jsp" gives "/a", and "/b.jsp" gives "", which
     * becomes "/". A path without '/' throws StringIndexOutOfBoundsException.
     */
    public static String getJSTURI(String pagePath) {
	String uri = pagePath.substring(0, pagePath.lastIndexOf('/'));
	if (uri.equals(""))
	    uri = "/";
	return uri;
    }

    /**
     * Returns the text between the last '/' and the last '.', so "/a/b.tag" gives "b". The path
     * needs a '.' after its last '/', otherwise substring throws.
     */
    public static String getJSTTagName(String pagePath) {
	int index1 = pagePath.lastIndexOf('/') + 1;
	int index2 = pagePath.lastIndexOf('.');
	return pagePath.substring(index1, index2);
    }

    // Does this class have more than one single-argument setter for the property?
    public static boolean hasMultipleSetters(Class type, String property) {
	String setter = "set" + capitalize(property);
	Method[] meths = type.getMethods();
	int count = 0;
	for (int i = 0; i < meths.length; i++) {
	    if (meths[i].getName().equals(setter)
		&&
		meths[i].getParameterTypes().length == 1)
		count++;
	    // Any two single-argument setters count, whatever their parameter types, so the loop stops
	    // at the second one.
	    if (count > 1) {
		return true;
	    }
	}
	return false;
    }

    // Is the type one of the primitive Java types or their wrappers?
    public static boolean isPrimitive(String type) {
	// Only bare names and java.lang-qualified wrapper names match; any other spelling returns
	// false.
	boolean is = false;
	if (type.equals("boolean")
	    ||
	    type.equals("byte")
	    ||
	    type.equals("short")
	    ||
	    type.equals("char")
	    ||
	    type.equals("double")
	    ||
	    type.equals("int")
	    ||
	    type.equals("float")
	    ||
	    type.equals("long")
	    ||
	    type.equals("Boolean")
	    ||
	    type.equals("java.lang.Boolean")
	    ||
	    type.equals("Byte")
	    ||
	    type.equals("java.lang.Byte")
	    ||
	    type.equals("Short")
	    ||
	    type.equals("java.lang.Short")
	    ||
	    type.equals("Character")
	    ||
	    type.equals("java.lang.Character")
	    ||
	    type.equals("Double")
	    ||
	    type.equals("java.lang.Double")
	    ||
	    type.equals("Integer")
	    ||
	    type.equals("java.lang.Integer")
	    ||
	    type.equals("Float")
	    ||
	    type.equals("java.lang.Float")
	    ||
	    type.equals("Long")
	    ||
	    type.equals("java.lang.Long")) {
	    is = true;
	}
	return is;
    }

    // Given a value string from a JSP attribute and a Java type name,
    // returns Java source code that yields that value as the given type.
    public static String convertValueToType(String value, String type) {
	// Primitive values are parsed here, so a bad number throws NumberFormatException during
	// compilation. Wrapper values are only parsed when the generated code runs. An unlisted type
	// yields an empty string.
	StringBuffer sb = new StringBuffer();
	if (type.equals("boolean")) {
	    // Boolean.valueOf gives false for anything but "true" in any case, so no error is raised.
	    sb.append(Boolean.valueOf(value).toString());
	} else if (type.equals("byte")) {
	    // The cast types the expression as byte, so "5" becomes "(byte)5".
	    sb.append("(byte)");
	    sb.append(Byte.valueOf(value).toString());
	} else if (type.equals("short")) {
	    sb.append("(short)");
	    sb.append(Short.valueOf(value).toString());
	} else if (type.equals("char")) {
	    // Only the first character is used, and an empty value throws
	    // StringIndexOutOfBoundsException.
	    sb.append("'");
	    sb.append(value.charAt(0));
	    sb.append("'");
	} else if (type.equals("double")) {
	    sb.append(Double.valueOf(value).toString());
	} else if (type.equals("int")) {
	    sb.append(Integer.valueOf(value).toString());
	} else if (type.equals("float")) {
	    // The cast keeps the literal from being a double: "1.5" becomes "(float)1.5".
	    sb.append("(float)");
	    sb.append(Float.valueOf(value).toString());
	} else if (type.equals("long")) {
	    sb.append(Long.valueOf(value).toString());
	    // The suffix makes the literal a long, so values past the int range compile: "5000000000"
	    // becomes "5000000000L".
	    sb.append("L");
	} else if (type.equals("Boolean")
		   ||
		   type.equals("java.lang.Boolean")) {
	    sb.append("Boolean.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	} else if (type.equals("Byte")
		   ||
		   type.equals("java.lang.Byte")) {
	    sb.append("Byte.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	} else if (type.equals("Short")
		   ||
		   type.equals("java.lang.Short")) {
	    sb.append("Short.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	} else if (type.equals("Character")
		   ||
		   type.equals("java.lang.Character")) {
	    sb.append("new Character(");
	    sb.append("'");
	    sb.append(value.charAt(0));
	    sb.append("'");
	    sb.append(")");
	} else if (type.equals("Double")
		   ||
		   type.equals("java.lang.Double")) {
	    sb.append("Double.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	} else if (type.equals("Integer")
		   ||
		   type.equals("java.lang.Integer")) {
	    sb.append("Integer.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	} else if (type.equals("Float")
		   ||
		   type.equals("java.lang.Float")) {
	    sb.append("Float.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	} else if (type.equals("Long")
		   ||
		   type.equals("java.lang.Long")) {
	    sb.append("Long.valueOf(\"");
	    sb.append(value);
	    sb.append("\")");
	}
	return sb.toString();
    }

    /**
     * Capitalizes the first character of the property name
     * @param s the String to be capitalized
     * @return The capitalized String
     */
    public static String capitalize(String s) {
	// An empty string comes back unchanged, and "foo" becomes "Foo". Null throws.
	if (s.length() == 0)
	    return s;
	StringBuffer sb = new StringBuffer();
	sb.append(s);
	sb.setCharAt(0,
		     Character.toUpperCase(s.charAt(0)));
	return sb.toString();
    }

    // Returns the prefix of the SimpleNode tagname
    public static String getPrefix(SimpleNode node) {

	return getPrefix(node.toString());

    }

    // Returns the prefix of of a given String representing the tag
    public static String getPrefix(String tag) {

	int end = tag.indexOf(':');
	// A tag without a colon has no prefix.
	if (end == -1)
	    return null;

	return tag.substring(0, end);

    }

    // given a SimpleNode returns the actual name of the tag
    // without prefix
    public static String getTagName(SimpleNode n) {

	return getTagName(n.toString());

    }

    // given a String returns the actual name of the tag without its prefix
    public static String getTagName(String tag) {
	// With no colon indexOf gives -1, so the whole string is returned. "c:out" and "out" both give
	// "out".
	int colon = tag.indexOf(':');
	return tag.substring(colon + 1, tag.length());
    }

    // Constructs a full URI from given parent path and JSP file name
    public static String expandURI(String parent, String urlSpec) {
	String fullURL = null;

	// An empty urlSpec throws. A relative spec replaces the last segment of parent: "/a/b.jsp"
	// with "c.jsp" gives "/a/c.jsp". A parent without '/' yields urlSpec alone.
	if (urlSpec.charAt(0) != '/') {
	    int lastSlash = parent.lastIndexOf('/');
	    fullURL = parent.substring(0, lastSlash + 1) + urlSpec;
	} else
	    fullURL = urlSpec;

	return fullURL;
    }

    public static PropertyDescriptor getPropertyDescriptor(Class clazz, String property)
	throws IntrospectionException {
	int i;

	BeanInfo bi = Introspector.getBeanInfo(clazz);
	PropertyDescriptor[] pds =
	    bi.getPropertyDescriptors();
	for (i = 0; i < pds.length; i++) {
	    String propName = pds[i].getName();
	    // Names match ignoring case, and the first match wins. Returns null when nothing matches.
	    if (propName.equalsIgnoreCase(property)) {
		break;
	    }
	}

	if (i == pds.length) {
	    return null;
	}
	return pds[i];
    }

    public static int occurrences(String s, char c) {
	if (s == null)
	    return 0;
	char[] ca = s.toCharArray();
	int count = 0;
	for (int i = 0; i < ca.length; i++) {
	    if (ca[i] == c)
		count++;
	}
	return count;
    }

    /**
     * Counts the number of occurrences of a string
     * c in s.
     */
    public static int occurrences(String s, String c) {
	if (s == null)
	    return 0;
	if (c.length() == 1)
	    return occurrences(s, c.charAt(0));

	int count = 0;
	// Matches do not overlap, so "aaaa" holds "aa" twice.
	int i = s.indexOf(c);
	while (i != -1) {
	    i += c.length();
	    i = s.indexOf(c, i);
	    count++;
	}

	return count;
    }

    public static boolean isJar(InputStream is) {
	if (is == null)
	    return false;
	try {
	    // Reads from the caller's stream without resetting or closing it, so the stream is left
	    // consumed past the first entry header.
	    JarInputStream jis = new JarInputStream(is);
	    if (jis.getNextEntry() == null)
		return false;		// empty but valid zip/jar files have no entries
	    return true;
	} catch (IOException ioe) {
	    return false;
	}
    }

    /**
     * Order matters. Backslashes and double slashes must be gone before the '..' collapse, or
     * "/a//.." loses only the empty segment. "./" must go after it, or "/a/../b" would turn into
     * "/a/.b".
     */
    public static String canonicalizeURI(String uri) {
	// Canonicalize MS-DOS style paths to url-style
	uri = uri.replace('\\', '/');

	// Get rid of duplicate slashes ('//' => '/')
	uri = trimDuplicateSlashes(uri);

	// Get rid of '..'
	uri = collapseDotDots(uri);

	// Get rid of '.'
	uri = substitute(uri, "./", "");

	return uri;
    }

    /**
     * Collapse all occurrences of '/xxx/..'
     * where xxx is anything except '/..' into '/'.
     */
    public static String collapseDotDots(String str) {
	// Check if dot-dot occurs at all, else return
	if (str.indexOf("/..") == -1)
	    return str;

	// Now do the actual work
	StringBuffer sb = new StringBuffer(str);
	// str is refreshed from sb after each deletion, so indexes always refer to the current text.
	// "/a/b/../c" loses "/b/.." and becomes "/a/c".
	for(int i = 0;
	    (i = str.indexOf("/..")) != -1; str = sb.toString()) {
	    // We have '[^/]*/..' which we want to reduce to '/'
	    // find beginning of segment
	    int segmentStart = Math.max(0, str.lastIndexOf('/', i - 1));
	    sb.delete(segmentStart, i + 3); // delete segment + '/..' 
	}
	// Collapsing "/a/.." leaves nothing, which becomes the root.
	if (str.equals("")) // at beginning of str
	    str = "/";
	return str;
    }

    /**
     * A null argument does nothing and close failures are ignored; the other close methods behave
     * the same way.
     */
    public static void close(Reader reader) {
	if (reader == null)
	    return;

	try {
	    reader.close();
	} catch (IOException ioe) { }
    }

    public static void close(Writer writer) {
	if (writer == null)
	    return;

	try {
	    writer.close();
	} catch (IOException ioe) { }
    }

    public static void close(OutputStream os) {
	if (os == null)
	    return;

	try {
	    os.close();
	} catch (IOException ioe) { }
    }

    /**
     * Substitute every occurrence of from in str to to.
     * Utility method for canonicalizeURI.
     */
    public static String substitute(String str, String from, String to) {
	// check and sanity test
	if (str == null || from == null || from.equals("") || to == null) {
	    return str;
	}

	// Check if anything needs to be done
	int index = str.indexOf(from);
	if (index == -1) {
	    return str;
	}

	StringBuffer buf = new StringBuffer(str.length());

	int lastIndex = 0;
	// The scan resumes after each match, so matches never overlap and inserted text is never
	// rescanned. "a./b./" with "./" replaced by "" gives "ab".
	while (index != -1) {
	    buf.append(str.substring(lastIndex, index));
	    buf.append(to);
	    lastIndex = index + from.length();
	    index = str.indexOf(from, lastIndex);
	}

	buf.append(str.substring(lastIndex));

	return buf.toString();
    }

    /**
     * Trim all duplicate slashes in a path.
     * Utility method for canonicalizeURI.
     */
    public static String trimDuplicateSlashes(String path) {
	int index;
	if (path == null)
	    return null;
	// First replace double slashes with single slash
	while ((index = path.indexOf("//")) >= 0) {
	    // One character is removed per pass, so a run of any length shrinks to one: "a///b" gives
	    // "a/b".
	    path = path.substring(0, index) + path.substring(index + 1);
	}
	// Then shorten runs of three or more dots to two
	while ((index = path.indexOf("...")) >= 0) {
	    // Likewise, "...." shrinks to "..".
	    path = path.substring(0, index) + path.substring(index + 1);
	}

	return path;
    }

   /**
    * Converts a String array to an array of another type.
    */
    public static Object convertStringArray(Class type, String[] vals) {

	// type must be an array class, and its component type decides each element's conversion. For a
	// primitive component, a null conversion result makes Array.set throw
	// IllegalArgumentException.
	Object newValue = Array.newInstance(type.getComponentType(), vals.length);
   	for (int i = 0; i < vals.length; i++) {
	    Array.set(newValue,
		      i,
		      convertString(type.getComponentType(),
				    vals[i]));
   	}

	return newValue;

    }

    /**
     * Converts a String to another type.
     */
    public static Object convertString(Class type, String value) {

	// Primitive and wrapper classes convert alike, and a wrapper object is returned either way. A
	// char takes only the first character. Any other type yields null.
	if (type == Boolean.TYPE || type == Boolean.class)
	    return Boolean.valueOf(value);
	else if (type == Byte.TYPE || type == Byte.class)
	    return Byte.valueOf(value);
	else if (type == Short.TYPE || type == Short.class)
	    return Short.valueOf(value);
	else if (type == Character.TYPE || type == Character.class)
	    return new Character(value.charAt(0));
	else if (type == Double.TYPE || type == Double.class)
	    return Double.valueOf(value);
	else if (type == Integer.TYPE || type == Integer.class)
	    return Integer.valueOf(value);
	else if (type == Float.TYPE || type == Float.class)
	    return Float.valueOf(value);
	else if (type == Long.TYPE || type == Long.class)
	    return Long.valueOf(value);

	return null;

    }

    /**
     * Determines if the primitive type t1 is equivalent to the
     * wrapper class t2.
     */
    public static boolean primitiveEquals(Class t1, Class t2) {

	// Put the primitive one first
	Class prim = null;
	Class nonprim = null;

	// If neither class is primitive, prim ends up as a wrapper and no test below matches, so the
	// result is false. Argument order does not matter.
	if (t1.isPrimitive()) {
	    prim = t1;
	    nonprim = t2;
	}
	else {
	    prim = t2;
	    nonprim = t1;
	}

	if (prim == Boolean.TYPE && nonprim == Boolean.class)
	    return true;
	if (prim == Byte.TYPE && nonprim == Byte.class)
	    return true;
	if (prim == Character.TYPE && nonprim == Character.class)
	    return true;
	if (prim == Double.TYPE && nonprim == Double.class)
	    return true;
	if (prim == Integer.TYPE && nonprim == Integer.class)
	    return true;
	if (prim == Float.TYPE && nonprim == Float.class)
	    return true;
	if (prim == Long.TYPE && nonprim == Long.class)
	    return true;
	if (prim == Short.TYPE && nonprim == Short.class)
	    return true;

	return false;
    }
}
