package jrun.jsp;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import solberel.util.ExceptionUtil;

/**
 * JSPC is a stand-alone JSP translator and compiler. JSPC uses the JRun JSP
 * engine.
 */
public class JSPC {

	protected JSPEngine jspEngine;
	protected CompilerContext application;
	protected String outputDir;
	protected String webRoot;
	protected boolean verbose;
    protected boolean debug;
	protected boolean force = true;
    protected boolean keepGoing;

    public JSPC(String outputDir, String webRoot, boolean keepGoing) throws Exception {
        this.webRoot = webRoot;
        this.keepGoing = keepGoing;

        application = new CompilerContext(webRoot);//create compiler application context
        // The context loader is set before the engine is built, so JSP compilation can find the
        // classes in WEB-INF.
        Thread.currentThread().setContextClassLoader(application.getClassLoader());
        jspEngine = new JSPEngine(application, webRoot);//create compiler with instance of application 

        jspEngine.setOutputDir(outputDir);//where generated source and classes will go
    }

	/**
     * Compiles the given pages, returns an error code.
     */
    public int compile(List pages) {
        int error = 0;//set a value that represents successful compilation 
        // Set again, because the context loader may have changed since construction.
        Thread.currentThread().setContextClassLoader(application.getClassLoader());//uses application classloader to load compiler classes

        List expandedPages = expand(pages);//expand to the complete list

        Iterator i = expandedPages.iterator();
        while (i.hasNext()) {//iterate and compile
            String page = (String)i.next();
            System.err.println("Compiling: " + page);
            try {
                //send file to the appropriate engine compilation method
                if (page.endsWith(".jst")) {
                    jspEngine.translateJST(page);
                }
                else {
                    jspEngine.translateJSP(page);
                }
            }
            catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                else {
                    System.err.println(e.getMessage());
                }
                // Any failed page makes the whole run return 1, even when it keeps going.
                error = 1;//indicate something went wrong
                if (!keepGoing) {//if the -k option wasn't used then exit at first compile error
                    break;
                }
            }
        }
        return error;
    }

    /**
     * Returns an list of JSP page paths that need to be compiled.
     */
    private List expand(List pages) {
        List expanded = new ArrayList();

        Iterator i = pages.iterator();
        while (i.hasNext()) {
            String page = (String)i.next();
            // Only a trailing '*' or '*.jsp' is treated as a wildcard. Expansion lists a single
            // directory, without recursion, and keeps only .jsp pages.
            if (page.endsWith("*") || page.endsWith("*.jsp")) {
                // wildcard is present -- only .jsp pages will be expanded
                expanded.addAll(expandWildcard(page));
            }
            else {
                // no wildcard
                expanded.add(page);
            }
        }

        // nothing given: compile every page under the web root
        if(expanded.size() == 0){
            // Paths are built as "/dir/page.jsp", relative to the web root.
            getPagesRecursively(expanded, new File(webRoot), "");
        }

        return expanded;
    }

    private void getPagesRecursively(List pages, File directory, String base){
        // list and listFiles return null on an I/O error, which would throw NullPointerException
        // here.
        String[] files = directory.list(jspFilter);
        for(int i = 0; i < files.length; i++){
            String file = files[i];
            pages.add(base + "/" + file);
        }
        File[] dirs = directory.listFiles(dirFilter);
        for(int i = 0; i < dirs.length; i++){
            File dir = dirs[i];
            getPagesRecursively(pages, dir, base + "/" + dir.getName());
        }
    }
    
    private List expandWildcard(String pages) {
        // The page is expected to contain a '/', which getPages always adds.
        String dir = pages.substring(0, pages.lastIndexOf('/'));
        Set paths = application.getResourcePaths(dir);
        List pageList = new ArrayList(paths);
        Iterator i = pageList.iterator();
        while (i.hasNext()) {
            String page = (String)i.next();
            if (!page.endsWith(".jsp")) {
                i.remove();
            }
        }
        return pageList;
    }

    public static void main(String[] args) {
    	int i;
        boolean debug = false;
        boolean keepGoing = false;

        String outputDir = "./WEB-INF/jsp";
        String webRoot = ".";

        // Options are read only while arguments start with '-'. The d and w options take the next
        // argument, and an empty argument throws.
        for (i=0; (i < args.length) && (args[i].charAt(0) == '-'); i++) {
            switch (args[i].charAt(1)) {
            case 'd':
                // output directory
                outputDir = args[++i];
                break;
            case 'w':
                // web root
                webRoot = args[++i];
                break;
            case 'v':
                // set verbose mode
                debug = true;
                break;
            case 'k':
                // keep going on errors
                keepGoing = true;
                break;
            default:
                break;
            }
        }

        // Any remaining arguments are page paths.
        List pages = getPages(args, i);

        try {
            webRoot = new File(webRoot).getCanonicalPath();
        }
        catch (IOException ioe) {
            webRoot = new File(webRoot).getAbsolutePath();
        }

        try {
            JSPC jspc = new JSPC(outputDir, webRoot, keepGoing);
            jspc.debug = debug;
            // The exit code is 0 on success and 1 if any page failed.
            System.exit(jspc.compile(pages));
        }
        catch (Exception e) {
			System.err.println(e.getMessage());
            if (debug) {
            	System.err.println(ExceptionUtil.exceptionToString(e));
            }
            System.exit(1);
		}
	}

    /**
     * Returns a list of JSP paths relative to <code>webRoot</code> built from
     * the rest of the command line arguments starting at <code>i</code>.
     */
	private static List getPages(String[] args, int i) {
		List pages = new ArrayList();
        
        for (; i < args.length; i++) {
            // Each page gets a leading '/' and forward slashes, so it matches the webRoot +
            // uripath joining.
            pages.add('/' + args[i].replace('\\', '/'));
        }
        
		return pages;
	}
    
    FileFilter dirFilter = new FileFilter(){
        public boolean accept(File pathname){
            return pathname.isDirectory();
        }
    };
    
    FilenameFilter jspFilter = new FilenameFilter(){
        public boolean accept(File dir, String name){
            return name.endsWith(".jsp") || name.endsWith(".jst");
        }
    };

	private static void usage() {
		System.exit(1);
	}	
}
