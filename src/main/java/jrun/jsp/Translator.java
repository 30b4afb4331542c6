package jrun.jsp;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jrun.jsp.compiler.CompilerException;
import jrun.jsp.compiler.JSPCompiler;
import jrun.jsp.compiler.JSTTagLibraryInfo;
import jrun.jsp.compiler.LineNumberMapping;
import jrun.jsp.compiler.LineNumberMappingTable;
import jrun.jsp.compiler.TagLibraryException;

import solberel.compiler.CompilationFailedException;
import solberel.util.RB;

/**
 * Base for translating a page into a servlet class, with per-page locking and staleness checks.
 */
public abstract class Translator
{
    protected ServletContext application;
    protected JSPEngine jspEngine;


    /**
     * Creates a Translator attached to the specified application.
     */
    protected Translator(ServletContext application, JSPEngine jspEngine){
        this.application=application;
        this.jspEngine=jspEngine;
    }

    /**
     * Translates pageName using Runtime Translation.  The bytecode
     * resulting compile is dropped off in the given OutputDir.
     * Translation will be initiated only if necessary (the page or
     * its dependencies have been modified since last translation).
     */
    public final boolean translate(String pagePath, boolean force)
            throws ServletException, IOException {
        //Get PageLock Information
        PageState ps = getPageLock(pagePath);

        boolean translationDone = false;
        // The staleness check runs before locking, so a fresh page costs no synchronisation.
        if (force || needsTranslating(ps)) {

            boolean acquiredLock = false;
            synchronized (ps) {
                // A thread finding a translation in progress waits for it and then returns false
                // without translating again.
                if (ps.translationLock) {
                    do {
                        try {
                            ps.wait();
                        } catch(InterruptedException ie){}
                    } while (ps.translationLock);
                } else {
                    acquiredLock = true;
                    // Set inside the monitor so exactly one thread wins; the translation itself
                    // runs outside it.
                    ps.translationLock = true;
                }
            }
            if (acquiredLock) {
                try {
                    translate(ps);
                    translationDone = true;
                } finally {
                    synchronized (ps) {
                        // Cleared in finally with notifyAll so waiters wake even when translation
                        // throws.
                        ps.translationLock = false;
                        ps.notifyAll();
                    }
                }
            }
        }
        return translationDone;
    }

    protected final PageState getPageLock(String pagePath)
            throws IOException
    {
        return jspEngine.getPageState(pagePath);
    }

    /**
     * This file path is rooted from the WebApplication root.
     */
    protected String getClassName(String pagePath){
        return Utils.getPageClassName(pagePath);
    }

    /**
     * Create and parse a JSP file into servlet source.
     */
    protected void parsePage(TranslationContext tc)
        throws ServletException, IOException
    {
        JSPCompiler jspCompiler = getPageCompiler(tc);
        try {
            jspCompiler.compile();
        }
        catch (CompilerException ce) {
            throw new ServletException(ce);
        }
        return;
    }

    /**
     * Compile servlet source into bytecode.
     */
    protected void compilePage(TranslationContext tc)
        throws ServletException, IOException
    {
        // An old class file is removed first so a failed compile cannot leave a stale class in
        // use.
        File classFile = new File(jspEngine.getOutputDir(), tc.getClassName() + ".class");
        String srcPath = getBasePath(tc)+".java";

        try {
            if (classFile.exists()) {
                classFile.delete();
            }
            // The SMAP table is available only because parsePage ran earlier and filled the line
            // mappings.
            jspEngine.getJavaCompiler().compile(srcPath, tc.getClassName(), tc.getSMAPTable());
            
            if (!jspEngine.isKeepGenerated()) {
                new File(srcPath).delete();
            }
        }
        catch (CompilationFailedException e) {
            // Removes any partial class written by the failed compile.
            if (classFile.exists()) classFile.delete();
            throw new ServletException(
                RB.getString(this, "Translator.CompilationFailedException")+processCompileErrors(e, tc), e);
        }

        return;
    }

    PageDependencyInfo getPDI(String pagePath) throws IOException{
        return getPageLock(pagePath).pdi;
    }

