/*
 * Builds a temporary web application root before each test and creates a JSPEngine over it. The
 * root holds one TLD under WEB-INF/tlds, a copy of it at the root, and a web.xml that maps /demo
 * to the first. Most tests resolve URIs through engine.getTagLibraryInfo with a page path. Others
 * parse a TLD directly with the JRunTagLibraryInfo constructor to check variable scopes and
 * parsing on two threads at once. Errors are checked through the exception types the lookup
 * throws.
 */
package jrun.jsp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.compiler.JRunTagLibraryInfo;
import jrun.jsp.compiler.TagLibraryException;
import jrun.jsp.tags.UseBeanTEI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * How the engine finds the tag library of a taglib URI: web.xml mappings, paths relative to the
 * page, the built-in library, and the errors.
 */
public class TagLibraryLookupTest {

    /**
     * Gives each test a fresh root, removed afterwards, so edits such as the rewritten TLD do not
     * carry over to other tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSPEngine engine;

    /**
     * Writes with FileWriter in the platform's default encoding, which is enough for the ASCII
     * descriptors used here.
     */
    static void write(File root, String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Declares the uri /demo and one tag, hello, with class demo.Hello and a required attribute
     * who. Tests derive variants from it with replaceAll.
     */
    static final String TLD = "<taglib><tlib-version>1.0</tlib-version><jsp-version>1.2</jsp-version>"
        + "<short-name>demo</short-name><uri>/demo</uri><tag><name>hello</name>"
        + "<tag-class>demo.Hello</tag-class><body-content>empty</body-content>"
        + "<attribute><name>who</name><required>true</required></attribute></tag></taglib>";

    @Before
    public void setUp() throws Exception {
        File root = folder.getRoot();
        write(root, "WEB-INF/tlds/demo.tld", TLD);
        write(root, "x.tld", TLD);
        write(root, "WEB-INF/web.xml", "<web-app><taglib><taglib-uri>/demo</taglib-uri>"
              + "<taglib-location>tlds/demo.tld</taglib-location></taglib></web-app>");
        // Created after the files are written, so the engine finds the descriptors already in
        // place.
        engine = new JSPEngine(new CompilerContext(root.getPath()), root.getPath());
    }

    @Test
    public void testMappedRelativeAndBuiltInLibraries() throws Exception {
        TagLibraryInfo mapped = engine.getTagLibraryInfo("/demo", "/a/page.jsp");
        assertEquals("demo.Hello", mapped.getTag("hello").getTagClassName());
        assertTrue(mapped.getTag("hello").getAttributes()[0].isRequired());
        // ../WEB-INF/tlds/demo.tld, taken relative to /a/page.jsp, resolves to the same file that
        // /demo maps to. assertSame requires the engine to return the instance it already built,
        // not a second parse. The library keeps /demo as its URN even when reached by path.
        assertSame(mapped, engine.getTagLibraryInfo("../WEB-INF/tlds/demo.tld", "/a/page.jsp"));
        assertEquals("/demo", ((JRunTagLibraryInfo) mapped).getReliableURN());

        // The standard tag library URI yields the engine's built-in library object itself. An
        // unknown tag name returns null instead of throwing.
        TagLibraryInfo builtIn = engine.getTagLibraryInfo(JSPEngine.JSP_STL_URI, "/page.jsp");
        assertSame(engine.getStandardTagLibrary(), builtIn);
        assertTrue(builtIn.getTag("useBean").getTagExtraInfo() instanceof UseBeanTEI);
        assertEquals(null, builtIn.getTag("nothing"));
    }

    @Test
    public void testRefreshReadsAnEditedDescriptor() throws Exception {
        JRunTagLibraryInfo tli = (JRunTagLibraryInfo) engine.getTagLibraryInfo("/demo", "/page.jsp");
        File tld = new File(folder.getRoot(), "WEB-INF/tlds/demo.tld");
        // Moves the timestamp ten seconds past the old one. A rewrite made within the filesystem's
        // timestamp resolution could otherwise look unchanged to refresh, which is expected to
        // re-read the file.
        long stamp = tld.lastModified();
        write(folder.getRoot(), "WEB-INF/tlds/demo.tld", TLD.replaceAll("demo.Hello", "demo.Hi"));
        tld.setLastModified(stamp + 10000);
        tli.refresh();
        assertEquals("demo.Hi", tli.getTag("hello").getTagClassName());
    }

    @Test
    public void testVariableWithoutScopeIsNested() throws Exception {
        String tld = TLD.replaceAll("<attribute>", "<variable><name-given>a</name-given><scope>AT_END</scope>"
            + "</variable><variable><name-given>b</name-given></variable><attribute>");
        // Parses from memory, so the result does not depend on the engine's file lookup.
        TagLibraryInfo tli = new JRunTagLibraryInfo(engine, "d", "/demo", new ByteArrayInputStream(tld.getBytes("UTF-8")));
        TagVariableInfo[] vars = tli.getTag("hello").getTagVariableInfos();
        assertEquals(VariableInfo.AT_END, vars[0].getScope());
        assertEquals(VariableInfo.NESTED, vars[1].getScope());
    }

    @Test
    public void testLibrariesReadOnTwoThreadsAtOnce() throws Exception {
        // One slot shared by both threads. The first Throwable recorded there also stops the loops
        // early.
        final Throwable[] failed = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    try {
                        for (int j = 0; j < 500 && failed[0] == null; j++) {
                            TagLibraryInfo tli = new JRunTagLibraryInfo(engine, "d", "/demo",
                                new ByteArrayInputStream(TLD.getBytes("UTF-8")));
                            assertEquals("demo.Hello", tli.getTag("hello").getTagClassName());
                        }
                    } catch (Throwable t) {
                        failed[0] = t;
                    }
                }
            };
            threads[i].start();
        }
        // Exceptions on other threads do not fail a JUnit test by themselves. Both threads are
        // joined, and any recorded failure is rethrown on the test thread.
        for (int i = 0; i < threads.length; i++)
            threads[i].join();
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
    }

    @Test
    public void testMissingAndMisplacedDescriptors() throws Exception {
        try {
            // /none.tld does not exist, and the exception reports the resolved URI unchanged as
            // /none.tld.
            engine.getTagLibraryInfo("/none.tld", "/page.jsp");
            fail();
        } catch (JRunTagLibraryInfo.TLDNotFoundException e) {
            assertEquals("/none.tld", e.resolved_uri);
        }
        try {
            // x.tld resolves to /x.tld, which exists but lies outside WEB-INF, so the lookup fails
            // with the TLDMustBeInWEBINF kind of TagLibraryException.
            engine.getTagLibraryInfo("x.tld", "/page.jsp");
            fail();
        } catch (TagLibraryException e) {
            assertTrue(e instanceof JRunTagLibraryInfo.TLDMustBeInWEBINF);
        }
    }
}
