/*
 * Hands the Translator base class a plain JSPCompiler for each page, so ordinary pages get the
 * standard compile step.
 */
package jrun.jsp;

import javax.servlet.ServletContext;

import jrun.jsp.compiler.JSPCompiler;

public final class JSPTranslator extends Translator
{

    public JSPTranslator(ServletContext app, JSPEngine jspEngine){
    super(app, jspEngine);
    }

    protected JSPCompiler getPageCompiler(TranslationContext tc){
    return new JSPCompiler(jspEngine, tc);
    }

}