    private String processCompileErrors(CompilationFailedException cfe, TranslationContext tc) {
        Enumeration errors = cfe.getErrors();
        if (errors == null || !errors.hasMoreElements()) {
            return cfe.getMessage();
        }

        StringBuffer buf = new StringBuffer();
        LineNumberMappingTable lnt = LineNumberMappingTable.createFromSMAP(tc.getSMAPTable());
        // Each error names the page and line that the failing Java line was generated from.
        while (errors.hasMoreElements()) {
            buf.append(LineNumberMappingTable.LINE_SEP);
            buf.append(mapCompileError(errors.nextElement().toString(), lnt));
        }
        return buf.toString();
    }

    /**
     * Turns "X.java:12: message" into "/page.jsp:3: message" when line 12 maps to the page.
     */
    static String mapCompileError(String error, LineNumberMappingTable lnt) {
        int start = error.indexOf(".java:") + 6;
        int end = error.indexOf(':', start);
        if (start == 5 || end == -1 || lnt == null)
            return error;
        try {
            LineNumberMapping m = lnt.getMapping(Integer.parseInt(error.substring(start, end)));
            if (m != null)
                return '/' + m.getSourceFile() + ':' + m.getSourceLine() + error.substring(end);
        } catch (NumberFormatException nfe) { }
        return error;
    }

    /**
     * Creates a {@link jrun.jsp.TranslationContext} for the given
     * path.
     *
     * @param application The current application.
     * @param pagePath The path of the page that will be translated.
     * @param className The class name of the generated page.
     *
     * @throws IOException If there is a problem getting
     *                     {@link jrun.jsp.TranslationContext}.
     */
    protected TranslationContext
    createTranslationContext(ServletContext application,
                             String pagePath, String className)
        throws IOException
    {
        return new TranslationContext(application, pagePath, className);
    }

    /**
     * A mutually exclusive translation method.
     */
    private synchronized void translate(PageState ps)
            throws ServletException, IOException {
        // Runs before parsing so a wrong-case request is rejected before anything is generated.
        checkServletPath(ps.pagePath);

        //Parse the JSP into the servlet source file.
        //This must be done before compile so the line number
        //mapping table is populated for the compiler.
        TranslationContext tc
            = createTranslationContext(application, ps.pagePath, ps.className);

        //Set in case an error occurs in which case we need to remove the
        //ps from the page index.
        Throwable error = null;

        try {
            parsePage(tc);

            //Now compile the generated servlet source into a class.
            //Note the compilePage method may get rid of the generated
            //source if compilation is successful and the 'keepGenerated'
            //init parameter is false.
            compilePage(tc);

            //Store the dependency info in the page index.
            ps.pdi = tc.getPageDependencyInfo();
            // Dependency info is stored only after compilation succeeds.
            jspEngine.storePDI(ps);
        } catch(ServletException se) {
            error = se;
            throw se;
        } catch(IOException ioe) {
            error = ioe;
            throw ioe;
        } catch(RuntimeException re) {
            error = re;
            throw re;
        } finally {
            // On any failure the page state is dropped so the next request starts from scratch.
            if (error != null) {
                //Error occured during translation,
                //so remove the ps from the page index.
                jspEngine.deletePageState(ps.pagePath);
            }
        }
    }

    /**
     * Returns true if any of the pages dependencies or taglibs have changed
     * since this page was last translated
     */
    protected boolean needsTranslating(PageState ps) throws IOException, ServletException {
        PageDependencyInfo pdi = ps.pdi;
        if(pdi == null){
            return true;
        }

        // check the version, if it is not the current then force translating.
        if (pdi.version != 7) {
            // The precompiled marker is exempt from the version check and is never compared
            // against file times.
            if (pdi != JSPEngine.PRECOMPILED_PDI)
                return true;
        }

        /*  Skip the real check if the last translation check occurred
        less than a second ago. */

        long now = System.currentTimeMillis();
        long lastCheck = ps.lastTranslationCheck;
        ps.lastTranslationCheck = now;
        // Throttles file checks to once per second per page, e.g. a check at 5000 ms makes one at
        // 5400 ms return false.
        if (lastCheck != 0 && ((lastCheck + 1000L) > now)) {
            return false;
        }

        // Check if any pages have been modified.
        if(pageDependenciesChanged(ps)) {
            return true;
        }
        
        // Check if any of the JSTs used by this page have been changed
        return translateJSTs(ps);
    }

