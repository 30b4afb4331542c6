package solberel.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Test helper: runs the server "default" the way the command line does, with
 * "bin/jrun -start default" from the repository root in a child process, once per test JVM, and
 * stops it when the JVM exits.
 */
public class TestServer {

    /** How long start() waits for the started message. */
    public static final long START_TIMEOUT = 180 * 1000;

    /**
     * Null until start() launches the server, and null again after stop(); started turns true only
     * once the started message has been seen.
     */
    private static Process process;
    /**
     * Shared with the reader thread of launch(); every read and append locks this buffer.
     */
    private static final StringBuffer output = new StringBuffer();
    private static boolean started;

    /**
     * The repository root, which is the server home.
     */
    public static File getRootDirectory() {
        // Without the property this is the working directory of the test JVM.
        return new File(System.getProperty("jrun.home", ".")).getAbsoluteFile();
    }

    /**
     * What the server has printed so far.
     */
    public static String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    /**
     * Starts the server unless this JVM started it already, and waits until it reports started.
     */
    public static synchronized void start() throws Exception {
        if (process == null) {
            // what an earlier server printed must not count as this one's started message
            output.setLength(0);
            process = launch(getRootDirectory(), new String[] {"-start", "default"}, output);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    TestServer.stop();
                }
            });
        }
        // Kept apart from process so that a start() whose wait timed out leaves the process in
        // place, and the next call waits on it again instead of launching a second server.
        if (!started) {
            waitForStart(process, output);
            started = true;
        }
    }

    /**
     * Waits until a server that launch() started reports started.
     */
    public static void waitForStart(Process process, StringBuffer output) throws Exception {
        // 180 * 1000 ms is three minutes from now.
        long end = System.currentTimeMillis() + START_TIMEOUT;
        MessageFormat startedMessage = new MessageFormat(
            ResourceBundle.getBundle("solberel.kernel.resource").getString("JRun.Started"));
        while (true) {
            // A server that has died fails at once instead of after the whole timeout.
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The server did not start:\n" + output);
            }
            // The reader appends only whole lines, so every piece is a complete line.
            String[] lines = output.toString().split("\n");
            for (int i = 0; i < lines.length; i++) {
                // parse returns null when the line does not begin with the message pattern; text
                // after the match is ignored.
                if (startedMessage.parse(lines[i], new java.text.ParsePosition(0)) != null) {
                    return;
                }
            }
            Thread.sleep(200);
        }
    }

    /**
     * Stops the server with a TERM signal, which runs its shutdown hook.
     */
    public static synchronized void stop() {
        if (process != null) {
            // destroy() sends TERM on Unix.
            process.destroy();
            try {
                // Waiting lets the old server end, so the next start does not find it still
                // running.
                process.waitFor();
            } catch (InterruptedException e) {
            }
            process = null;
            started = false;
            synchronized (output) {
                output.setLength(0);
            }
        }
    }

    /**
     * Runs bin/jrun of the given server home with the arguments; a thread copies what it prints
     * into the buffer.
     */
    public static Process launch(File home, String[] args, final StringBuffer out) throws Exception {
        String[] command = new String[args.length + 1];
        // bin/jrun is taken from the given home and runs with that home as its working directory.
        command[0] = new File(home, "bin/jrun").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(home);
        // Errors are merged into the same buffer, so they show in the failure messages.
        pb.redirectErrorStream(true);
        final Process p = pb.start();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Locking the buffer keeps a line and its '\n' together for readers that
                        // lock it too.
                        synchronized (out) {
                            out.append(line).append('\n');
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread does not keep the JVM alive; it ends when the stream closes.
        reader.setDaemon(true);
        reader.start();
        return p;
    }
}
