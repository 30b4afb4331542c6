package solberel.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.junit.Test;

/**
 * XMLScript views and edits an XML file by XPath.
 */
public class XMLScriptTest {

    @Test
    public void setsAddsDeletesAndViews() throws Exception {
        File file = File.createTempFile("script", ".xml");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("<jrun-server><service name=\"WebService\"><attribute name=\"port\">8100</attribute>"
            + "<attribute name=\"old\">x</attribute></service></jrun-server>");
        w.close();
        String attr = "//service[@name=\"WebService\"]/attribute";
        XMLScript.command(new String[] {"-i", file.getPath(),
            "-s", attr + "[@name=\"port\"]/text()", "8200",
            "-a", "//service[@name=\"WebService\"]", "<attribute name=\"host\">localhost</attribute>",
            "-d", attr + "[@name=\"old\"]"});
        List view = XMLScript.command(new String[] {"-i", file.getPath(), "-o", "-", "-v", attr + "/text()"});
        assertEquals("[8200, localhost]", view.toString());
    }

    @Test(expected = TransformerException.class)
    public void missingNodeFails() throws Exception {
        File file = File.createTempFile("script", ".xml");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("<a/>");
        w.close();
        XMLScript.command(new String[] {"-i", file.getPath(), "-s", "//b/text()", "1"});
    }
}