    private boolean pageDependenciesChanged(PageState ps) throws IOException {
        if (ps.pdi == null || ps.pdi == JSPEngine.PRECOMPILED_PDI) {
            return false;
        }

        for(int i=0; i<ps.pdi.dependencies.length; i++){
            long lastMod = Utils.getLastModified(application, ps.pdi.dependencies[i]);
            // Any difference, not only a newer time, counts as a change, including -1 now
            // readable.
            if(lastMod != ps.pdi.times[i]){
                return true;
            }
        }
        return false;
    }
    
        
    /**
     * Go through all tag files (.jst) used for the page.  Return true if any of the JSTs state have changed.  Translate all JSTs in the process.
     * 
     */
    private boolean translateJSTs(PageState ps) throws IOException, ServletException {
        boolean change = false;
        if (ps.pdi == null || ps.pdi.jsts == null) return change;
        
        // Stops at the first changed tag file, so later ones are not translated in this pass.
        for (int i = 0; (i < ps.pdi.jsts.length) && !change; ++i) {
            String jstPath = ps.pdi.jsts[i];
            String uri = jrun.jsp.compiler.Utils.getJSTURI(jstPath);
            JSTTagLibraryInfo tli = null;
            try {
                tli = (JSTTagLibraryInfo) jspEngine.getTagLibraryInfo(uri, null);
            } catch (TagLibraryException tle) {
                throw new ServletException(tle);
            }
            change = tli.translateJST(jrun.jsp.compiler.Utils.getJSTTagName(jstPath));
        }
        
        return change;
    }
    

    /**
     * This method check the case sensitivity of the filesystem and
     * prevents the JSP engine from serving JSPs that were retrieved
     * using a different case on platforms that use a case insensitive
     * filesystem.  This error will only be triggered when one tries to
     * request the same JSP but using different cases.  Trying to request
     * completely unrelated JSPs that differ only by case will not trigger
     * this error.
     */
    protected void checkServletPath(String spath)
            throws ServletException {
        //only check on case insensitive (Windows) filesystems.
        if (File.separatorChar == '\\') {
            String fileRev = reversePathElements(
                                    application.getRealPath(spath).replace('\\', '/')
                             );
            String spathRev = reversePathElements(spath);
            StringTokenizer fileSt = new StringTokenizer(fileRev, "/");
            StringTokenizer spathSt = new StringTokenizer(spathRev, "/");
            //Step through the elements, comparing them to each other
            //checking for the same word with different letter cases
            for (;fileSt.hasMoreTokens() && spathSt.hasMoreTokens();) {
                String spElement = spathSt.nextToken();
                String fileElement = fileSt.nextToken();
                // The first element that differs in more than case ends the comparison: the rest
                // is the app root.
                if (!spElement.equalsIgnoreCase(fileElement)) {
                    break;
                }
                // Same name but different case, e.g. "/Index.jsp" for a file "index.jsp", is
                // rejected.
                if (!spElement.equals(fileElement)) {
                    throw new ServletException(
			RB.getString(this, "Translator.WrongCase", spath, spElement, fileElement));
                }
            }
        }
    }

    /**
     * "/a/b/c.jsp" becomes "/c.jsp/b/a"; empty elements are dropped.
     */
    private String reversePathElements(String path) {
        StringTokenizer st = new StringTokenizer(path, "/");
        StringBuffer results = new StringBuffer(path.length());

        while (st.hasMoreElements()) {
            results.insert(0, st.nextToken());
            results.insert(0, '/');
        }
        return results.toString();
    }
    
    
    // Abstract Methods
    
    protected abstract JSPCompiler getPageCompiler(TranslationContext tc);



    private String getBasePath(TranslationContext tc) {
        return jspEngine.getBasePath(tc.getClassName());
    }

}
