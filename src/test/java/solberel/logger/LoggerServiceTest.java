/*
 * The first test wires a file handler into a LoggerService with a format and checks each logged
 * line in order; the second drives a handler directly with 100 events and checks the rotated files
 * left behind. Both build their handler through handler(), which keeps two older files and has no
 * close delay.
 */
package solberel.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Logging: the levels reach a file handler in the server's format, and the file handler rotates
 * at its size, keeping the configured number of files.
 */
public class LoggerServiceTest {

    /**
     * Builds a handler writing to file; size is the rotation size as text, "0" in the first test
     * and "1k" in the second; updateStatus(3) is called before it is returned.
     */
    private FileLogEventHandler handler(File file, String size) {
        FileLogEventHandler handler = new FileLogEventHandler();
        handler.setFilename(file.getPath());
        handler.setRotationSize(size);
        handler.setRotationFiles(2);
        handler.setCloseDelay(0);
        handler.updateStatus(3);
        return handler;
    }

    @Test
    public void levelsReachTheFileInTheFormat() throws Exception {
        File file = new File(Files.createTempDirectory("log").toFile(), "server-event.log");
        LoggerService logger = new LoggerService();
        logger.setFormat("{server.date} {log.level} {log.message}{log.exception}");
        logger.addLogEventHandler(handler(file, "0"));
        // Debug is switched on so logDebug is written, and the old flag is put back in finally.
        boolean debug = logger.isDebugEnabled();
        logger.setDebugEnabled(true);
        try {
            logger.logError("an error", new IllegalStateException("cause"));
            logger.logWarning("a warning");
            logger.logInfo("some info");
            logger.logDebug("a detail");
        } finally {
            logger.setDebugEnabled(debug);
        }
        List lines = Files.readAllLines(file.toPath());
        // Date prefix of each event line, two digit pairs split by a slash and then hh:mm:ss; for
        // example "05/17 14:03:09 error an error" matches the error line.
        String d = "\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d ";
        assertTrue(lines.toString(), lines.get(0).toString().startsWith("Log file created on"));
        assertTrue(lines.toString(), lines.get(1).toString().matches(d + "error an error"));
        assertEquals("java.lang.IllegalStateException: cause", lines.get(2));
        // The stack trace lines all start with a tab and "at ", so skipping them finds the warning
        // line whatever the depth of the trace.
        int i = 3;
        while (lines.get(i).toString().startsWith("\tat ")) {
            i++;
        }
        assertTrue(lines.toString(), lines.get(i).toString().matches(d + "warning a warning"));
        assertTrue(lines.toString(), lines.get(i + 1).toString().matches(d + "info some info"));
        assertTrue(lines.toString(), lines.get(i + 2).toString().matches(d + "debug a detail"));
    }

    @Test
    public void rotatesAtItsSize() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        File file = new File(dir, "server-event.log");
        FileLogEventHandler handler = handler(file, "1k");
        // The assertions below expect these 100 events to cause at least two rotations.
        for (int i = 0; i < 100; i++) {
            handler.log(new LogEvent(LogEvent.INFO, "message number " + i));
        }
        // The live file stays within 1024 bytes and holds the last event, while _1 is a full file
        // close to the limit.
        assertTrue(file.length() <= 1024);
        assertTrue(new File(dir, "server-event_1.log").length() > 900);
        assertTrue(new File(dir, "server-event_2.log").exists());
        // Only the live file and the two kept files remain, so older rotations must have been
        // removed.
        assertEquals(3, dir.list().length);
        String last = new String(Files.readAllBytes(file.toPath()));
        assertTrue(last, last.indexOf("info message number 99") >= 0);
    }
}
