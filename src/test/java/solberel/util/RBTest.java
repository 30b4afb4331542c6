package solberel.util;

import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The message lookup every package relies on.
 */
public class RBTest {

    /** A key missing from the owner's package is found in its superclass's package. */
    @Test
    public void looksUpTheClassChain() {
        assertEquals("Could not create the directory /x",
            RB.getString(cydarex.jrun.util.OrderedProperties.class, "FileUtils.DirCreateFailed", "/x"));
        // An instance as owner resolves the same as its class.
        assertEquals("Could not create the directory /x",
            RB.getString(new cydarex.jrun.util.OrderedProperties(), "FileUtils.DirCreateFailed", "/x"));
    }

    /** Arguments fill the placeholders; numbers print plainly and apostrophes stay. */
    @Test
    public void formatsArguments() {
        // Expects 8100, not 8,100 with a grouping separator.
        assertEquals("Warning parsing a.xml: don't (line 8100, column 2)",
            RB.getString(this, "XMLReader.ParseWarning", "a.xml", "don't", new Integer(8100), "2"));
    }

    /** A missing key or bundle gives the key and its arguments, and nothing throws. */
    @Test
    public void fallsBackToTheKey() {
        assertEquals("No.Such.Key", RB.getString(this, "No.Such.Key"));
        assertEquals("No.Such.Key a, 2", RB.getString(this, "No.Such.Key", "a", new Integer(2)));
        // A null argument prints as null.
        assertEquals("No.Such.Key null", RB.getString(this, "No.Such.Key", null));
        // String's package has no bundle, so even the French locale falls back to the key.
        assertEquals("No.Such.Key", RB.getString(String.class, "No.Such.Key", Locale.FRENCH));
        // A null owner still gives the key.
        assertEquals("No.Such.Key", RB.getString(null, "No.Such.Key"));
        assertEquals("No.Such.Key", new RB("no/such/resource").getString("No.Such.Key"));
    }

    /**
     * An exception's message is keyed on its class name (nested classes as Outer.Inner) and
     * takes its public fields and root cause by name; without a key it lists the fields.
     */
    @Test
    public void buildsExceptionMessagesFromPublicFields() {
        Exception e = new solberel.pool.PoolMetaData().new UnsupportedArrayTypeException("int[]");
        assertEquals("Arrays (int[]) are not supported in metadata class solberel.pool.PoolMetaData",
            e.getMessage());
        // Probe has no key, so the message is its name RBTest.Probe and its public field, code=7.
        assertEquals("RBTest.Probe: code=7", new Probe().getMessage());
        Exception document = new solberel.pool.PoolMetaData().new CouldNotCreateDocumentException(
            new java.io.IOException("gone"));
        // The document name is unset, so it prints null; the cause prints as its toString.
        assertEquals("Could not read the XML document null: java.io.IOException: gone", document.getMessage());
    }

    public static class Probe extends ReflectionMessageException {
        public int code = 7;
    }
}
