/*
 * XMLScript.command takes command-line style arguments. -i names the XML file, -o names an output
 * file, and -s, -a, -d and -v set, append to, delete and view the nodes an XPath selects. -f reads
 * further options from a script file, one line each. The returned list holds the viewed values in
 * order. Each test writes a temporary file, runs commands on it, and checks the returned list or
 * the file's new text.
 */
package solberel.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * XMLScript views and edits an XML file by XPath; a missing node is an error.
 */
public class XMLScriptTest {

    @Test
    public void setsAppendsDeletesAndViews() throws Exception {
        File file = File.createTempFile("script", ".xml");
        file.deleteOnExit();
        new File(file.getPath() + ".out").deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("<jrun-server><service name=\"WebService\"><attribute name=\"port\">8100</attribute>"
            + "<attribute name=\"old\">x</attribute></service></jrun-server>");
        w.close();
        String port = "//service[@name=\"WebService\"]/attribute[@name=\"port\"]";
        String old = "//service[@name=\"WebService\"]/attribute[@name=\"old\"]";
        // With no -o, the changes are written back to the input file. The view that follows
        // therefore sees 8200, and sees x with y appended, giving "xy".
        XMLScript.command(new String[] {"-i", file.getPath(), "-s", port + "/text()", "8200", "-a", old, "y"});
        List view = XMLScript.command(new String[] {"-i", file.getPath(), "-o", file.getPath() + ".out",
            "-v", port + "/text()", "-v", old + "/text()"});
        assertEquals("[8200, xy]", view.toString());
        // The deletion is also written back in place. The next view finds no node, and is expected
        // to throw NoSuchNodeTransformerException naming the XPath.
        XMLScript.command(new String[] {"-i", file.getPath(), "-d", old});
        try {
            XMLScript.command(new String[] {"-i", file.getPath(), "-o", file.getPath() + ".out", "-v", old});
            fail();
        } catch (XMLScript.NoSuchNodeTransformerException e) {
            assertEquals("No node matches " + old, e.getMessage());
        }
    }

    @Test
    public void readsTheDeclaredEncodingAndWritesTheOneItDeclares() throws Exception {
        File file = File.createTempFile("script", ".xml");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // The text is written as ISO-8859-1 bytes, where é takes one byte. Only a reader that
        // follows the declaration gets "café" back.
        out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a><b>caf\u00e9</b><c>1</c></a>".getBytes("ISO-8859-1"));
        out.close();
        List view = XMLScript.command(new String[] {"-i", file.getPath(), "-s", "/a/c/text()", "2", "-v", "/a/b/text()"});
        assertEquals("[caf\u00e9]", view.toString());
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // After the set, the file is read as UTF-8. It must declare UTF-8 and end with c changed
        // to 2, whatever encoding the input declared.
        assertTrue(xml, xml.indexOf("encoding=\"UTF-8\"") > 0 && xml.endsWith("<a><b>caf\u00e9</b><c>2</c></a>"));
    }

    @Test
    public void scriptFileTakesEachLinesOption() throws Exception {
        File file = File.createTempFile("script", ".xml");
        File script = new File(file.getPath() + ".txt");
        file.deleteOnExit();
        script.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("<a><b>1</b><c>2</c><d>3</d></a>");
        w.close();
        w = new FileWriter(script);
        // Each line holds one option and its arguments. b is replaced by the text x, y is appended
        // to c's text, d is removed, and c's text is viewed.
        w.write("-s /a/b x\n-a /a/c y\n-d /a/d\n-v /a/c/text()\n");
        w.close();
        List view = XMLScript.command(new String[] {"-i", file.getPath(), "-f", script.getPath()});
        assertEquals("[2]", view.toString());
        BufferedReader r = new BufferedReader(new FileReader(file));
        String xml = r.readLine();
        r.close();
        // Only the first line is read, so the whole document is expected to be written on a single
        // line.
        assertTrue(xml, xml.endsWith("<a>x<c>2y</c></a>"));
    }
}
