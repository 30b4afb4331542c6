/*
 * Expands include directives while visiting a parsed JSP tree. The file attribute is resolved
 * against the current page path, that page is parsed as its own tree, and the result is adopted by
 * the attribute's node. Every failure is passed to the shared TranslationContext's error method
 * instead of being thrown.
 */
package jrun.jsp.parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import jrun.jsp.TranslationContext;
import jrun.jsp.Utils;

public class IncludeVisitor extends JSPVisitor {

    protected TranslationContext tc;

    public IncludeVisitor(TranslationContext tc) {
	this.tc = tc;
    }
	
    public void includeDirective(SimpleNode s, Map m) {
	String uri = getAttrVal(m, "file");
	if (uri == null) {
	    return;
	}
	SimpleNode parent = (SimpleNode)m.get("file");
	uri = Utils.expandURI(tc.getPagePath(), uri);
	// When the context reports the URI as already included, the include is reported as recursive
	// and is not parsed.
	if (tc.alreadyIncluded(uri)) {
	    // Recursive JSPs
	    tc.error(new RecursiveInclude(s, uri));
	    return;
	}
	try {
	    // Pop the include before reporting errors so they refer to the including page
	    try {
		// The finally block pairs this push with a pop even when parsing throws, so the context's
		// include state stays balanced.
		tc.pushInclude(uri);
		SimpleNode tree = JSPParser.parse(tc);
		if (tree != null) {
		    parent.adopt(tree);
		}
	    } finally {
		tc.popInclude();
	    }
	} catch (ParseException pe) {
	    tc.error(pe);
	} catch (FileNotFoundException fnfe) {
	    tc.error(new PageNotFoundException(s, uri));
	} catch (IOException ioe) {
	    tc.error(new IncludeIOException(s, uri, ioe));
	}
    }
 
    public class RecursiveInclude extends ParseException {

	public final String uri;

	public RecursiveInclude(SimpleNode n, String uri) {
	    super(tc.getPagePath(), null, n.beginLine, null);
	    this.uri = uri;

	}

    }

    /**
     * Extends RecursiveInclude only to reuse its path, line and uri fields, so a handler that
     * catches RecursiveInclude also catches missing pages.
     */
    public class PageNotFoundException extends RecursiveInclude {

	public PageNotFoundException(SimpleNode n, String uri) {
	    super(n, uri);
	}
    }

    public class IncludeIOException extends ParseException {

	public final String uri;

	public IncludeIOException(SimpleNode n, String uri, IOException ioe) {
	    super(tc.getPagePath(), null, n.beginLine, ioe);
	    this.uri = uri;
	}
    }

}
