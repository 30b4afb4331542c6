/*
 * Checks that MethodInstrumentor's rewritten sample still verifies, returns what the plain class
 * returns, and logs one entry and one exit line per call, with call lines only when asked. The
 * rewrite is reached in three ways: through main on a class file, through the instrumentation
 * service deployed in an MBean server, and through instrument() called directly. Each test defines
 * the rewritten bytes with its own loader and then reads the sample's log lines through
 * sampleLog(). Each test first calls sampleLog() and discards the result, so that only the lines
 * its own calls produce are counted.
 */
package solberel.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.ServiceFactory;
import solberel.logger.BufferLogEventHandler;
import solberel.logger.LogEvent;
import solberel.util.JRunURLClassLoader;

/**
 * MethodInstrumentor rewrites classes so that their methods report entry and exit (and, if asked,
 * the calls they make), as its main does to a class file and as the instrumentation service does
 * to each class a server loader defines; the rewritten classes verify and run on this VM.
 */
public class MethodInstrumentorTest {

    /**
     * Serves two purposes: it is the one name that define() defines itself rather than delegating,
     * and it is the text that picks the sample's lines out of the log.
     */
    private static final String SAMPLE = InstrumentedSample.class.getName();

    /**
     * Always reads the compiled, unmodified class from the test classpath, so every test rewrites
     * the original bytes rather than a copy another test has already rewritten.
     */
    private static byte[] sampleBytes() throws Exception {
        InputStream in = InstrumentedSample.class.getResourceAsStream("InstrumentedSample.class");
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    /** A loader that defines the sample from the bytes, with the test's classes behind it. */
    private static Class define(final byte[] bytes) throws Exception {
        // Only SAMPLE is defined here. Every other name goes to the test's loader, so the
        // rewritten class still links against the real logger and kernel classes.
        ClassLoader loader = new ClassLoader(MethodInstrumentorTest.class.getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(SAMPLE))
                    return super.loadClass(name, resolve);
                // Reuses a class this loader has already defined, because defining the same name a
                // second time in one loader throws a LinkageError.
                Class c = findLoadedClass(name);
                return c != null ? c : defineClass(name, bytes, 0, bytes.length);
            }
        };
        return loader.loadClass(SAMPLE);
    }

    /**
     * Takes the first public method with the name and does not compare parameter types; this works
     * because the sample declares each name it calls once, and Object has no method with those
     * names.
     */
    private static Object call(Object target, String name, Object[] args) throws Exception {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name))
                return methods[i].invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** The sample's lines logged to the default logger since the last call, each without the hash code. */
    private static List sampleLog() {
        // Starts empty and stays empty when the handler has no event list.
        List lines = new ArrayList();
        ArrayList events = BufferLogEventHandler.getEvents();
        if (events != null) {
            for (Iterator i = events.iterator(); i.hasNext(); ) {
                String line = ((LogEvent)i.next()).getFormattedMessage("{log.message}");
                // Keeps only lines that name the sample. The number after the class name may be
                // negative, hence -?, and it is replaced by # so that expected lines can be
                // written as constants.
                if (line.indexOf(SAMPLE) >= 0)
                    lines.add(line.replaceFirst(SAMPLE + " -?\\d+ ", SAMPLE + " # "));
            }
        }
        return lines;
    }

    @Test
    public void mainRewritesTheClassFile() throws Exception {
        // The argument passed to main is this relative path with dots in place of slashes, so the
        // file must sit there before main runs.
        File file = new File("target/instrumented/solberel/instrument/InstrumentedSample.class");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(sampleBytes());
        out.close();
        // Called only to discard earlier log lines, so the two lines counted after the call come
        // from the rewritten class alone.
        sampleLog();

        MethodInstrumentor.main(new String[] {"target.instrumented.solberel.instrument.InstrumentedSample"});
        byte[] rewritten = Files.readAllBytes(file.toPath());
        // main writes the rewritten class back over the same file, so the bytes read back must
        // differ from the compiled ones.
        assertFalse(Arrays.equals(sampleBytes(), rewritten));

        Object sample = define(rewritten).newInstance();
        // service(1) takes case 1: the loop leaves sum at 0, parsing "1" makes it 1, and the call
        // returns 101. The exit line therefore carries the source line of that return, followed by
        // one further number.
        assertEquals(new Integer(101), call(sample, "service", new Object[] {new Integer(1)}));
        List log = sampleLog();
        assertEquals(2, log.size());
        assertEquals("METHOD ENTER " + SAMPLE + " # service(int) 10", log.get(0));
        assertTrue((String)log.get(1), ((String)log.get(1)).matches("METHOD EXIT " + SAMPLE + " # service\\(int\\) 28 \\d+"));
    }

    @Test
    public void serviceInstrumentsWhatServerLoadersDefine() throws Exception {
        // The deployer reads services from this file: an InstrumentationService that holds a
        // MethodInstrumentor limited to classes matching solberel.instrument.* and to methods
        // named doGet, plus a LicenseService.
        File xml = File.createTempFile("jrun", ".xml");
        xml.deleteOnExit();
        FileWriter w = new FileWriter(xml);
        w.write("<jrun-server><service class=\"solberel.instrument.InstrumentationService\" name=\"InstrumentationService\">"
            + "<service class=\"solberel.instrument.MethodInstrumentor\" name=\"MethodInstrumentor\">"
            + "<attribute name=\"ClassName\">solberel.instrument.*</attribute>"
            + "<attribute name=\"InstrumentMethods\">true</attribute>"
            + "<attribute name=\"InstrumentMethod\">doGet</attribute></service></service>"
            + "<service class=\"solberel.license.LicenseService\" name=\"LicenseService\"/></jrun-server>");
        w.close();
        // The sample is copied outside the test classpath so that the JRunURLClassLoader has to
        // define it from this directory, and only a definition made that way can pass through the
        // service.
        File classes = new File("target/instrumented-classes");
        new File(classes, "solberel/instrument").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(classes, "solberel/instrument/InstrumentedSample.class"));
        out.write(sampleBytes());
        out.close();
        // the test's classes, without the sample
        ClassLoader parent = new ClassLoader(getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The parent refuses the sample, so the lookup cannot end with the already loaded,
                // uninstrumented class.
                if (name.equals(SAMPLE))
                    throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };

        // A fresh MBean server keeps these services apart from any other server. setURL must come
        // before loadServices, which reads the file that was set.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName deployer = ServiceFactory.createService(server, JRunServiceDeployer.OBJECT_NAME,
            JRunServiceDeployer.class.getName(), null).getObjectName();
        server.invoke(deployer, "setURL", new Object[] {xml.toURI().toURL()}, new String[] {"java.net.URL"});
        server.invoke(deployer, "loadServices", null, null);
        try {
            sampleLog();
            // The loader is made only after loadServices, once the instrumentation service is
            // running, so the definition of the sample passes through it.
            JRunURLClassLoader loader = new JRunURLClassLoader(new URL[] {classes.toURI().toURL()}, parent);
            Object sample = loader.loadClass(SAMPLE).newInstance();
            // doGet(5, " ab ") returns 5 + "ab".length() = 7, and service(0) returns 100. Only
            // doGet is named by InstrumentMethod, so just its two lines are logged and service
            // adds none.
            assertEquals(new Long(7), call(sample, "doGet", new Object[] {new Long(5), " ab "}));
            assertEquals(new Integer(100), call(sample, "service", new Object[] {new Integer(0)}));
            List log = sampleLog();
            assertEquals(2, log.size());
            assertEquals("METHOD ENTER " + SAMPLE + " # doGet(long,String) 35", log.get(0));
            assertTrue((String)log.get(1), ((String)log.get(1)).startsWith("METHOD EXIT " + SAMPLE + " # doGet(long,String) 37 "));
        } finally {
            // Shutting down in finally keeps a failed assertion from leaving the services running
            // for later tests.
            server.invoke(deployer, "shutdownServices", null, null);
        }
        // After shutdown the service's static instance is cleared again.
        assertEquals(null, InstrumentationService.getInstrumentationService());
    }

    /** Each way out of a method reports its exit once, at the line of its return; calls are reported when asked. */
    @Test
    public void rewritesBranchesAndReturns() throws Exception {
        // All the settings are made before start(), and instrument() is called only after it.
        MethodInstrumentor instrumentor = new MethodInstrumentor();
        instrumentor.setClassName("*");
        instrumentor.setInstrumentMethods(true);
        instrumentor.setInstrumentMethod("*");
        instrumentor.setInstrumentCalls(true);
        instrumentor.setInstrumentCallsTo("java.lang.String.trim");
        instrumentor.start();
        // The null third argument is passed as given; the bytes returned are defined by a private
        // loader so they can be compared with the plain class.
        Object sample = define(instrumentor.instrument(SAMPLE, sampleBytes(), null)).newInstance();
        // The unmodified class gives the expected return value for each argument.
        Object plain = new InstrumentedSample();
        sampleLog();

        // Each n ends service by a different exit. With 0, sum becomes 1 and case 0 returns 100.
        // With 1, case 1 returns 101. With 2, sum is 0 + 0 - 1 + 1 = 0 and default returns it.
        // With -1, parsing "x" throws and the catch returns -2. With 30, the evens 0..28 add 210
        // and the 15 odd values subtract 15, so sum is 195 > 100 and the method returns -1 before
        // the try.
        int[] n = {0, 1, 2, -1, 30};
        int[] exitLine = {26, 28, 30, 22, 18};
        for (int i = 0; i < n.length; i++) {
            Object[] args = {new Integer(n[i])};
            assertEquals(call(plain, "service", args), call(sample, "service", args));
            List log = sampleLog();
            assertEquals(log.toString(), 2, log.size());
            assertEquals("METHOD ENTER " + SAMPLE + " # service(int) 10", log.get(0));
            assertTrue(log.toString(), ((String)log.get(1)).startsWith("METHOD EXIT " + SAMPLE + " # service(int) " + exitLine[i] + " "));
        }

        // With a null s, doGet returns a before trim is reached, so only the method's own entry
        // and exit are logged.
        assertEquals(new Long(5), call(sample, "doGet", new Object[] {new Long(5), null}));
        assertEquals(2, sampleLog().size());
        // With a non-null s the four lines come in this order: method entry, call entry, call
        // exit, method exit. The call is reported because setInstrumentCallsTo names String.trim.
        assertEquals(new Long(7), call(sample, "doGet", new Object[] {new Long(5), " ab "}));
        List log = sampleLog();
        assertEquals(log.toString(), 4, log.size());
        assertEquals("CALL ENTER " + SAMPLE + " # doGet(long,String) java.lang.String trim() 37", log.get(1));
        assertTrue(log.toString(), ((String)log.get(2)).startsWith("CALL EXIT " + SAMPLE + " # doGet(long,String) java.lang.String trim() 37 "));

        // doPost(null) leaves at its explicit return. doPost(buffer) falls off the end of the void
        // method, whose exit is reported at the line of its closing brace. Each call logs two
        // lines.
        StringBuffer buffer = new StringBuffer();
        call(sample, "doPost", new Object[] {null});
        call(sample, "doPost", new Object[] {buffer});
        assertEquals("done", buffer.toString());
        log = sampleLog();
        assertEquals(log.toString(), 4, log.size());
        assertTrue(log.toString(), ((String)log.get(1)).startsWith("METHOD EXIT " + SAMPLE + " # doPost(StringBuffer) 42 "));
        assertTrue(log.toString(), ((String)log.get(3)).startsWith("METHOD EXIT " + SAMPLE + " # doPost(StringBuffer) 44 "));

        // A static method is rewritten as well; its body is a single return, so the entry carries
        // that line.
        assertEquals(new Integer(6), call(sample, "twice", new Object[] {new Integer(3)}));
        assertEquals("METHOD ENTER " + SAMPLE + " # twice(int) 47", sampleLog().get(0));
    }
}
