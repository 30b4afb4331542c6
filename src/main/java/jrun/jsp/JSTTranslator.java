package jrun.jsp;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jrun.jsp.compiler.JSPCompiler;
import jrun.jsp.compiler.JSTCompiler;
import jrun.jsp.compiler.JSTTagLibraryInfo;

import solberel.util.BreadCrumbs;

public final class JSTTranslator extends Translator
{
    private JSTTagLibraryInfo tli;
    /**
     * Tracks pages being translated so that tag files that include each other do not recurse
     * forever.
     */
    private BreadCrumbs breadCrumbs = new BreadCrumbs();

    public JSTTranslator(ServletContext application, JSPEngine jspEngine,
            JSTTagLibraryInfo tli)
    {
        super(application, jspEngine);
        this.tli = tli;
    }

    public boolean translate(String pagePath)
            throws ServletException, IOException {
        // enter returns false when pagePath is already being translated further up this call
        // chain.
        if (breadCrumbs.enter(pagePath)) {
            try {
                return translate(pagePath, false);
            } finally {
                breadCrumbs.leave(pagePath);
            }
        } else {
            /*
             * It's okay not to retranslate the JST in a circular loop
             * case.  No further JSTs need be added in order to detect
             * a JST change.
             */
            return false;
        }
    }

    protected JSPCompiler getPageCompiler(TranslationContext tc){
    return new JSTCompiler(jspEngine, tc, tli);
    }
}
