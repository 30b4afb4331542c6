package solberel.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import solberel.compiler.JavaCompiler;
import solberel.resource.ResourceURLClassLoader;
import solberel.resource.ResourceURLStreamHandler;

/**
 * A ClassLoader which dynamically loads and reloads classes.
 *
 * <p>Take a close look at the dependency checking code to find out how it
 * works. </p>
 *
 */
public class DynamicClassLoader extends ResourceURLClassLoader {
    /**
     * Keyed by class name. Entries are dropped when a change is seen or by the slave loader, and
     * are created again on the next lookup.
     */
    private Map loadedClasses = Collections.synchronizedMap(new HashMap());
    /**
     * Replaced wholesale by cycleClassLoader. A loader can define a class only once, so a reload
     * needs a fresh loader.
     */
    private volatile SlaveURLClassLoader currentClassLoader;
    private BreadCrumbs breadCrumbs = new BreadCrumbs();
    /**
     * Holds the name this loader was asked for, so the slave loader can tell it apart from classes
     * pulled in while defining it.
     */
    private ThreadLocal originalFindClass = new ThreadLocal();
    /**
     * Numbers each slave loader for trace output. It is shared across all instances.
     */
    private static int surlCount = 0;
    private boolean systemFirst = true;
    /**
     * Per-thread list of class names already handed out in the current request, reset by the
     * filter. It is null on threads the filter never ran on.
     */
    static ThreadLocal clsServed = new ThreadLocal();
    private ResourceURLStreamHandler resourceURLStreamHandler =
            new ResourceURLStreamHandler();
    private JavaCompiler javaCompiler;


    public DynamicClassLoader(URL[] urls, boolean systemFirst) {
        this(urls, false, systemFirst);
    }

    public DynamicClassLoader(URL[] urls,
                              boolean compile,
                              boolean systemFirst) {
        this(urls, getSystemClassLoader(), compile, systemFirst, null);

    }

    public DynamicClassLoader(URL[] urls, ClassLoader parent,
                              boolean compile, boolean systemFirst,
                              String compiler) {
        super(urls, parent);
        this.systemFirst = systemFirst;
        // Must run before any lookup, because findClass delegates to currentClassLoader.
        cycleClassLoader();
        if (compile) {
            // The compiler is created with this loader as context loader. The previous loader is
            // restored even if construction fails.
            ClassLoader originalCL =
                    Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(this);
                javaCompiler = new JavaCompiler();
                if (compiler != null) {
                    javaCompiler.setCompiler(compiler);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(originalCL);
            }
        }
    }

    public boolean getSystemFirst() {
        return systemFirst;
    }

    public void setSystemFirst(boolean systemFirst) {
        this.systemFirst = systemFirst;
    }

    protected Class findClass(String name) throws ClassNotFoundException {

        Class cls = null;
        try {
            // Cleared in finally so a failed lookup does not leave a stale name for the next call
            // on this thread.
            originalFindClass.set(name);
            // Checks timestamps first. A detected change swaps in a new slave loader before the
            // class is looked up.
            updateClass(name);
            cls = currentClassLoader.findClass(name);
        } finally {
            originalFindClass.set(null);
        }
        return cls;
    }

    private void cycleClassLoader() {
        currentClassLoader = new SlaveURLClassLoader(getURLs(), getParent());
        // The new slave inherits the load-from list, so cycling does not lose it.
        currentClassLoader.setLoadFrom(getLoadFrom());
    }

    public void setLoadFrom(JRunURLClassLoader[] urls) {
        // Set on the current slave as well, since cycleClassLoader only copies it when a new slave
        // is made.
        currentClassLoader.setLoadFrom(urls);
        super.setLoadFrom(urls);
    }

    private void updateClass(String name) throws ClassNotFoundException {
        LoadedClass lc = (LoadedClass) loadedClasses.get(name);
        // Null from createLoadedClass means the parent owns the class, so no change tracking
        // applies.
        if (lc == null) {
            lc = createLoadedClass(name);
        }
        if (lc != null) {
            try {
                // Checks this class and, recursively, its dependencies. A change anywhere throws.
                lc.update();
            } catch (SomethingChangedException cne) {
                // remove the class loader and any classes it was in charge of
                cycleClassLoader();
                loadedClasses.remove(name);
            }
        }
    }

