/*
 * Holds the state gathered while one page and its includes are translated: the include stack,
 * taglib prefixes, page and JST dependencies with modified times, line mappings and errors. The
 * constructor pushes the root page, so the current page is always the top of the include stack,
 * and line mappings and errors are filed under it. Each pushInclude needs a matching popInclude.
 * At the end, getPageDependencyInfo packs the collected lists into arrays for storage.
 */
package jrun.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletContext;

import jrun.jsp.compiler.LineNumberMappingTable;

public class TranslationContext
{
	public static final String DEFAULT_CONTENT_TYPE = "text/html; charset=iso-8859-1";

	public static final String DEFAULT_CHARSET = "iso-8859-1";

	private String contentType;

	private String pageEncoding;

	private String language;

	private ServletContext application;

	private String className;

	private String pagePath;

	private Hashtable taglibs;

	private ArrayList pageDependencies;

	private ArrayList pageTimes;
	
	private ArrayList jsts;
	
	private LineNumberMappingTable ltn;

	private Stack includeStack;
	
	/**
	 * This zero-length array only fixes the String element type for toArray, which allocates a
	 * right-sized array.
	 */
	private String[] stringArray;
	
	private Map errors;
	
    public TranslationContext(ServletContext sc, String path, String className) throws IOException {
    errors = null;
		taglibs = new Hashtable();
		includeStack = new Stack();
		stringArray= new String[0];
		this.application = sc;
		this.className = className;
		this.language = "java";
		this.pagePath = path;
		this.taglibs.put("jsp", "http://java.sun.com/dtd/jsp_1_2");
		this.ltn = new LineNumberMappingTable(path);
		// Pushing the root page records it as the first dependency and makes it the current page
		// until an include is pushed.
		this.pushInclude(pagePath);
	}

    public Map getErrors(){
    return errors;
    }
	
	/**
	 * The page is recorded as a dependency before it becomes current, so every page that is ever
	 * pushed appears in the dependency info.
	 */
	public void pushInclude(String uri){
		this.addPageDependency(uri);
		this.includeStack.push(uri);
	}
	
	public void popInclude(){
		this.includeStack.pop();
	}
	
	/**
	 * Only the current include chain is searched, so this catches a page that includes itself
	 * through that chain. A page that was included earlier and then popped is not reported.
	 */
	public boolean alreadyIncluded(String uri){
		return includeStack.contains(uri);
	}
	
	/**
	 * The list is created lazily, so it stays null when the page uses no JST, and each JST is kept
	 * only once.
	 */
	public void addJSTDependency(String page){
		if (jsts == null) {
			jsts = new ArrayList();
		}
		if (!jsts.contains(page)) {
			jsts.add(page);
		}
	}
	
	public PageDependencyInfo getPageDependencyInfo(){
		// pageDependencies is never null here because the constructor's pushInclude created it,
		// while jsts may still be null.
		PageDependencyInfo pdi = new PageDependencyInfo((String[])pageDependencies.toArray(stringArray),
														toLongArray(pageTimes),
														jsts == null ? null : (String[]) jsts.toArray(stringArray));
		return pdi;
	}
	
	public ServletContext getServletContext() {
		return (this.application);
	}

	public InputStream getPageInputStream() {
		return this.application.getResourceAsStream(this.getPagePath());
	}

	public String getPageRealPath() {
		return this.application.getRealPath(this.getPagePath());
	}

	public String getClassName() {
		return this.className;
	}

	public void putTaglib(String prefix, String uri) {
		if (this.taglibs.get(prefix) != null) {
		}

		// A second put for the same prefix replaces the earlier uri.
		this.taglibs.put(prefix, uri);
	}

	public String getTaglib(String prefix) {
		return (String) this.taglibs.get(prefix);
	}

	/**
	 * Returns the location in the application where the currently being
	 * translated page resides.
	 */
	public String getPagePath() {
		// Calling popInclude more times than pushInclude empties the stack, and then peek throws
		// EmptyStackException.
		return (String) includeStack.peek();
	}


	public void addLineNumberTableMapping(int targetLine, int targetSpan, int sourceLine, int sourceSpan) {
		ltn.addMapping(targetLine,targetSpan, this.getPagePath(), sourceLine, sourceSpan);
	}

	String getLanguage() {
		return this.language;
	}

	public void setContentType(String ctype) {
		this.contentType = ctype;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setPageEncoding(String pageEncoding) {
		this.pageEncoding = pageEncoding;
	}

	/**
	 * An explicit pageEncoding wins. Otherwise the charset parameter of the content type is used,
	 * for example UTF-8 from "text/html; charset=UTF-8". With neither, the result is iso-8859-1.
	 */
	public String getPageEncoding() {
		String enc = TranslationContext.DEFAULT_CHARSET;
		if (pageEncoding != null) {
			enc = pageEncoding;
		}
		else if (contentType != null) {
			String encFromCType = Utils.getHeaderParameter(this.contentType, "charset");
			if (encFromCType != null) {
				enc = encFromCType;
			}
		}
		return enc;
	}

	public String getSMAPTable(){
		String table = null;

		if(ltn != null){
			table = ltn.getSMAPTable();
		}

		return table;
	}

	/**
	 * Adds Page to PageDependencies List.  Keeps track of LastModified date
	 * as well in the pageTimes list.
	 */
	public void addPageDependency(String page){
		// When the modified time cannot be read, -1 is stored in its place.
		long lastMod = -1;

		if(this.pageDependencies == null){
			this.pageDependencies = new ArrayList();
			this.pageTimes = new ArrayList();
		}
		// Null pages and repeated pages are skipped, so each page gets exactly one time in the
		// same position in both lists.
		if(page != null && !this.pageDependencies.contains(page)){
			try {
				lastMod = Utils.getLastModified(application, page);
			} catch (IOException ioe) { }

			this.pageDependencies.add(page);
			this.pageTimes.add(new Long(lastMod));
		}

	}
    /**
     * Exceptions are grouped by the current page path, with one list per page in the order they
     * were reported.
     */
    public void error(Exception e){
    if(errors == null)
    	errors = new HashMap();
    List list = (List)errors.get(getPagePath());
    if(list == null)
        errors.put(getPagePath(), list = new ArrayList());
    list.add(e);
    }
	
	/**
	 * Converts the list of Long values into a primitive array.
	 */
	private long [] toLongArray(ArrayList list){
		if(list == null){
			return null;
		}
		long[] longs = new long[list.size()];
		for(int i=0; i<longs.length; i++){
			longs[i] = ((Long)list.get(i)).longValue();
		}
		return longs;
	}
	
}
