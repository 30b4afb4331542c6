/*
 * Points the sample handler at a fresh temp path and logs one info event and one error event
 * through a logger service. It then reads the file back to check markup escaping, the exception's
 * message, and that the second event opens a new log element after the first one closes.
 */
package jrun.samples.logging;

import java.io.File;
import java.nio.file.Files;

import solberel.logger.LoggerService;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The sample handler appends each event the logger service hands it to its XML file.
 */
public class XMLLogEventHandlerTest {

    @Test
    public void appendsEventsAsXml() throws Exception {
        File file = File.createTempFile("events", ".xml.log");
        // Only the unique name is wanted, so the file is deleted and the handler writes it.
        file.delete();
        try {
            XMLLogEventHandler handler = new XMLLogEventHandler();
            handler.setFilename(file.getPath());
            LoggerService logger = new LoggerService();
            logger.addLogEventHandler(handler);
            logger.setInfoEnabled(true);
            logger.setErrorEnabled(true);
            logger.logInfo("pool <ready> & open");
            logger.logError("pool failed", new IllegalStateException("no driver"));

            String xml = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
            assertTrue(xml, xml.indexOf("<message>pool &lt;ready&gt; &amp; open</message>") > 0);
            assertTrue(xml, xml.indexOf("<message>pool failed</message>") > 0);
            assertTrue(xml, xml.indexOf("no driver") > 0);
            assertTrue(xml, xml.indexOf("</log>") > xml.indexOf("<level>"));
            // A later <log> start after the first </log> shows that each event gets its own
            // element.
            assertTrue(xml, xml.lastIndexOf("<log>") > xml.indexOf("</log>"));
        } finally {
            file.delete();
        }
    }
}
