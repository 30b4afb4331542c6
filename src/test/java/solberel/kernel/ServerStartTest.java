/*
 * Starts the server with bin/jrun -start and checks its console banner and its event log file. Two
 * tests run in private copies of the server home, made by copyHome(), whose naming port and other
 * ports are shifted so they cannot meet the shared test server. In those copies they check that an
 * invalid licence key stops the start, and that a TERM signal stops the top-level services in the
 * reverse of their start order.
 */
package solberel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * bin/jrun -start: the shipped server starts and logs; in copies of the server home, a bad
 * licence key stops the start, and TERM runs the shutdown hook.
 */
public class ServerStartTest {

    @Test
    public void startsWithBannerAndLogFile() throws Exception {
        // This is the shared server started once per JVM, so its output may already hold more than
        // this test's start.
        TestServer.start();
        String out = TestServer.getOutput();
        assertTrue(out, out.indexOf("Starting SolbeRel JRun 4.0, build 4.0 (Build") >= 0);
        assertTrue(out, out.indexOf("server default") >= 0);
        assertTrue(out, out.indexOf("Server default ready") >= 0);

        File log = new File(TestServer.getRootDirectory(), "logs/default-event.log");
        String text = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
        // Matches the timestamp at the start of each console and log line: two two-digit fields
        // separated by a slash, then a time.
        String date = "\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d ";
        // (?s) lets .* cross line breaks, so this requires some line that begins with a timestamp
        // followed by the warning that no licence file exists.
        assertTrue(out, out.matches("(?s).*\n" + date + "warning No licence file .*"));
        // The log file must begin with its creation line, and the next line must be an event of
        // level error, warning or info.
        assertTrue(text, text.matches("(?s)Log file created on .*\n" + date + "(error|warning|info) .*"));
    }

    /**
     * A copy of the server home (bin, lib, servers; target linked) whose naming port is the given
     * one, and its other ports as far off theirs, so that it does not meet the shared test server.
     */
    public static File copyHome(String name, int namingPort) throws Exception {
        File root = TestServer.getRootDirectory();
        File home = new File(root, "target/" + name);
        // rm -rf first makes a rerun start from a clean copy. The target directory is linked
        // rather than copied, so the copy uses the same built classes.
        Process p = new ProcessBuilder(new String[] {"sh", "-c",
            "rm -rf " + home + " && mkdir -p " + home + " && cp -r bin lib servers " + home
            + " && ln -s " + root + "/target " + home + "/target"})
            .directory(root).inheritIO().start();
        assertEquals(0, p.waitFor());
        // The file is opened in append mode. Properties.load keeps the last value given for a key,
        // so the appended provider URL replaces any earlier one.
        FileWriter w = new FileWriter(new File(home, "servers/default/SERVER-INF/jndi.properties"), true);
        w.write("java.naming.provider.url=localhost:" + namingPort + "\n");
        w.close();
        // the other ports of the services move by as much
        File jrunXml = new File(home, "servers/default/SERVER-INF/jrun.xml");
        // Every port attribute value in jrun.xml is shifted by namingPort - 2908. For example,
        // with 2938 the shift is 30, so a port of 8000 becomes 8030.
        Matcher m = Pattern.compile("(name=\"port\">)(\\d+)<").matcher(new String(Files.readAllBytes(jrunXml.toPath()), "ISO-8859-1"));
        StringBuffer xml = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(xml, m.group(1) + (Integer.parseInt(m.group(2)) + namingPort - 2908) + "<");
        }
        // appendTail keeps the text after the last match, which appendReplacement alone would
        // drop.
        m.appendTail(xml);
        Files.write(jrunXml.toPath(), xml.toString().getBytes("ISO-8859-1"));
        return home;
    }

    @Test
    public void invalidLicenceKeyRefusesTheStart() throws Exception {
        // Each copy gets its own naming port (2938, 2948, 2968 in these tests), so copies that run
        // in the same build do not collide with each other either.
        File home = copyHome("licence-home", 2938);
        FileWriter w = new FileWriter(new File(home, "lib/license.properties"));
        w.write("sn=JRD400-0000-0000-0000-0000\n");
        w.close();
        StringBuffer out = new StringBuffer();
        Process p = TestServer.launch(home, new String[] {"-start", "default"}, out);
        // waitFor returns false if the process is still running after 120 s, which fails the
        // assertion instead of hanging the test.
        assertTrue(out.toString(), p.waitFor(120, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(out.toString(), JRun.FATAL_ERROR_EXIT, p.exitValue());
        assertTrue(out.toString(), out.indexOf("The licence key is not valid") >= 0);
        assertTrue(out.toString(), out.indexOf("The licence is not valid: the server does not start") >= 0);
        // The start must stop at the licence check, before the server reports itself ready.
        assertTrue(out.toString(), out.indexOf("Server default ready") < 0);
    }

    @Test
    public void termStopsTheServicesInReverseOrder() throws Exception {
        File home = copyHome("term-home", 2948);
        File jrunXml = new File(home, "servers/default/SERVER-INF/jrun.xml");
        String xml = new String(Files.readAllBytes(jrunXml.toPath()), "ISO-8859-1");
        // Turning on debugEnabled makes the server print the "Calling start/stop on" lines that
        // the check below parses.
        Files.write(jrunXml.toPath(), xml.replaceAll("debugEnabled\">false", "debugEnabled\">true").getBytes("ISO-8859-1"));
        StringBuffer out = new StringBuffer();
        Process p = TestServer.launch(home, new String[] {"-start", "default"}, out);
        long end = System.currentTimeMillis() + TestServer.START_TIMEOUT;
        // The loop fails as soon as the process dies or START_TIMEOUT passes without the ready
        // line.
        while (out.indexOf("Server default ready") < 0) {
            assertTrue(out.toString(), p.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        // Sends TERM by pid through the kill command, so the server's shutdown hook runs the stop.
        new ProcessBuilder(new String[] {"kill", "-TERM", String.valueOf(p.pid())}).start().waitFor();
        assertTrue(out.toString(), p.waitFor(60, TimeUnit.SECONDS));
        Thread.sleep(200);
        // the top-level services stopped before the logger print their stop: the last started first
        List topLevel = new ArrayList();
        // Collects the names of the direct child elements of jrun.xml's root element; only these
        // top-level services take part in the order check.
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(jrunXml)
            .getDocumentElement().getChildNodes();
        for (int i = 0; i < services.getLength(); i++) {
            if (services.item(i) instanceof Element) {
                topLevel.add(((Element)services.item(i)).getAttribute("name"));
            }
        }
        List starts = new ArrayList();
        List stops = new ArrayList();
        Matcher m = Pattern.compile("debug Calling (start|stop) on (\\S+)").matcher(out);
        while (m.find()) {
            if (topLevel.contains(m.group(2))) {
                (m.group(1).equals("start") ? starts : stops).add(m.group(2));
            }
        }
        // The stops are compared position by position with the starts taken from the end. For
        // example, starts [A, B, C] and stops [C, B] pass. The stop list may be shorter than the
        // start list, but it must hold at least two names.
        assertTrue(out.toString(), stops.size() >= 2);
        for (int i = 0; i < stops.size(); i++) {
            assertEquals(out.toString(), starts.get(starts.size() - 1 - i), stops.get(i));
        }
    }
}
