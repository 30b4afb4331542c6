/*
 * Parses the context's current page into a SimpleNode tree, first reading it with the context's
 * page encoding. If the parser throws JSPXDocumentException, parsing is handed to JSPXBuilder. If
 * it throws WrongContentTypeException, the page is reopened with the charset it declares and
 * parsed once more. Parse errors get the page path set and are rethrown, while encoding problems
 * are reported through the context's error method.
 */
package jrun.jsp.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import jrun.jsp.TranslationContext;

import solberel.util.MIME2Java;
import solberel.util.ReflectionMessageException;

public class JSPParserBase {

    protected TranslationContext tc;

    /**
     * Returns null when the second parse also hits a charset declaration, because that case is
     * reported rather than thrown; the finally block closes whichever reader r holds last.
     */
    public static SimpleNode parse(TranslationContext tc)
	throws ParseException, IOException {
	SimpleNode tree = null;
	Reader r = null;

	try {
	    InputStream is = tc.getPageInputStream();
	    if (is == null)
		throw new FileNotFoundException();
	    r = new BufferedReader(new InputStreamReader(is,
							 tc.getPageEncoding()));
	    tree = new JSPParser(r, tc).jsp();
	} catch (JSPXDocumentException e) {
	    // A new page stream is fetched from the context for JSPXBuilder, and the partly read
	    // reader is left for the finally block to close.
	    return JSPXBuilder.parse(tc.getPageInputStream(), tc);
	} catch (ParseException pe) {
	    pe.setPagePath(tc.getPagePath());
	    throw pe;
	} catch (WrongContentTypeException wcte) {
	    // Reparse the page with the charset it declares
	    close(r);
	    String charset = wcte.getCharset();
	    String firstPath = tc.getPagePath();
	    try {
		r = new BufferedReader(new InputStreamReader(tc.getPageInputStream(), charset));
	    } catch (UnsupportedEncodingException uee) {
		// A charset Java rejects is retried under the name MIME2Java.convert returns for it; if
		// that also fails, the error is reported instead of thrown.
		String mimeCharset = MIME2Java.convert(charset);
		try {
		    r = new BufferedReader(new InputStreamReader(tc.getPageInputStream(), mimeCharset));
		} catch (UnsupportedEncodingException uee2) {
		    tc.error(new BadEncodingException(tc.getPagePath(),
						      charset,
						      uee2));
		}
	    }
	    try {
		tree = new JSPParser(r, tc).jsp();
	    } catch (WrongContentTypeException wcte2) {
		// firstPath was taken before the reparse and secondPath now, so the report gives the page,
		// text and line of each conflicting declaration.
		String secondPath = tc.getPagePath();
		tc.error(new TwoDifferentContentTypesSpecified(wcte.getCharsetNode(),
							       wcte2.getCharsetNode(),
							       firstPath,
							       secondPath));
	    }
	} finally {
	    close(r);
	}

	return tree;
    }

    private static void close(Reader r) {
	if (r == null)
	    return;

	try {
	    r.close();
	} catch (IOException ioe) { }
    }

    

    /**
     * Reported when the charset declared by a page is not supported.
     */
    public static class BadEncodingException extends ReflectionMessageException {
	public final String pagePath;
	/**
	 * Holds only the message of the failing exception, not the exception itself.
	 */
	public final String rootCause;
	public final String charset;

	public BadEncodingException(String pagePath,
				    String charset,
				    Exception rootCause) {
	    this.pagePath = pagePath;
	    this.charset = charset;
	    this.rootCause = rootCause.getMessage();
	}
    }


    /**
     * Caught in parse to switch the page over to JSPXBuilder; it carries no data of its own.
     */
    class JSPXDocumentException extends ParseException {
    }


    public static class TwoDifferentContentTypesSpecified extends ReflectionMessageException {

	public final String enc1;
	public final String page1;
	public final String enc2;
	public final String page2;
	public final int line1;
	public final int line2;

	public TwoDifferentContentTypesSpecified(SimpleNode n1,
						   SimpleNode n2,
						   String page1,
						   String page2) {
	    this.enc1 = n1.toString();
	    this.enc2 = n2.toString();
	    this.page1 = page1;
	    this.page2 = page2;
	    this.line1 = n1.beginLine;
	    this.line2 = n2.beginLine;
	}

    }

     
}
