/*
 * Wraps a container's HTTP response so that a web application gets either one byte stream or one
 * character writer per cycle, and so that error and redirect output follow the application's own
 * rules. Character output goes through a single reusable JRunPrintWriter. Its encoding is fixed on
 * first use, from the content type or, when none is set, from the request's Accept-Charset header;
 * setLocale can pick a charset from a locale table and rewrites the content type. sendError first
 * looks for a configured error page by exception class hierarchy or by status code and forwards or
 * includes it; otherwise it writes a small HTML page. sendError and sendRedirect both finish with
 * closeFinal. Instances are reused per connection through create, and setRequest must supply the
 * request for the charset, session and error-page logic.
 */
package jrun.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import jrun.servlet.io.ClosedIOException;
import jrun.servlet.io.JRunPrintWriter;
import jrun.servlet.metadata.ErrorPageMetaData;
import jrun.servlet.session.Session;

import solberel.util.ExceptionUtil;
import solberel.util.Locale2Charset;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Utils;

/** 
 *  This class implements the Response interface
 * 
 */

public final class JRunResponse extends HttpServletResponseWrapper
   implements javax.servlet.http.HttpServletResponse, HttpConstants {

   /**
    * Set by create on every reuse; supplies the session service, error-page metadata, request
    * dispatchers and logger.
    */
   WebApplication webapp;
   /**
    * One writer kept for the object's whole life; getPrintWriter binds it to the wrapped output
    * stream lazily, and resetBuffer clears its buffer.
    */
   private JRunPrintWriter writer = new JRunPrintWriter();
   /**
    * Handed to callers instead of the real writer; its close only flushes, so application code
    * cannot close the shared writer.
    */
   private PrintWriterDelegate writerDelegate;
   private OutputStreamDelegate outputStreamDelegate;
   HttpServletRequest httpRequest;
   private String contentType;
   /**
    * Together with writerCalled, lets only one of getOutputStream and getWriter be used until a
    * reset clears both flags.
    */
   private boolean outputStreamCalled;
   private Locale locale;
   /**
    * Parsed Accept-Charset header, built lazily by getCharacterEncoding or setLocale and dropped
    * by reset.
    */
   private AcceptCharset charset_list;
   private boolean writerCalled;
   /**
    * Guards the single setWriter call; only closeFinal clears it, so forceReset and forwardReset
    * keep the writer's current binding.
    */
   private boolean printWriterInitialized;

   JRunResponse(HttpServletResponse httpResponse) {
      super(httpResponse);
   }

   final HttpServletResponse httpResponse() { return (HttpServletResponse) super.getResponse(); }
   
   /**
    * The container call comes first; if it throws IllegalStateException, the local writer buffer
    * is left as it was.
    */
   public final void resetBuffer() {
      httpResponse().resetBuffer();
      writer.clearBuffer();
   }
   
   /**
    * Used by create so a reused instance starts a new cycle: clearing the flags and delegates
    * makes the next getWriter or getOutputStream build fresh wrappers.
    */
   final void forceReset() {
      outputStreamCalled = false;
      writerCalled = false;
      writerDelegate = null;
      outputStreamDelegate = null;
      reset();
   }

   /**
    * Run before a forward; it keeps the delegates and content type but clears the flags, so the
    * target may choose either stream.
    */
   final void forwardReset() {
      if (isCommitted())
         throw new IllegalStateException();
      outputStreamCalled = false;
      writerCalled = false;
      resetBuffer();
   }

   /**
    * Only buffers and local fields are cleared; status and headers already set on the wrapped
    * response stay as they are.
    */
   public final void reset() {
      // Clear the buffer and forget the content type, locale and charsets
      resetBuffer();
      contentType = null;
      locale = null;
      charset_list = null;
   }


   /**
    *  Flush the buffer and commit this response.
    *
    *  @exception  IOException  if an input/output error occured
    */
   public final void flushBuffer()
      throws IOException {
      // Characters still buffered in the writer would not reach the stream without writer.flush().
      if (writerCalled)
         writer.flush();
      else
         httpResponse().flushBuffer();
   }


   public final String getCharacterEncoding() {
      // Accept-Charset is consulted only while both contentType and charset_list are null; once
      // charset_list exists, later calls take the encoding from the content type instead.
      if (contentType == null && charset_list == null && httpRequest != null) {
         charset_list = new AcceptCharset(httpRequest.getHeaders("Accept-Charset"));
         return charset_list.getFirstCharsetExclude("ISO-8859-1");
      }

      return JRunRequest.getCharEncoding(contentType);
   }


   /**
    *  Returns an output stream for writing bytes.
    *
    *  @return                  an output stream
    *  @exception  IOException  if an I/O error occured
    */
   public final ServletOutputStream getOutputStream()
      throws IOException {
      if (writerCalled)
         throw new IllegalStateException();

      // The delegate is built once per cycle, so repeated calls return the same object.
      if (!outputStreamCalled) {
         outputStreamDelegate = new OutputStreamDelegate(this, httpResponse().getOutputStream());
         outputStreamCalled = true;
      }
      return outputStreamDelegate;
   }


   /**
    * Implementation : The print writer encoding is chosen by using the locale as well as
    * the accept-charset
    *
    * @exception  IOException 
    */
   public final PrintWriter getWriter()
      throws IOException {
      if (outputStreamCalled)
         throw new IllegalStateException();
      if (!writerCalled) {
         // getPrintWriter fixes the encoding here, so a setContentType or setLocale made after the
         // first getWriter does not change the writer's encoding.
         writerDelegate = new PrintWriterDelegate(this, getPrintWriter());
         writerCalled = true;
      }
      return writerDelegate;
   }


   /**
    * Returns the real JRunPrintWriter instance
    *
    * @exception  IOException 
    */
   public PrintWriter getPrintWriter()
      throws IOException {
      if (!printWriterInitialized) {
         // getCharacterEncoding is evaluated at this moment; this is the only place the writer's
         // charset is chosen.
         writer.setWriter(httpResponse().getOutputStream(), getCharacterEncoding());
         printWriterInitialized = true;
      }
      return writer;
   }

   /**
    * Sets the Content-Type header to the value specified
    */
   public void setContentType(String type) {
      // The container always gets the call, but the local copy changes only while uncommitted, so
      // getContentType reports a type that could still be sent.
      httpResponse().setContentType(type);
      if (!isCommitted()) {
         contentType = type;
      }
   }

   public final String getContentType() {
      return contentType;
   }

   /**
    * Implementation : The print writer encoding is set by using the locale.
    */
   public final void setLocale(Locale locale) {
      // May not be called after response is commited
      if (isCommitted())
         return;

      // Example: Locale("fr","CA") gives code "fr-CA", looked up as "fr-ca"; a language-only
      // locale such as "de" gives "de". An empty language leaves everything unchanged.
      String lang = locale.getLanguage();
      String country = locale.getCountry();
      if ((lang == null) || (lang.length() == 0)) {
         return;
      }

      String code = (country == null || country.length() == 0)
          ? lang
          : lang + "-" + country;

      String[] cs = Locale2Charset.lookup(code.toLowerCase());

      // With no table entry the locale is ignored, and getLocale keeps its previous value.
      if (cs == null) {
         return;
      }

      // Have a match when we get here - set the header and save for later
      setHeader("Content-Language", code);
      // The locale is stored only after a table match, together with the Content-Language header.
      this.locale = locale;

      String cset = cs[0];

      // With a single table entry no negotiation is needed. With several, the header is parsed
      // lazily if a request is known; without a request, cs[0] is used.
      if (cs.length > 1) {
         if (charset_list == null) {
            if (httpRequest != null)
              charset_list = new AcceptCharset(httpRequest.getHeaders("Accept-Charset"));
         }

         if (charset_list != null) {
            // Each accepted charset is tested in turn; the first one found in the table wins, else
            // cset stays cs[0].
            Enumeration charsets = charset_list.getCharsets();
            boolean found = false;
            while (!found && charsets.hasMoreElements()) {
               String accepted = (String) charsets.nextElement();
               for (int i = 0; i < cs.length; i++) {
                  if (accepted.equals(cs[i])) {
                     cset = cs[i];
                     found = true;
                     break;
                  }
               }
            }
         }
      }
   
      // Done with the heavy lifting, set the Content-type header
      if (contentType == null) {
         // Anything after the first semicolon is dropped, so other parameters are lost. Example:
         // "text/html; x" becomes "text/html; charset=" + cset.
         contentType = "text/plain; charset=" + cset;
      } else {
         int idx = -1;

         contentType = ((idx = contentType.indexOf(";")) == -1
                        ? contentType
                        : contentType.substring(0, idx)) + "; charset=" + cset;
         }

      httpResponse().setContentType(contentType);
   }


   public final Locale getLocale() {
      return locale;
   }

   /**
    * After a flush, closes the container stream and clears the flags so that the next cycle may
    * pick either stream and rebind the writer. If either expected exception is thrown, the flags
    * stay set.
    */
   public final void closeFinal()
      throws IOException {
        try {
            flushBuffer();
            httpResponse().getOutputStream().close();
      outputStreamCalled = false;
      writerCalled = false;
      printWriterInitialized = false;
      writerDelegate = null;
      } catch (ClosedIOException ex) {
            // Stream already closed, so nothing to do locally.
        } catch (IllegalStateException ex) {
          // Nothing to do locally
      }
   }

   static JRunResponse create(ServletConnection conn, WebApplication webapp) { 
      // The wrapper stored on the connection is reused only if it is exactly this class. Because
      // conn is passed to the constructor, ServletConnection is itself the wrapped
      // HttpServletResponse.
      JRunResponse newResponse = conn.getResponseWrapper();

      if (newResponse == null || newResponse.getClass() != JRunResponse.class) {
         newResponse = new JRunResponse(conn);
               conn.setResponseWrapper(newResponse);
         }
      newResponse.webapp = webapp;
      // Clears stream choices, buffers and content type left over from the previous cycle.
      newResponse.forceReset();
           return newResponse; 
       }

    /**
     * A null request turns off Accept-Charset negotiation, session URL encoding and custom error
     * pages.
     */
    void setRequest(HttpServletRequest forwardRequest) {
        httpRequest = forwardRequest;
    }

    HttpServletRequest getRequest() {
        return httpRequest;
    }

   public String encodeRedirectURL(String url) { 
      return encodeRedirectURL(url, false);
   }

   /**
    * The redirect form also turns the encoded URL into a full URL through Utils.calculateFullURL,
    * but only when called from sendRedirect.
    */
   private String encodeRedirectURL(String url, boolean fromSendRedirect) { 
      url = encodeURL(url, fromSendRedirect); 
      if (fromSendRedirect && httpRequest != null)
         url = Utils.calculateFullURL(url, httpRequest); 
      return url;
   }


   public String encodeURL(String url) {
      return encodeURL(url, false);
   }

   /**
    * Returns the URL unchanged when there is no request, no existing session, or no session
    * service. Otherwise the session manager decides how to add the id.
    */
   private String encodeURL(String url, boolean fromSendRedirect) { 
      if (httpRequest != null) {
     HttpSession s = httpRequest.getSession(false);
         if (s != null) {
        // Do not encode if cookies are already in use
        String requestedId = httpRequest.getRequestedSessionId();
        boolean fromCookie = httpRequest.isRequestedSessionIdFromCookie();
            boolean fromURL = httpRequest.isRequestedSessionIdFromURL();
        Session manager = webapp.getSessionService();
        // Example: for a redirect, an id sent by cookie leaves the URL as is; with no id flag at
        // all, an active cookie setting and matching ids also leave it unchanged.
        if (fromSendRedirect) {
           if (fromCookie)
           return url;
           if ((fromURL == false) && (fromCookie == false)) {
          // requestedId may be null here, since neither flag said an id was sent.
          if (manager != null && manager.getCookieActive() && s.getId().equals(requestedId))
              return url;
           }
        } else {
               // For plain encodeURL, only a cookie id equal to the current session id skips
               // encoding; an id that came by URL is always re-encoded.
               if (fromCookie && requestedId.equals(s.getId()))
              return url;
        }
        if (manager != null) {
               return manager.encodeURL(url, s.getId()); 
        }
         }
      }
      return url;
   }



   public void sendError(int sc, String msg)
      throws IOException {
      sendError(sc, msg, null);
   }


   /**
    * A status of 0 is turned into 500. When an exception is given, the status message is dropped.
    */
   void sendError(int sc, String msg, Throwable t)
      throws IOException {
      if (sc == 0)
     sc = SC_INTERNAL_SERVER_ERROR;

      String statusMessage = msg;

      // No status message when an exception is reported
      if (t != null) {
     statusMessage = null;
      }

      // Send error page if there is one
      boolean useDefault = sendErrorPage(t, sc, msg);

      // True means no custom error page handled the error, so the built-in HTML page is written.
      if (useDefault == true) {

     // Clear any current response
     try {
        // On a committed response the buffer can no longer be cleared, so what was already sent
        // stays and the page is appended.
        resetBuffer();
     } catch (IllegalStateException ex) {
        // Buffer can no longer be cleared
     }

     setStatus(sc, statusMessage);

     if (sc != 0 && httpRequest != null) {
        httpRequest.setAttribute("javax.servlet.error.status_code", new Integer(sc));
     }

     // An existing charset parameter is kept. Example: "text/plain; charset=X" becomes "text/html;
     // charset=X".
     String contentType = getContentType();
     if (contentType != null) {
        int idx = contentType.indexOf(";");

        if (idx != -1 && idx != contentType.length()) {
           contentType = "text/html;"
               + contentType.substring(idx + 1, contentType.length());
        } else {
           contentType = "text/html";
        }
     } else {
        contentType = "text/html";
        // setLocale may set Content-Language and a text/plain content type, but setContentType
        // below then replaces that type with the plain "text/html".
        setLocale(Locale.getDefault());
     }

     setContentType(contentType);

     // If the application already took the output stream, getWriter throws IllegalStateException,
     // and neither the page nor closeFinal is reached.
     PrintWriter out = getWriter();
     out.print("<head><title>");
     // The title comes from the resource bundle in the response's locale, which may be null if
     // setLocale found no match.
     out.print(RB.getString(this, "JRunResponse.ErrorTitle", getLocale()));
     out.print("</title></head><h1>");
     out.print(sc);
     out.print(' ');
     out.println("</h1><body>");
     if (null != msg) {
            // Entitize the error message from Servlets methods to get rid of characters that
            // might be used to do cross site scripting
            msg = StringUtils.entitizeHtml(msg);
            out.println("<pre>");
            out.print(msg);
            out.print("</pre>");
     }

     if (null != t) {
            // The stack trace is captured as text so it can be entitized like the message.
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            t.printStackTrace(writer);
        
            out.println("<br><pre>");
            out.print(StringUtils.entitizeHtml(stringWriter.toString()));
            out.print("</pre>");
     }

     out.println("</body>");
      }

      // Runs after both the custom page and the default page, ending the response.
      closeFinal();
   }


   /**
    * Returns false only after a forward or include completed without throwing.
    */
   private boolean sendErrorPage(Throwable t, int sc, String msg) {
      boolean useDefault = true;
      String uri = getCustomErrorHandler(t, sc);

      if (uri != null && httpRequest != null) {
     httpRequest.getServletPath();
     RequestDispatcher rd = null;

     // Don't dispatch to the page that raised the error
     if (!uri.equals(httpRequest.getServletPath()) &&
         !uri.equals(httpRequest.getRequestURI())) {
               rd = webapp.getRequestDispatcher(uri);
     }

     // The dispatcher stays null when the page would be the one that failed, or when the webapp
     // cannot resolve it; the default page is then used.
     if (rd == null) {
                webapp.getLogger().logWarning(RB.getString(this, "JRunResponse.ErrorLoadingCustomPage", uri));
     } else {
        try {

                    if (sc != 0) {
           setStatus(sc);
                       httpRequest.setAttribute("javax.servlet.error.status_code", new Integer(sc));
        }

                httpRequest.setAttribute("javax.servlet.error.request_uri", httpRequest.getRequestURI());

        String errorMessage = msg;

        if (t != null) {

           // The root cause of a ServletException supplies the exception type and fallback
           // message, while the exception attribute keeps the original throwable.
           Throwable t2 = t;
           if (t instanceof ServletException) {
              Throwable root = ((ServletException) t).getRootCause();

              if (root != null)
              t2 = root;
         }
                        httpRequest.setAttribute("javax.servlet.error.exception_type", t2.getClass());

           if (errorMessage == null)
           errorMessage = t2.getMessage();

                        httpRequest.setAttribute("javax.servlet.error.exception", t);
        }

        if (errorMessage != null)
                    httpRequest.setAttribute("javax.servlet.error.message", errorMessage);

                // The servlet name is only available when the request is a ForwardRequest.
                if (httpRequest instanceof ForwardRequest) {
                    String servletName = ((ForwardRequest) httpRequest).getServletName();
                    httpRequest.setAttribute("javax.servlet.error.servlet_name", servletName);
        }

                // Forwarding needs an uncommitted response, so once output has been sent the error
                // page is included instead.
                if (isCommitted()) {
                    rd.include(httpRequest, this);
                } else {
                    rd.forward(httpRequest, this);
                }
                useDefault = false;

      } catch (Exception ex) {
                    // Any failure in the error page is logged and leaves useDefault true, so the
                    // built-in page follows.
                    webapp.getLogger().logError(RB.getString(this, "JRunResponse.ErrorInvokingCustomPage", uri), ex);
     }
      }
   }
      return useDefault;
   }


   private String getCustomErrorHandler(Throwable t, int code) {

      // Do the check for the exception thrown first.
      String uri = null;

      if (t != null) {
         // The recursion passes code 0, so only exception mappings are checked for the wrapped
         // exception.
         uri = getCustomErrorHandler(ExceptionUtil.wrappedException(t), 0);
         // The wrapped exception has an error page - so return it
         if(uri!=null)
        return uri;

     // Walk up the exception's class hierarchy
     Class cls = t.getClass();
     // Example: for FileNotFoundException the lookup tries FileNotFoundException, then
     // IOException, Exception and Throwable, and stops before Object.
     do {
       ErrorPageMetaData md = webapp.getWebAppMetaData().getErrorPage(cls.getName());
       if (md != null)
           uri = md.getLocation();

       if(uri != null)
          break;

       cls = cls.getSuperclass();

     } while (cls != null && !cls.equals(Object.class));
      }

      // On this pass, uri is null, so check the error page list via the code
      if (uri == null && webapp != null && code != 0) {
        // Status codes are checked only when no exception mapping matched and the code is
        // non-zero.
        ErrorPageMetaData md = webapp.getWebAppMetaData().getErrorPage(code);
        if (md != null) {
           uri = md.getLocation();
        }
      }
      return uri;
   }


   public void sendRedirect(String location)
      throws IOException {
      // Any body already buffered is discarded. If the response is committed, the container may
      // throw here.
      resetBuffer();  
      setStatus(SC_MOVED_TEMPORARILY);

      setHeader("Location", encodeRedirectURL(location, true));
      // A zero Content-Length with closeFinal sends the 302 with an empty body.
      setIntHeader("Content-Length", 0);
      closeFinal();
   }


   public void sendError(int s)
      throws IOException {
      // The standard reason phrase is passed as the message, so it also appears in the body of the
      // default page.
      sendError(s, ServletConnection.reason(s, null), null);
   }


   /**
    * The old-style name delegates to encodeURL.
    */
   public String encodeUrl(String u) {
      return encodeURL(u);
   }


   public String encodeRedirectUrl(String u) {
      return encodeRedirectURL(u);
   }    

   /**
    * Forwards every write and print to the container stream.
    */
   private static class OutputStreamDelegate extends ServletOutputStream {
      private ServletOutputStream out;
      private final JRunResponse response;


      public OutputStreamDelegate(JRunResponse response, ServletOutputStream out) {
         super();
         this.response = response;
         this.out = out;
      }


      public void write(int b) throws IOException {
         out.write(b);
      }


      /**
       * Close only flushes, so the container stream stays open until closeFinal closes it.
       */
      public void close() throws IOException {
         flush();
      }


      public void flush() throws IOException {
         out.flush();
      }


      public void write(byte[] b) throws IOException {
         out.write(b);
      }


      public void write(byte[] b, int off, int len) throws IOException {
         out.write(b, off, len);
      }


      //////////    PRINT METHODS   ///////
      public void print(String s) throws IOException {
         out.print(s);
      }


      public void print(boolean b) throws IOException {
         out.print(b);
      }


      public void print(char c) throws IOException {
         out.print(c);
      }


      public void print(int i) throws IOException {
         out.print(i);
      }


      public void print(long l) throws IOException {
         out.print(l);
      }


      public void print(float v) throws IOException {
         out.print(v);
      }


      public void print(double v) throws IOException {
         out.print(v);
      }


      public void println() throws IOException {
         out.println();
      }


      public void println(String s) throws IOException {
         out.println(s);
      }


      public void println(boolean b) throws IOException {
         out.println(b);
      }


      public void println(char c) throws IOException {
         out.println(c);
      }


      public void println(int i) throws IOException {
         out.println(i);
      }


      public void println(long l) throws IOException {
         out.println(l);
      }


      public void println(float v) throws IOException {
         out.println(v);
      }


      public void println(double v) throws IOException {
         out.println(v);
      }

   }

   /**
    * Private class to wrap the original PrintWriter 
    */
   private static class PrintWriterDelegate extends PrintWriter {

      private final JRunResponse response;

      public PrintWriterDelegate(JRunResponse response, Writer out) {
         super(out);

         this.response = response;
      }

      public PrintWriterDelegate(JRunResponse response, Writer out, boolean autoFlush) {
         super(out, autoFlush);

         this.response = response;
      }

      /**
       * Only flushes, leaving the shared JRunPrintWriter open for later cycles.
       */
      public void close() {
         flush();
      }
   }
}
