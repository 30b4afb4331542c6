/*
 * FileUtils.main's printed output is captured from System.out and searched for three normalised
 * paths. ZipTool zips a small folder, refuses to overwrite the archive, unzips it whole into
 * another folder and takes a single entry out.
 */
package solberel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.BufferedReader;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The path normaliser's self-test and the archive tool that lays out new servers.
 */
public class FileUtilsTest {

    @Test
    public void mainPrintsNormalisedPaths() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped and restored in finally, so a failing main cannot leave the JVM's
        // output redirected.
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes));
        try {
            FileUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = bytes.toString();
        // Each printed line holds the input, "> ", then the result: "." segments vanish, ".."
        // removes the segment before it, ".." past the top leaves "test.jsp", and a trailing "."
        // leaves a trailing slash.
        assertTrue(text, text.indexOf("/test/./test.jsp> /test/test.jsp") >= 0);
        assertTrue(text, text.indexOf("/test/../../../../test.jsp> test.jsp") >= 0);
        assertTrue(text, text.indexOf("/test/exam/../quiz/.> /test/quiz/") >= 0);
    }

    /** A folder zipped and unzipped elsewhere comes back whole; a single entry can be taken out. */
    @Test
    public void zipsAndUnzipsFolders() throws Exception {
        // nanoTime in the name gives each run its own folder.
        File base = new File(System.getProperty("java.io.tmpdir"), "ziptool" + System.nanoTime());
        File from = new File(base, "template");
        new File(from, "SERVER-INF").mkdirs();
        write(new File(from, "SERVER-INF/jrun.xml"), "<jrun-server/>");
        write(new File(from, "readme.txt"), "hello");
        File zip = new File(base, "template.zip");
        try {
            ZipTool.zipDir(from.getPath(), zip.getPath(), false);
            try {
                // A second zipDir onto the same path must throw with this exact message instead of
                // replacing the archive.
                ZipTool.zipDir(from.getPath(), zip.getPath(), false);
                fail("an existing archive was overwritten");
            } catch (Exception e) {
                assertEquals("The file " + zip.getPath() + " already exists", e.getMessage());
            }
            File to = new File(base, "server1");
            to.mkdirs();
            ZipTool.unZipToPath(zip.getPath(), to.getPath());
            assertEquals("<jrun-server/>", read(new File(to, "SERVER-INF/jrun.xml")));
            assertEquals("hello", read(new File(to, "readme.txt")));
            File single = new File(base, "single");
            single.mkdirs();
            ZipTool.unZipSingleFile(zip.getPath(), single.getPath(), "SERVER-INF\\jrun.xml");
            assertEquals("<jrun-server/>", read(new File(single, "SERVER-INF/jrun.xml")));
        } finally {
            // Removes the source, the archive and every extracted copy.
            FileUtils.deleteDirectory(base);
        }
    }

    private static void write(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes());
        out.close();
    }

    /**
     * Returns only the first line, or null for an empty file; the written files are each one line
     * without a newline.
     */
    private static String read(File f) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(f));
        String s = in.readLine();
        in.close();
        return s;
    }
}