    private LoadedClass createLoadedClass(String name) throws
            ClassNotFoundException {
        try {
            // try the parent class loader first
            getParent().loadClass(name);
            // Parent-loaded classes are never tracked or reloaded.
            return null;
        } catch (ClassNotFoundException cnfe) {
            // failed to load it from the parent, so we have to make a
            // LoadedClass object which will manage it
            if (Trace.classloader) {
                Trace.trace("DynamicClassLoader: creating LoadedClass for: " +
                            name);
            }
            // neither a compiled class nor its source is available
            if (getFileResource(name, ".class") == null &&
                    getFileResource(name, ".java") == null) {
                throw new ClassNotFoundException(name);
            }
            try {
                LoadedClass lc = new LoadedClass(name);
                loadedClasses.put(name, lc);
                return lc;
            } catch (IOException e) {
                // Any I/O failure while opening the class or source resource is reported as not
                // found.
                throw new ClassNotFoundException(name);
            }
        }
    }

    private URL getFileResource(String name, String suffix) {
        // For example, "a.b.C" with ".class" becomes "a/b/C.class".
        return getResource(name.replace('.', '/').concat(suffix));
    }


    class SlaveURLClassLoader extends ResourceURLClassLoader {

        private int currentSURL;

        public SlaveURLClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
            currentSURL = surlCount;
            surlCount++;
            if (Trace.classloader) {
                Trace.trace("creating " + toString());
            }
        }

        protected Class findClass(String name) throws ClassNotFoundException {

            // Non-null only while DynamicClassLoader.findClass is running on this thread.
            String fromD = (String) originalFindClass.get();

            ArrayList listOfServedClasses = (ArrayList) clsServed.get();
            boolean givenAlreadyInThread = false;
            if (listOfServedClasses != null) {
                givenAlreadyInThread = listOfServedClasses.contains(name);
            }
            // if we requested this class, or we have already given up this class within this request
            // then we can keep this class instance.
            if (givenAlreadyInThread == false &&
                    name.equals(fromD) == false) {
                // A class reached as a dependency and not yet served in this request loses its
                // cache entry, so this slave defines it again instead of reusing a cached Class.
                // Without the filter's list, every such dependency is redefined.
                loadedClasses.remove(name);
                if (Trace.classloader) {
                    Trace.trace("Removing class " + name +
                                " because of dependency on " + name);
                }
            }

            LoadedClass lc = (LoadedClass) loadedClasses.get(name);
            if (lc == null) {
                lc = createLoadedClass(name);
            }

            // Find the class passing call up, but keep track
            // of class loaders...
            Class c;
            // A cached Class is reused only when its entry survived the check above.
            if (lc != null && lc.cls != null) {
                c = lc.cls;
            } else {
                // Defines the class in this slave. The new Class then records its dependencies via
                // init or the constructor.
                c = super.findClass(name);
                try {
                    if (lc == null) {
                        loadedClasses.put(name, new LoadedClass(c));
                    } else {
                        lc.init(c);
                    }
                } catch (IOException ioe) {
                    throw new ClassNotFoundException(ioe.getMessage(), ioe);
                }
            }
            // Recording the name lets later lookups in the same request reuse this Class.
            if (c != null && listOfServedClasses != null) {
                listOfServedClasses.add(name);
            }

            return c;
        }

