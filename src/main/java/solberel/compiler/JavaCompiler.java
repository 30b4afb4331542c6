/*
 * compile builds a javac argument list and passes it either to the in-process compiler from
 * ToolProvider or to an external command. Both paths return a list of error lines, and a non-empty
 * list becomes a CompilationFailedException. When an SMAP string is given, ASM then rewrites the
 * compiled class file so that its source debug extension holds that text. getClassPath and toPath
 * build the class path once, in the constructor.
 */
package solberel.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Compiles one Java source file with the JDK's own compiler. Without an output directory the
 * class is written next to its source. The class path is taken from the thread context class
 * loader at construction time, so the compiled code sees the classes of the caller.
 */
public class JavaCompiler {
    public static final String ENCODING = "UTF-8";

    private String outputDir;
    private String compiler;
    private String classPath;

    public JavaCompiler() {
        this(null);
    }

    public JavaCompiler(String outputDir) {
        this.outputDir = outputDir;
        // The class path is computed only here, so loaders set on the thread after construction
        // are not seen by later compiles.
        classPath = getClassPath(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Null or "javac" selects the JDK's compiler in this process; any other value is the path of a
     * compiler command that takes javac's options.
     */
    public void setCompiler(String compiler) {
        this.compiler = compiler;
    }

    public void compile(String sourceFile, String className) throws CompilationFailedException {
        compile(sourceFile, className, null);
    }

    /**
     * Compiles sourceFile and, when smap is given, stores it in the SourceDebugExtension
     * attribute of the class file.
     */
    public void compile(String sourceFile, String className, String smap)
        throws CompilationFailedException
    {
        File source = new File(sourceFile).getAbsoluteFile();
        // dir is also added to the class path, so classes already compiled into the output
        // directory resolve.
        String dir = outputDir != null ? outputDir : source.getParent();
        List args = new ArrayList();
        args.add("-classpath");
        // The order is caller loaders, then the source's own directory, then the output directory,
        // so the caller's classes take precedence.
        args.add(classPath + File.pathSeparator + source.getParent() + File.pathSeparator + dir);
        // Without -d, javac writes the class beside its source, which matches dir and the class
        // file path worked out below.
        if (outputDir != null) {
            args.add("-d");
            args.add(outputDir);
        }
        args.add("-encoding");
        args.add(ENCODING);
        args.add("-g");
        args.add("-nowarn");
        // -g keeps full debug info and -proc:none turns off annotation processing; warnings are
        // suppressed because only errors are collected.
        args.add("-proc:none");

        List errors = compiler == null || compiler.equals("javac")
            ? compileInProcess(source, args) : compileExternal(source, args);
        if (!errors.isEmpty())
            throw new CompilationFailedException(sourceFile, errors);

        if (smap != null) {
            // With an output directory, className "a.b.C" gives outputDir/a/b/C.class; without
            // one, it gives C.class in the source's directory. A name without a dot has
            // lastIndexOf -1, so substring(0) keeps the whole name.
            File classFile = new File(outputDir != null ? outputDir : source.getParent(),
                                      (outputDir != null ? className.replace('.', '/')
                                       : className.substring(className.lastIndexOf('.') + 1)) + ".class");
            try {
                addSourceDebugExtension(classFile, smap);
            } catch (IOException ioe) {
                // errors is empty at this point, so the exception carries only the rewrite
                // failure.
                errors.add(classFile + ": " + ioe);
                throw new CompilationFailedException(sourceFile, errors);
            }
        }
    }

    private List compileInProcess(File source, List args) throws CompilationFailedException {
        javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
            throw new CompilationFailedException("No Java compiler in this runtime", new ArrayList());
        DiagnosticCollector diagnostics = new DiagnosticCollector();
        StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, null, null);
        Iterable units = fm.getJavaFileObjects(new File[] { source });
        // The task's boolean result is ignored; success is judged only by the collected ERROR
        // diagnostics.
        javac.getTask(null, fm, diagnostics, args, null, units).call();
        try { fm.close(); } catch (IOException ioe) { }

        List errors = new ArrayList();
        for (Iterator i = diagnostics.getDiagnostics().iterator(); i.hasNext();) {
            Diagnostic d = (Diagnostic) i.next();
            // Warnings and notes are dropped, so they never fail a compile.
            if (d.getKind() != Diagnostic.Kind.ERROR)
                continue;
            JavaFileObject file = (JavaFileObject) d.getSource();
            // Produces path:line: message. A diagnostic with no source gets an empty path, and
            // with no position its line is Diagnostic.NOPOS (-1), giving ":-1: message".
            errors.add((file == null ? "" : new File(file.toUri()).getPath()) + ':'
                       + d.getLineNumber() + ": " + d.getMessage(Locale.getDefault()));
        }
        return errors;
    }

    private List compileExternal(File source, List args) throws CompilationFailedException {
        List command = new ArrayList();
        command.add(compiler);
        command.addAll(args);
        command.add(source.getPath());
        List errors = new ArrayList();
        try {
            // Merging stderr into stdout lets one read drain both streams, so the process cannot
            // block on a full error pipe before waitFor.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(readAll(p.getInputStream()));
            // A zero exit status yields no errors, whatever the output says.
            if (p.waitFor() != 0) {
                String[] lines = output.split("\r?\n");
                for (int i = 0; i < lines.length; i++)
                    if (lines[i].indexOf(".java:") != -1)
                        errors.add(lines[i]);
                if (errors.isEmpty())
                    errors.add(output);
            }
        } catch (IOException ioe) {
            // A command that cannot be started ends up here, so compile still throws instead of
            // returning silently.
            errors.add(compiler + ": " + ioe.getMessage());
        } catch (InterruptedException ie) {
            errors.add(compiler + ": " + ie.getMessage());
        }
        return errors;
    }

    private static void addSourceDebugExtension(File classFile, final String smap) throws IOException {
        InputStream in = new FileInputStream(classFile);
        byte[] bytes;
        try {
            bytes = readAll(in);
        } finally {
            in.close();
        }
        ClassReader reader = new ClassReader(bytes);
        // Passing the reader lets ASM copy the constant pool and unchanged methods; flags 0
        // recompute no frames or maximums.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            // The SourceFile name is kept and any earlier debug extension is replaced. This hook
            // runs only when the class has a SourceFile attribute, which -g ensures.
            public void visitSource(String file, String debug) {
                super.visitSource(file, smap);
            }
        }, 0);
        // The whole file has been read into bytes before this point, which is required because
        // opening the stream truncates the file.
        FileOutputStream out = new FileOutputStream(classFile);
        try {
            out.write(writer.toByteArray());
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The file URLs of every URLClassLoader from loader up to the system loader, then the JVM
     * class path.
     */
    static String getClassPath(ClassLoader loader) {
        // A LinkedHashSet keeps the first-seen order, so child loader entries come before parent
        // entries, and exact duplicate paths are dropped.
        Set entries = new LinkedHashSet();
        // The loop ends at the bootstrap loader (null parent). Loaders that are not
        // URLClassLoaders are skipped, but their parents are still visited.
        for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
            if (!(cl instanceof URLClassLoader))
                continue;
            URL[] urls = ((URLClassLoader) cl).getURLs();
            for (int i = 0; i < urls.length; i++) {
                String path = toPath(urls[i]);
                if (path != null)
                    entries.add(path);
            }
        }
        String jvmPath = System.getProperty("java.class.path");
        // java.class.path is added as one joined entry, so paths it shares with the loaders are
        // not removed as duplicates.
        if (jvmPath != null && jvmPath.length() > 0)
            entries.add(jvmPath);

        StringBuffer sb = new StringBuffer();
        for (Iterator i = entries.iterator(); i.hasNext();) {
            if (sb.length() > 0)
                sb.append(File.pathSeparatorChar);
            sb.append(i.next());
        }
        return sb.toString();
    }

    private static String toPath(URL url) {
        String spec = url.toString();
        // "jar:file:/x/lib.jar!/" becomes "file:/x/lib.jar". Only URLs for the root of a jar are
        // unwrapped; other jar URLs fail the protocol check below.
        if (spec.startsWith("jar:") && spec.endsWith("!/")) {
            try {
                url = new URL(spec.substring(4, spec.length() - 2));
            } catch (java.net.MalformedURLException mue) {
                return null;
            }
        }
        // Non-file URLs such as http ones cannot go on a javac class path, so they are left out.
        if (!"file".equals(url.getProtocol()))
            return null;
        try {
            // toURI decodes escapes like %20. If it fails, the raw URL path is used, and any
            // percent escapes in it are kept.
            return new File(url.toURI()).getPath();
        } catch (Exception e) {
            return new File(url.getPath()).getPath();
        }
    }
}
