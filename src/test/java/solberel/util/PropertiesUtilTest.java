/*
 * Tests expandDynamicVariables, which fills {name} and ${name} from a Properties or Hashtable and
 * {date pattern} from a Date. Tests getChildren, which takes the entries under a dotted prefix out
 * of an OrderedProperties. Then checks that LRUCache, FastHashtable and FlatHashtable answer the
 * usual Hashtable calls for a single entry.
 */
package solberel.util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The variables of settings and file names, and property prefixes; the helpers' own tables.
 */
public class PropertiesUtilTest {

    @Test
    public void expandsNamedVariables() {
        Properties p = new Properties();
        p.setProperty("jrun.home", "/opt/jrun");
        p.setProperty("jrun.server.name", "default");
        assertEquals("/opt/jrun/lib/license.properties",
            PropertiesUtil.expandDynamicVariables("{jrun.home}/lib/license.properties", null, p));
        // Both brace forms work within one string: "${jrun.home}" becomes "/opt/jrun" and
        // "{jrun.server.name}" becomes "default".
        assertEquals("/opt/jrun/servers/default",
            PropertiesUtil.expandDynamicVariables("${jrun.home}/servers/{jrun.server.name}", null, p));
        // a name with no value stays as written
        assertEquals("{jrun.rootdir}/x ${nope}",
            PropertiesUtil.expandDynamicVariables("{jrun.rootdir}/x ${nope}", null, p));
        // A null template is expected to come back as null rather than raise an error.
        assertNull(PropertiesUtil.expandDynamicVariables(null, null, p));
    }

    @Test
    public void expandsDatesAndLogVariables() {
        Date date = new Date(0);
        Hashtable vars = new Hashtable();
        vars.put("log.level", "info");
        vars.put("log.message", "started");
        // The expected text is formatted with the same pattern and the default time zone, so the
        // result does not depend on where the test runs. Date(0) reads 01/01 00:00:00 only in UTC.
        String expected = new SimpleDateFormat("MM/dd HH:mm:ss").format(date) + " info started";
        assertEquals(expected,
            PropertiesUtil.expandDynamicVariables("{date MM/dd HH:mm:ss} {log.level} {log.message}", date, vars));
        // Text with no braces is returned unchanged, even when the variable table is null.
        assertEquals("plain", PropertiesUtil.expandDynamicVariables("plain", date, null));
    }

    @Test
    public void getsChildrenInOrder() {
        OrderedProperties p = new OrderedProperties();
        p.setProperty("jdbc.zeta.url", "z");
        p.setProperty("web.port", "80");
        p.setProperty("jdbc.alpha.url", "a");
        p.setProperty("jdbc", "none");
        // Only keys starting with "jdbc." are taken, with that prefix removed. The bare key "jdbc"
        // and "web.port" are left out, and the children keep insertion order, so zeta comes before
        // alpha.
        OrderedProperties children = PropertiesUtil.getChildren(p, "jdbc");
        Enumeration e = children.propertyNames();
        assertEquals("zeta.url", e.nextElement());
        assertEquals("alpha.url", e.nextElement());
        assertEquals(false, e.hasMoreElements());
        assertEquals("a", children.getProperty("alpha.url"));
    }

    @Test
    public void cacheEnumeratesItsKeysAndValues() {
        // The constructor takes a capacity of 10; a single entry stays well below it.
        LRUCache cache = new LRUCache(10);
        cache.put("port", "8100");
        Enumeration keys = cache.keys();
        Enumeration values = cache.elements();
        assertEquals("port", keys.nextElement());
        assertEquals("8100", values.nextElement());
        assertFalse(keys.hasMoreElements());
    }

    @Test
    public void fastTableAnswersAsAHashtable() {
        FastHashtable table = new FastHashtable();
        table.put("port", "8100");
        assertFalse(table.isEmpty());
        assertTrue(table.containsValue("8100"));
        assertEquals(Collections.singleton("port"), table.keySet());
        assertEquals("[8100]", table.values().toString());
        assertEquals(1, table.entrySet().size());
        FastHashtable other = new FastHashtable();
        other.put("port", "8200");
        assertFalse(table.equals(other));
        // The clone is expected to be separate: adding host to it leaves the original table with
        // one entry.
        Hashtable clone = (Hashtable) table.clone();
        clone.put("host", "localhost");
        assertEquals(1, table.size());
    }

    @Test
    public void flatTableAnswersAsAHashtable() {
        FlatHashtable table = new FlatHashtable();
        table.put("port", "8100");
        assertEquals(Collections.singleton("port"), table.keySet());
        assertEquals("[8100]", table.values().toString());
        assertEquals(1, table.entrySet().size());
        FlatHashtable other = new FlatHashtable();
        other.put("port", "8200");
        assertFalse(table.equals(other));
        // Two tables that differ only in the value for port are expected to have different hash
        // codes for these values.
        assertFalse(table.hashCode() == other.hashCode());
        Hashtable clone = (Hashtable) table.clone();
        // Replacing port in the clone must not reach the original, which still maps port to 8100.
        clone.put("port", "8300");
        assertEquals("8100", table.get("port"));
    }
}