        public String toString() {
            return super.toString() + "(" + currentSURL + ")";
        }
    }

    /**
     * Tracks one class's file timestamps and a snapshot of its dependencies. Clone copies fields
     * shallowly, so each dependency copy keeps the timestamp it had when taken.
     */
    class LoadedClass implements Cloneable {

        String clsName;
        Class cls;
        private long timeStamp;
        private URLConnection classFile;
        private URLConnection sourceFile;
        private List dependencies = new ArrayList();

        public LoadedClass(String clsName) throws IOException,
                                                  ClassNotFoundException {
            this.clsName = clsName;
            init();
        }

        public LoadedClass(Class cls) throws IOException, ClassNotFoundException {
            // Opens the resources first, then reads dependencies from the loaded class.
            this(cls.getName());
            init(cls);
        }

        public void init(Class cls) {
            this.cls = cls;
            loadDependencies();
        }

        public void init() throws IOException, ClassNotFoundException {

            // Resources are resolved only while classFile is unset. The timestamp is always read
            // from the held connection.
            if (classFile == null) {
                classFile = getURLConnection(clsName.replace('.',
                        '/') +
                        ".class");

                // Non-file resources get no source lookup, so they are never compiled here.
                if (classFile != null &&
                        "file".equals(classFile.getURL().getProtocol()) ==
                        false) {
                    // for a class inside a jar, watch the jar file itself
                    if (classFile instanceof JarURLConnection) {
                        // The jar file's timestamp stands in for the entry's, so any change to the
                        // jar marks every class in it as changed.
                        URL jarURL = ((JarURLConnection) classFile).getJarFileURL();
                        classFile = new URL("file", null, 0, jarURL.getFile(),
                                resourceURLStreamHandler).openConnection();
                    }
                } else {
                    sourceFile = getURLConnection(clsName.replace('.',
                            '/') +
                            ".java");
                    // Only a source file exists: compile it, after which the class file must
                    // appear.
                    if (classFile == null && sourceFile != null) {
                        compile();
                        if ((classFile = getURLConnection(clsName.replace('.',
                                '/') +
                                ".class")) ==
                                null) {
                            throw new ClassNotFoundException(clsName);
                        }
                    } else if (classFile == null) {
                        throw new ClassNotFoundException(clsName);
                    }
                }
            }
            // Baseline that hasChanged compares against.
            timeStamp = classFile.getLastModified();
        }

        private URLConnection getURLConnection(String res) throws IOException {
            URL resource = currentClassLoader.getResource(res);
            URLConnection conn = null;
            if (resource != null) {
                conn = resource.openConnection();
            }

            return conn;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void update() throws ClassNotFoundException,
                                    SomethingChangedException {

            // When enter refuses the name, this class and its dependencies are skipped. leave runs
            // in finally even when a change is thrown.
            if (breadCrumbs.enter(clsName)) {
                try {
                    this.hasChanged();
                    for (Iterator iterator = dependencies.iterator();
                         iterator.hasNext();) {
                        LoadedClass lc = (LoadedClass) iterator.next();
                        // Dependencies are clones, so their timestamps are those seen when this
                        // class was loaded.
                        lc.update();
                    }
                } finally {
                    breadCrumbs.leave(clsName);
                }
            }
        }

        private void hasChanged() throws SomethingChangedException,
                                         ClassNotFoundException {

            long classLastMod;
            // Any difference counts, whether the file is older or newer.
            if ((classLastMod = classFile.getLastModified()) != timeStamp) {
                // Dropping cls makes the next slave lookup define the class again.
                cls = null;
                throw new ReloadNeededException(this);
            } else if (javaCompiler != null && sourceFile != null &&
                       sourceFile.getLastModified() > classLastMod) {
                cls = null;
                compile();
                throw new ReloadNeededException(this);
            }

        }

        private String fixPath(String path) {
            // if we are on windows, need to remove leading file's slash
            if (File.separatorChar == '\\' && path.charAt(0) == '/') {
                path = path.substring(1);
            }
            return path;
        }

        void compile() throws ClassNotFoundException {
            // Without a compiler this does nothing, so a source-only class then fails in init.
            if (javaCompiler != null) {
                try {
                    String path = sourceFile.getURL().getFile();
                    // if we are on windows, need to remove leading file's slash
                    path = fixPath(path);
                    javaCompiler.compile(path, clsName);
                } catch (Exception e) {
                    // The message is printed as well as wrapped.
                    System.err.println(e.getMessage());
                    throw new ClassNotFoundException(e.getMessage(), e);
                }
            }
        }

        void loadDependencies() {
            Set dependencyNames = getClassDependencies(cls);
            if (dependencyNames == null) {
                return;
            }
            for (Iterator iterator = dependencyNames.iterator();
                 iterator.hasNext();) {
                String className = (String) iterator.next();
                LoadedClass lc = (LoadedClass) loadedClasses.get(className);
                // Names containing '$' are linked only when already tracked. They are never
                // created here.
                if (lc == null && className.indexOf('$') == -1) {
                    try {
                        // Failures leave the dependency unlinked. Parent-owned classes return null
                        // and are not linked either.
                        lc = createLoadedClass(className);
                    } catch (Exception e) {
                        // if the inner class references its parent, and we have
                        // the inner class somehow, don't want to have a
                        // forward reference to its parent that is useless
                    }
                }
                if (lc != null) {
                    try {
                        // The clone snapshots the dependency's current timestamp and Class.
                        dependencies.add(lc.clone());
                    } catch (CloneNotSupportedException e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    // PURPOSE: Given a class, retrieve all the Classes that this class depends upon.
    // PARAMS: cls - the Class object to check
    // INPUT: NA
    // OUTPUT: NA
    // RETURNS: A Set of the names of the classes the passed in class depends on,
    //          or null if its class file could not be read.
    //----------------------------------------------------------------------------

    public static Set getClassDependencies(Class cls) {
            Set dependencyList = null;
            try {
               // Reads the class file through the loader that loaded cls.
               InputStream inFileStream = cls.getClassLoader().getResourceAsStream(cls.getName().replace('.',
                       '/') +
                       ".class");
               if (inFileStream != null)
               {

                  try {
					  ClassConstantPool pool = read(inFileStream);
					  dependencyList = getClassRefs(pool);
				} finally {
					inFileStream.close();
				}

			   }
            }
            catch (IOException ioe)
            {
             // the class file could not be read, so we just ignore the exception
            }

            if (dependencyList != null) {
                // A class's constant pool holds its own name.
                dependencyList.remove(cls.getName());  // don't include self
            }
            return dependencyList;
    }


    class SomethingChangedException extends Exception {

        private LoadedClass lc;

        public SomethingChangedException(LoadedClass lc) {
            this.lc = lc;
        }

        public LoadedClass getLoadedClass() {
            return lc;
        }

        public String getMessage() {
            return lc.clsName;
        }

    }


    class ReloadNeededException extends SomethingChangedException {
        public ReloadNeededException(LoadedClass lc) {
            super(lc);
        }
    }


    class CompilationNeededException extends SomethingChangedException {
        public CompilationNeededException(LoadedClass lc) {
            super(lc);
        }
    }


	private static final int CLASS_MAGIC = 0xcafebabe;

	
    //----------------------------------------------------------------------------
	    // PURPOSE: Read the ClassConstantPool from class file
	    // PARAMS: inputStream - an InputStream for the file to read in from
	    // RETURNS: A ClassConstantPool with the class references from the specified class file
	    //----------------------------------------------------------------------------

	    public static ClassConstantPool read(InputStream stream) throws IOException {
		DataInputStream classStream = new DataInputStream(stream);

		// get the magic bytes
		if (classStream.readInt() != CLASS_MAGIC) {
			// This is an Error, not an IOException, so getClassDependencies lets it propagate.
			throw new ClassFormatError("No Magic Code Found - probably not a Java class file.");
		}

		// get the version
		classStream.readUnsignedShort();
		classStream.readUnsignedShort();

		ClassConstantPool constantPool = new ClassConstantPool();
		constantPool.read(classStream);

		// our data is at the front, so rest of this stuff is unnecessary to
		// read.
		classStream.readUnsignedShort();
		// These three are access_flags, this_class and super_class.
		classStream.readUnsignedShort();
		classStream.readUnsignedShort();
		return constantPool;
	    }

        //----------------------------------------------------------------------------
    	    // PURPOSE: Retrieve all the class references from the specified ClassConstantPool
    	    // PARAMS:   constantPool -   the constant pool to retrieve the Class references from
    	    // RETURNS: A Set of all the Class references from the passed ClassConstantPool
    	    //----------------------------------------------------------------------------

        private static Set getClassRefs(ClassConstantPool constantPool)
        {
            Set classRefs = new HashSet();
            String[] entries = constantPool.getEntries();
    	    for (int i = 0; i < entries.length; i++)
    	    {
    		String entry = entries[i];
    		// For example, "java/lang/String" becomes "java.lang.String".
    		classRefs.add(convertSlashName(entry));
            }
            return classRefs;
        }

    
    //----------------------------------------------------------------------------
    // PURPOSE: Used to convert a file name to a class name.
    // PARAMS: name - the file name
    // INPUT: NA
    // OUTPUT: NA
    // RETURNS: A String containing the converted file name.
    // REMARKS: Converts / and \ to . .
    //----------------------------------------------------------------------------

    public static String convertSlashName(String name)
    {

         // Both separators map to '.', so "a/b\C" becomes "a.b.C".
         name = name.replace('\\','.');
         name = name.replace('/','.');

         return name;
    }



}
