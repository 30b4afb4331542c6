package jrun.servlet.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.jsp.Utils;
import jrun.servlet.JRunServletConfig;
import jrun.servlet.JRunServletContext;
import jrun.servlet.ServletConnection;
import jrun.servlet.WebApplication;
import jrun.servlet.jrpp.ProxyEndpoint;
import jrun.servlet.metadata.WelcomeFileListMetaData;

import solberel.resource.ResourceByteArrayInputStream;
import solberel.util.RB;

/**
 * Serves static files and directory listings of the web application.
 */
public class FileServlet extends GenericServlet
                         implements Servlet
{
	// ----------------------------------------------------- Instance Variables

	public static final int MAX_LENGTH = 15;
	private char[]                  spaces;
	private Stack                   formatters = new Stack();
	private WebApplication         webapp;
	private List                    welcomeFiles;
	private boolean                 browseDirs = true;
	private MaskedFiles             maskedFiles = null;

	// HTTP constants
	public static final String      IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String      LAST_MODIFIED     = "Last-Modified";
	public static final String      CONTENT_LENGTH    = "Content-Length";

    // init parameter names
	private static final String MASKED_FOLDERS = "maskedFolders";
	private static final String MASKED_FILES = "maskedFiles";
	private static final String BROWSE_DIR = "browseDirs";

    private static final String PARENT_DIR = "Parent ..";

	private Stack pipeByteBufferCache = new Stack();
	private Stack pipeCharBufferCache = new Stack();

	// ------------------------------------------------ Lifecycle Methods
	public void init(ServletConfig config)
		throws ServletException
	{
		// Base init runs first so getServletConfig() and getServletContext() are valid for the
		// code below and for requests.
		super.init(config);

		// Pad source for getPad; padding requests are capped at 255 spaces.
		spaces = new char[256];
		for(int i=0; i<spaces.length; i++) {
			spaces[i] = ' ';
		}

		String browseDirsStr = config.getInitParameter(BROWSE_DIR);
		if(browseDirsStr == null) {
			browseDirsStr = config.getInitParameter(BROWSE_DIR);
		}
		if(browseDirsStr != null && !browseDirsStr.equals("")) {
         // Any value other than a case-insensitive "true" turns browsing off; an empty value keeps
         // the default of true.
         browseDirs = new Boolean(browseDirsStr).booleanValue();
		}

		maskedFiles = getMaskedFiles(config);

      // Welcome files are only read from a JRun config; with any other config welcomeFiles stays
      // null and webapp stays null.
      if (config instanceof JRunServletConfig) {
         webapp = ((JRunServletConfig)config).getWebApplication();

         WelcomeFileListMetaData welcomeFileList = 
            webapp.getWebAppMetaData().getWelcomeFileList();
         if (welcomeFileList != null) {
            Iterator welcomeFileIterator = welcomeFileList.getWelcomeFiles();
            while (welcomeFileIterator.hasNext()) {
               String welcomeFile = (String)welcomeFileIterator.next();
               // The list is created lazily, so it stays null when the descriptor declares no
               // welcome files, and the directory branch then skips the lookup.
               if (welcomeFiles == null) {
                  welcomeFiles = new ArrayList();
               }
               welcomeFiles.add(welcomeFile);
            }
         }
      }

	}

	private MaskedFiles getMaskedFiles(ServletConfig config) {
		String maskedFolders = config.getInitParameter(MASKED_FOLDERS);
		String maskedFileExtns = config.getInitParameter(MASKED_FILES);

		return new MaskedFiles(maskedFolders, maskedFileExtns);
	}

	// ------------------------------------------------------ Content Generation

	/**
	 * Render the specified request URI to the output stream
	 *
	 * @param request The servlet request we are processing
	 * @param response The servlet response we are producing
	 *
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet specific error occurs
	 */
	public void service(ServletRequest request, ServletResponse response)
		throws IOException, ServletException
	{
		HttpServletRequest  req = (HttpServletRequest)  request;
		HttpServletResponse res = (HttpServletResponse) response;

		// POST, GET, and HEAD are all valid methods for the FileServlet.
		String method = req.getMethod().toLowerCase();
		if("get".equals(method) || "post".equals(method)) {
			;
		}
		else if("head".equals(method)) {
			// HEAD is handled like GET but through a response wrapper that drops the body.
			res = new NoBodyResponse(res);
		}
		else {
			res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}
		
		//Get rid of the query string.
		String path = getPath(req);
		// A path that does not start with '/' cannot be passed to getResource, so it is rejected
		// before lookup.
		if (path == null
			|| path.length() == 0
			|| path.charAt(0) != '/') {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// Check the validity of the path.
		URL url=null;
		try {
			url = 
				getServletContext().getResource(Utils.canonicalizeURI(path));
		} catch(Exception ex) {
			// webapp is null when the config is not a JRun config, so logging is skipped instead
			// of failing.
			if (webapp != null) {
				webapp.getLogger().logError(path, ex);
			}

			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		if (url != null) {
			// Masking is checked on the resolved file rather than on the request path, so a
			// different spelling that resolves to the same file is still blocked.
			if(isMasked(url)) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		} else {
			//In this case, url=null, no path to be found.
			throw new FileNotFoundException(req.getContextPath() + path);
		}
		
    // Check if the conditions specified in the optional If headers are
    // satisfied.
    // Checking If headers
    URLConnection urlc = url.openConnection();

    // Find content-type
    String uri = 
      (String)request.getAttribute("javax.servlet.include.request_uri");
    // During an include the extension of the included URI, not the outer request URI, decides the
    // MIME type.
    if (uri == null)
        uri = req.getRequestURI();
    String contentType = getServletContext().getMimeType(uri);
    res.setContentType(contentType);
    
    Integer statusCodeInt = 
      (Integer)req.getAttribute("javax.servlet.error.status_code");
    // -1 means this is not an error dispatch; error pages are never answered with 304.
    int statusCode = -1;
    if (statusCodeInt != null)
      statusCode = statusCodeInt.intValue();

    long modifiedSince = -1;
    try {
      modifiedSince = req.getDateHeader(IF_MODIFIED_SINCE);
    }
    catch (IllegalArgumentException iae) {
      webapp.getLogger().logWarning(
        RB.getString(this, "FileServlet.DateHeaderParseError"), iae);
    }
    
    // If the requested URI ends in a '/' or '\', we never
    // return SC_NOT_MODIFIED, because the next step is
    // going to detect a welcome file if there is one.
    String lastChar = path.substring(path.length() - 1);
    // Directory paths ending in '/' or '\' skip the 304 check so that welcome-file handling still
    // runs.
    if (modifiedSince >= 0 && statusCode == -1
        && "\\/".indexOf(lastChar) == -1) {
      long resourceModified = urlc.getLastModified();
      // HTTP dates have whole-second precision, so milliseconds are dropped before comparing;
      // 12345678 becomes 12345000 and then compares equal to a header for that same second.
      resourceModified = resourceModified - (resourceModified % 1000);
      // A zero or negative modification time means it is unknown, and the full body is sent.
      if (resourceModified > 0 && resourceModified <= modifiedSince) {
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
    }

    // Open connection
    InputStream is = urlc.getInputStream();

		// No stream: treat the path as a directory.
		if(is == null) {
			// Relative links in the listing and the welcome-file path both depend on a trailing
			// slash, so the client is redirected to /dir/ first.
			if(path.endsWith("/") == false) {
				res.sendRedirect(req.getContextPath() + path + "/");
				return;
			}
			
			// check for welcome files
			if(this.welcomeFiles != null) {
				ServletContext ctx = this.getServletConfig().getServletContext();
				for(int i=0; i<this.welcomeFiles.size(); i++) {
					// Blank entries and entries ending in a slash cannot name a file, so they are
					// skipped.
					String name = ((String)this.welcomeFiles.get(i)).trim();
					if(name.length() == 0) {
						continue;
					}
					if(name.endsWith("/") == true || name.endsWith("\\") == true) {
						continue;
					}
					
					// Welcome file is relative to path.
					String welcomeFile = path + name;
					if(welcomeFile.startsWith("/") == false) {
						welcomeFile += "/";
					}
					   
					// The dispatcher for the welcome-file also will need to be filtered
					RequestDispatcher rd = ((JRunServletContext)ctx)
									.getWebApplication()
									.getFilteredDispatcher(welcomeFile);
					if(rd != null) {
						try {
							// A FileNotFoundException from the forward only means this welcome
							// file is absent, so the next one is tried; other errors are passed
							// on.
							rd.forward(req, res);
							return;
						}
						catch (FileNotFoundException e) { /*continue*/ }
						catch (ServletException se) { throw se; }
						catch (IOException ioe) { throw ioe; }
					}
					// Clears headers or buffered output left by a failed forward before the next
					// candidate or the listing.
					res.reset();
				}
			}
			if(this.browseDirs == false) {
	 			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
			else {
				processDirectory(res, path);
			}
			return;
		}
		
		// boolean hack a web server
		boolean beAWebServer = true;
		if(ServletConnection.getCurrent() instanceof ProxyEndpoint) {
			String userAgent = req.getHeader("User-Agent");
			if(userAgent != null) {
				// The flag is computed but not read by any of the code shown here.
				beAWebServer = userAgent.indexOf("; MSIE") == -1;
				beAWebServer = beAWebServer && userAgent.indexOf("; Win32") == -1;
			}
		}
		
		// Try to pipe data directly from file to stream without
		// stopping at servlet.
		int contentLen = urlc.getContentLength();
    // An error dispatch gets no Last-Modified header, which keeps clients from caching the error
    // page as the resource.
    if (req.getAttribute("javax.servlet.error.status_code") == null)
		  res.setDateHeader(LAST_MODIFIED, urlc.getLastModified());
		// getContentLength returns -1 when the length is unknown, and that value is sent in the
		// header unchanged.
		res.setHeader(CONTENT_LENGTH, Long.toString(contentLen));
		try {
			// getOutputStream throws IllegalStateException if getWriter was already used, for
			// example by an including page; text can still be sent through the writer.
			pipeData(is, res.getOutputStream(), contentLen);
		}
		catch(IllegalStateException ise) {
			// if mimetype is text then attempt pipe with writer
			if(contentType != null && contentType.startsWith("text")) {
				pipeData(is, res.getWriter(), contentLen);
			}
			else {
				throw ise;
			}
		}
		finally {
			try {
				// Closed in finally so the stream is released even when piping fails.
				is.close();
			} catch(IOException e) {
				//Just ignore
			}
		}
	}
	
	/**
	 * Returns whether the file behind the given <code>url</code> is masked.
	 * <p>It is determined to be masked if its path 
	 * ends with an extension that is contained in the masked 
	 * files collection (defaults '.jsp', '.java', '.cfml', 
	 * '.cfm', '.classes'), or if its path below the webapp root 
	 * starts with any of the masked directories 
	 * (defaults 'WEB-INF', 'META-INF')
	 * 
	 * @param url The URL to the file being used as basis for masking
	 * @return True if the file is masked, false otherwise
	 */
	private boolean isMasked(URL url) {
		// now get the full path of the file, canonicalized, with forward slashes
		File file = new File(url.getFile());
		String filePath = null;
		try {
			filePath = file.getCanonicalPath();
		} catch(IOException ioe) {
			filePath = file.getAbsolutePath();
		}
		// Forward slashes let the comparisons below work the same on every platform.
		filePath = filePath.replace('\\', '/');
		
		// check if the extension in the path is masked
 		Set maskedFileExtns = this.maskedFiles.getMaskedExtns();
		int index = filePath.lastIndexOf('.');
		if (index != -1) {
			String extn = filePath.substring(index);
			// Extensions are lower-cased only on Windows-style file systems, which matches
			// tokenize; elsewhere ".JSP" is not masked by ".jsp".
			if (File.separatorChar == '\\') {
				extn = extn.toLowerCase();
			}
			if (maskedFileExtns.contains(extn)) {
				return true;
			}
		}

		// now check if the file is within the masked folders
		// get the webapp root, with forward slashes
		String webAppRoot = ((JRunServletContext)this.getServletContext())
										.getWebApplication()
										.getWebAppRoot();
		try {
			webAppRoot = new File(webAppRoot).getCanonicalPath();
		} catch(IOException ioe) {
			webAppRoot = new File(webAppRoot).getAbsolutePath();
		}
		webAppRoot = webAppRoot.replace('\\','/');

		// If the file's path below the webapp root 
		// starts with one of the masked folders, then return true.
		if(filePath.startsWith(webAppRoot) 
			&& filePath.length() != webAppRoot.length()) {
 			// The +1 skips the separator after the root; "/app/WEB-INF/web.xml" under root "/app"
 			// gives "web-inf/web.xml".
 			String uri = filePath.substring(webAppRoot.length()+1).toLowerCase();
 			Set maskedFolders = this.maskedFiles.getMaskedFolders();
			for(Iterator it = maskedFolders.iterator(); it.hasNext();) {
				String folder = ((String)it.next()).toLowerCase();
				if(folder.equals(uri) == true
				   || uri.startsWith(folder + "/")) {
					return true;
				}
			}
		}
		else {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Returns the servlet path followed by the path info of the request,
	 * or of the included request if this is an include.
	 * 
	 * @param req The <code>HttpServletRequest</code> being handled
	 * @return the requested path
	 */
	private String getPath(HttpServletRequest req) {
		// Check for include request. We operate off the servlet path in that case.
		// If not an include then just default to the servlet path.
		String path = (String)req.getAttribute("javax.servlet.include.request_uri");
		if (path != null) {
			String pi = (String)req.getAttribute("javax.servlet.include.path_info");
			// For an include the included servlet path plus path info is used, which leaves out
			// the context path and the query string.
			path = (String)req.getAttribute("javax.servlet.include.servlet_path")+
				(pi == null ? "" : pi);
		} else {
			String pi = req.getPathInfo();
			path = req.getServletPath()+(pi == null ? "" : pi);
		}
		return path;
	}
	
	private void processDirectory(HttpServletResponse res, String path)
		throws IOException
	{
		Set s = getServletContext().getResourcePaths(path);
		res.setContentType("text/html; charset=utf-8");
		this.format(path, s, res.getWriter());
	}
	
	/**
	 * 
	 * @param is InputStream to stream the data from there.
	 * @param out Writer to stream the data to there.
	 * @param size How much it will read, Content-Length.
	 * @throws IOException if there is any issue doing the I/O
	 */
	private int pipeData(InputStream is, Writer out, int size) throws IOException
	{		
    // Get character pipe buffer
		char[] buf = getCharPipeBuffer();
		// The reader uses the platform default charset.
		InputStreamReader isr = new InputStreamReader(is);
	
		try {
			int len;
			long numRead = 0;
			// keep reading data into the buffer until we have them all
			while (true) {
				len = isr.read(buf);
				if (len == -1)
				{
					break;
				}
				
				out.write(buf, 0, len);
				
				numRead += len;
				// Reading stops once Content-Length bytes have been read. With a length of -1 this
				// never matches, so reading runs to end of stream.
				if(numRead == size)
				{
					break;
				}
				
			}
		}
		finally {
			isr.close();	
		}

    // Put buffer back on cache.		
		putCharPipeBuffer(buf);
		
		// Returns the requested size, not the count actually copied.
		return size;
	}
	
	/**
	 * This method checks for instances of <code>ResourceByteArrayInputStream</code>
	 * and uses the byte[] from them directly.
	 */
	private int pipeData(InputStream is, OutputStream out, int contentLength) throws IOException
	{
		int size = contentLength;
		
		// A resource already held in memory is written out in one call, without the copy loop.
		if (!(is instanceof ResourceByteArrayInputStream))
		{
      // Get byte pipe buffer
			byte[] buf = getBytePipeBuffer();
			
			int len;
			long numRead = 0;
			// keep reading data into the buffer until we have them all
			while (true) {
				len = is.read(buf);
				if(len == -1)
				{
					break;
				}
				
				out.write(buf, 0, len);
				
				numRead += len;
				if(numRead == size)
				{
					break;
				}
			}
			// Put buffer back on cache.
			putBytePipeBuffer(buf);
			return size;
		}
		
		// Return the byte[] we already have.
		byte[] buf = ((ResourceByteArrayInputStream)is).getByteArray();
		// The array length decides how much is written, whatever contentLength said.
		size = buf.length;
		out.write(buf, 0, size);
		return size;
		
	}
	
	private byte[] getBytePipeBuffer() {
		byte[] buf = null;
		try {
			// Pop out buffer off cache.
			buf = (byte[])pipeByteBufferCache.pop();
		}
		catch(Exception ex) {
		} 
		if(buf == null) {
			buf = new byte[8096];
		}
		return buf;
	}
	
	private void putBytePipeBuffer(byte[] buf) {
		// The cache is a Stack, which is synchronized, so servicing threads can share it; each
		// buffer is in use by only one call at a time.
		pipeByteBufferCache.push(buf);
	}
	
	private char[] getCharPipeBuffer() {
		char[] buf = null;
		try {
			// Pop out buffer off cache.
			buf = (char[])pipeCharBufferCache.pop();
		}
		catch(Exception ex) {
		} 
		if(buf == null) {
			buf = new char[8096];
		}
		return buf;
	}
	
	private void putCharPipeBuffer(char[] buf) {
		pipeCharBufferCache.push(buf);
	}
	
	/**
	 * Writes an HTML listing of the given directory.
	 * 
	 * @param path the directory path
	 * @param set the resource paths in the directory
	 * @param out the writer to print the listing to
	 */
	public void format(String path, Set set, PrintWriter out)
		throws IOException
	{
		// Get formatter
		SimpleDateFormat formatter = getFormatter();

		out.print("<html>\r\n");
		
		// Title
		out.print("<head>\r\n");
		out.print("<title>");
		out.print(RB.getString(this, "FileServlet.Title", escapeHtml(path)));
		out.print("</title>");
		out.print("</head>");
		out.print("<body bgcolor=\"#ffffff\">\r\n");
		
		// Header
		out.print("<h1>");
		out.print(RB.getString(this, "FileServlet.Heading", escapeHtml(path)));
		out.print("</h1>");
		out.print("<br><hr><pre>");
		
		SortedSet sortedSet = null;
		// A result that is not already sorted is copied into a TreeSet, which orders the listing
		// by full resource path.
		if (!(set instanceof SortedSet)) {
			sortedSet = new TreeSet();
		}

		// Content Padding
		Iterator iterator = set.iterator();
		// The column starts at least as wide as the parent-directory label.
		int longest = PARENT_DIR.length();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();

			if (sortedSet != null) {
				sortedSet.add(name);
			}
			
			int length = name.length();
			if (length > longest) {
				longest = length;
			}
		}
		if(sortedSet != null) {
			set = sortedSet;
		}
		
		// Get parent and strip off trailing slash.
		String parentPath = null;
		if (path.length() != 0 && !path.equals("/")) {
			int index = path.lastIndexOf('/');
			// A path ending in '/' is cut at that slash, so "/a/b/" gives "/a/b" and "/a/" gives
			// "/a"; the ".." entry then resolves from that.
			parentPath = path.substring(0, index);
		}
		
		// Normalize current path.  If directory, make path an empty string.
		if (path.endsWith("/")) {
			// For a directory path, links are written relative, so "x" under "/a/" is linked as
			// "x".
			path = "";
		} else {
			int i = path.lastIndexOf('/');
			if (i != -1) {
				path = path.substring(i + 1);
			}
		}
		
		if (parentPath != null) {
			try {
				URL url = getServletContext().getResource(parentPath);
				URLConnection urlc = url.openConnection();
				
				printFormattedEntry("..", PARENT_DIR, path, urlc, out,
									longest, formatter);
			} catch (IOException e) {
				/*pass*/ ;
			}
		}
		
		// Create the file list
		iterator = set.iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			// Check for Web-INF and skip if it's found.
			String lowername = name.toLowerCase();
			// WEB-INF is left out of the listing in every slash form, in addition to the masking
			// done on requests.
			if (lowername.equals("web-inf")
				|| lowername.equals("web-inf/")
				|| lowername.equals("/web-inf")
				|| lowername.equals("/web-inf/")
				){
				continue;
			}
			
			URLConnection urlc = null;
			try {
				// An entry that cannot be opened is still listed, with size 0 and no date.
				urlc = getServletContext().getResource(name).openConnection();
			}
			catch (Exception ex) {
				// leave urlc null
			}
			
			String displayName = getDisplayName(name);
			
			printFormattedEntry(displayName, displayName, path, 
								urlc, out, longest, formatter);
		}
		
		putFormatter(formatter);
		out.print("</pre><hr></html>");			
	}
	
	private void printFormattedEntry(String name, String displayName, String path, 
						  URLConnection urlc,
						  PrintWriter out,
						  int longest,
						  SimpleDateFormat formatter)
	{
		// Three characters of spare room for the slash and minor growth.
		StringBuffer href = new StringBuffer(path.length() + name.length() + 3);
		if(path.length()>0) {
			href.append(path).append('/');
		}
		href.append(name);
		
		out.print("<a href=\""); out.print(escapeHtml(href.toString())); out.print("\">");
		out.print(escapeHtml(displayName)); out.print("</a>");

		// INDENT
		out.print(getPad(longest - displayName.length()));

		out.print(getFormattedFileSize(urlc));
		
		// get last_modifed time
		long time = -1;
		if (urlc != null) {
			time = urlc.getLastModified();
		}
		
		// Add time in directory listing only if we got a valid date
		if (time >= 0) {
			// output date in right format
			out.print("   "); 
			out.print(formatter.format(new Date(time)));
		}
		
		out.print("\r\n");
	}

	// Escapes characters that are special in HTML text and attribute values.
	private static String escapeHtml(String s) {
		if(s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getDisplayName(String name) {
		int slash = name.lastIndexOf('/');
		
		// For directories, look for the slash before the trailing one
		if(name.endsWith("/")) {
			// Subtracting 2 rather than 1 also drops the last character before the trailing slash.
			// This has no effect unless that character is itself '/'.
			slash = name.substring(0, name.length()-2).lastIndexOf('/');
		}
		name = name.substring(slash+1); 
		
		return name;		
	}
		
	private String getFormattedFileSize(URLConnection urlc) {
		int len = 0;
		if (urlc != null) {
			len = urlc.getContentLength();
		}
		String length;
		if (len == -1) {
			// getContentLength returns -1 for directories, so a right-aligned "dir" marker is
			// shown, padded to the width of three characters.
			length = getPad(MAX_LENGTH - 3) + "<i>dir</i>";
		} else {
			length = String.valueOf(len);
			length = getPad(MAX_LENGTH - length.length()) + length;
		}
		return length;
	}

	protected String getPad(int n) {
		if(n <= 0) {
			return "";
		}
		if(n >= this.spaces.length) {
			// Longer pads are capped at 255 spaces so the array bounds are never passed.
			n = this.spaces.length-1;
		}
		return new String(this.spaces, 0, n);
	}
	
	protected SimpleDateFormat getFormatter() {
		SimpleDateFormat f = null;
		try {
			// SimpleDateFormat is not thread-safe, so each listing takes its own formatter from
			// the pool and gives it back afterwards.
			f = (SimpleDateFormat)this.formatters.pop();
		} catch (Exception ex) {
			f = new SimpleDateFormat("MM/dd/yy hh:mm a");
		}
		return f;
	}
	
	protected void putFormatter(SimpleDateFormat f) {
		this.formatters.push(f);
	}

}
