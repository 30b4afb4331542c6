/*
 * Implements the JSP page context for one page run: it holds the request, response, optional
 * session, servlet config and application, a hashtable of page-scope attributes, the current
 * JspWriter and a set of tag handlers kept by slot. initialize must run before the other methods,
 * because the scope methods dereference request, session and application without checks. release
 * clears page scope, pops body contents and strips writer wrappers so the same instance can be
 * initialized again. Output goes through jspWriter, which pushBody and popBody swap for body
 * contents. include and forward dispatch through the request and use JSPIncludeResponse to route
 * or detach included output.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

import jrun.jsp.JSPEngine;

import solberel.util.FastHashtable;

public class JRunPageContext extends PageContext
{
    /**
     * Message of the NullPointerException thrown when a session-scope operation runs on a context
     * initialized with needsSession false.
     */
    private static final String SESSION_ERROR =
        "JRunPageContext.SessionMethodError";
    /**
     * Holds only page attributes set explicitly; the implicit objects are never stored here but
     * are answered by getAttribute on a miss.
     */
    protected Hashtable pageScope;
    protected String pagePath;
    protected JspWriter jspWriter;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected HttpSession session;
    protected ServletContext application;

    /**
     * Outermost body content made by pushBody; it stays set after popBody returns to a non-body
     * writer, so the next pushBody resets and reuses it instead of allocating.
     */
    private JRunBodyContent bodyContent;
    private Servlet servlet;
    private ServletConfig config;
    private Exception exception;
    private String errorPage;
    /**
     * Tag handlers by slot; initialize replaces it with an empty set unless the engine caches
     * tags, in which case handlers survive release and are handed out again on later runs of this
     * instance.
     */
    private TagSet tagSet;
    private JSPEngine jspEngine;

    public JRunPageContext()
    {
        pageScope = new FastHashtable();
        tagSet = new TagSet();
    }

    //-----------------------------------------------------------
    //  initialize and release methods
    //-----------------------------------------------------------
    public void initialize (Servlet servlet,
                            ServletRequest request, 
                            ServletResponse response,
                            String errorPageURL, 
                            boolean needsSession, 
                            int bufferSize, 
                            boolean autoFlush)
        throws IOException
    {
        this.servlet = servlet;
        // The casts require HTTP request and response objects; any other kind throws
        // ClassCastException here.
        this.request = (HttpServletRequest) request;
        this.response = (HttpServletResponse) response;
        config = servlet.getServletConfig();
        application = config.getServletContext();
        // With no session needed, session is null: the session-scope methods then throw, while
        // findAttribute and getAttributesScope skip that scope.
        if (needsSession)
            session = this.request.getSession(true);
        else
            session = null;
        this.errorPage = errorPageURL;
        // initWriter reuses a JRunJspWriter left from an earlier run on this instance instead of
        // creating a new one.
        initWriter(bufferSize, autoFlush);

        // The engine comes from the application attribute named after the JSPEngine class; the
        // next line dereferences it, so that attribute must be set before any page runs.
        jspEngine =
          (JSPEngine)application.getAttribute(JSPEngine.class.getName());
          
        if(!jspEngine.isCacheTags()) {
            tagSet = new TagSet();
        }
        
    }

    public void release() {
        if(tagSet != null)
            tagSet.release(); 
        // Clearing page scope keeps attributes of one run from showing up in the next run on the
        // same instance.
        pageScope.clear();
        resetWriter();
        session = null;
        request = null;
        response = null;
    }


    //-----------------------------------------------------------
    //  scoped object retrieval methods 
    //-----------------------------------------------------------
    public void setAttribute(String name, Object value) {
        pageScope.put(name, value);
    }

    public void setAttribute(String name, Object value, int iScope) {
        // Dispatches on the PageContext scope constant; an unknown value falls into the empty
        // default case and nothing is stored.
        switch (iScope) {
            case PageContext.PAGE_SCOPE:
                setAttribute(name, value);
                break;
            case PageContext.REQUEST_SCOPE:
                request.setAttribute(name, value);
                break;
            case PageContext.SESSION_SCOPE:
                if (session == null)
                    throw new NullPointerException(SESSION_ERROR);
                else
                    session.setAttribute(name,value);
                break;
            case PageContext.APPLICATION_SCOPE:
                application.setAttribute(name,value);
                break;
            default:
        }
    }

    //
    // Retrieve the named attribute from page scope. Return null if no 
    // instance is found. Also check the implicit objects
    //
    public Object getAttribute(String name) {
        // A stored page attribute wins: a name such as "javax.servlet.jsp.jspOut" maps to the
        // implicit object only when no page attribute of that name exists.
        Object object = pageScope.get(name);
        if (object == null) {
            if ("javax.servlet.jsp.jspApplication".equals(name)) 
                object = application;
            else if ("javax.servlet.jsp.jspPageContext".equals(name))
                object = this;
            else if ("javax.servlet.jsp.jspPage".equals(name))
                object = servlet;
            else if ("javax.servlet.jsp.jspConfig".equals(name))
                object = config;
            else if ("javax.servlet.jsp.jspRequest".equals(name))
                object = request;
            else if ("javax.servlet.jsp.jspResponse".equals(name))
                object = response;
            else if ("javax.servlet.jsp.jspSession".equals(name))
                object = session;
            else if ("javax.servlet.jsp.jspOut".equals(name))
                object = getOut();
        }
        return object;
    }

    /**
     * Page scope goes through getAttribute, so implicit objects are visible here too; an unknown
     * scope returns null.
     */
    public Object getAttribute(String name,int iScope) {
        switch (iScope) {
            case PageContext.PAGE_SCOPE:
                    return getAttribute(name);
            case PageContext.REQUEST_SCOPE:
                return request.getAttribute(name);
            case PageContext.SESSION_SCOPE:
                if (session == null)
                    throw new NullPointerException(SESSION_ERROR);
                else
                    return session.getAttribute(name);
            case PageContext.APPLICATION_SCOPE:
                return application.getAttribute(name);
            default:
                return null;
        }
    }

    /**
     * Looks in page, request, session (only when one exists) and application scope in that order
     * and returns the first non-null value, so a page attribute shadows a request attribute of the
     * same name.
     */
    public Object findAttribute(String name) {
        Object attribute = null;
        if ((attribute = getAttribute(name)) != null)
            return attribute;
        if ((attribute = request.getAttribute(name)) != null)
            return attribute;
        if ( (session != null) &&
        ((attribute = session.getAttribute(name)) != null) )
            return attribute;
        if ((attribute = application.getAttribute(name)) != null)
            return attribute;
        return null;
   }

    public void removeAttribute(String name)
    {
        pageScope.remove(name);
    }


    /**
     * Page-scope removal touches only pageScope, so an implicit object name still resolves through
     * getAttribute afterwards.
     */
    public void removeAttribute(String name, int iScope)
    {
        switch (iScope) {
            case PageContext.PAGE_SCOPE:
                pageScope.remove(name);
                break;
            case PageContext.REQUEST_SCOPE:
                request.removeAttribute(name);
                break;
            case PageContext.SESSION_SCOPE:
                if (session == null)
                    throw new NullPointerException(SESSION_ERROR);
                else
                    session.removeAttribute(name);
                break;
            case PageContext.APPLICATION_SCOPE:
                application.removeAttribute(name);
                break;
            default:
        }
        
    }

    /**
     * Uses the same order as findAttribute; when the name is found nowhere it returns 0, which
     * matches no PageContext scope constant.
     */
    public int getAttributesScope(String name) {
        if (getAttribute(name) != null)
            return PageContext.PAGE_SCOPE;
        else if (request.getAttribute(name) != null)
            return PageContext.REQUEST_SCOPE;
        else if ((session != null) &&
                (session.getAttribute(name) != null))
            return PageContext.SESSION_SCOPE;
        else if (application.getAttribute(name) != null)
            return PageContext.APPLICATION_SCOPE;
        else
            return 0;
    }

    public Enumeration getAttributeNamesInScope(int iScope) {
        switch (iScope) {
            case PageContext.PAGE_SCOPE:
                // The copy gets the implicit entries while pageScope itself stays unchanged;
                // implicit objects that are null, such as the session when none was requested, are
                // left out.
                final Hashtable temp = (Hashtable) pageScope.clone();
                addIfNotNull("javax.servlet.jsp.jspApplication", temp);
                addIfNotNull("javax.servlet.jsp.jspPageContext", temp);
                addIfNotNull("javax.servlet.jsp.jspPage", temp);
                addIfNotNull("javax.servlet.jsp.jspConfig", temp);
                addIfNotNull("javax.servlet.jsp.jspRequest", temp);
                addIfNotNull("javax.servlet.jsp.jspResponse", temp);
                addIfNotNull("javax.servlet.jsp.jspSession", temp);
                addIfNotNull("javax.servlet.jsp.jspOut", temp);
                return temp.keys();
            case PageContext.REQUEST_SCOPE:
                return request.getAttributeNames();
            case PageContext.SESSION_SCOPE:
                if (session == null)
                    throw new NullPointerException(SESSION_ERROR);
                else
                    return session.getAttributeNames();
            case PageContext.APPLICATION_SCOPE:
                return application.getAttributeNames();
            default:
                return null;
        }
    }
    
     /**
      * Adds the entry only for a non-null value, since Hashtable rejects null values.
      */
     protected void addIfNotNull(String key, Hashtable table) {
        Object dummy = null;
        if ( (dummy = getAttribute(key)) != null) {
            table.put(key, dummy);
        }
    }

    //-----------------------------------------------------------
    //  simple methods
    //-----------------------------------------------------------
    public JspWriter getOut()
    {
        return jspWriter;
    }


    public HttpSession getSession() 
    {
        return session;
    }

    public Object getPage() 
    {
        return servlet;
    }

    public ServletRequest getRequest() 
    {
        return request;
    }

    public ServletResponse getResponse() 
    {
        return response;
    }

    public Exception getException() 
    {
        return exception;
    }

    public ServletConfig getServletConfig() 
    {
        return config;
    }

    public ServletContext getServletContext() 
    {
        return application;
    }


    //-----------------------------------------------------------
    //  forward, include, error methods
    //-----------------------------------------------------------

    public void forward(String relativeURL)
        throws ServletException, IOException
    {
        RequestDispatcher rd = request.getRequestDispatcher(relativeURL);
        // Deactivating every JSPIncludeResponse in the response chain makes its getWriter return
        // the underlying response writer and allows getOutputStream, so the forward target writes
        // to the real response instead of an including page's JspWriter.
        removeJSPIncludeWrappers();
        rd.forward(request, response);
    }

    public void include(String relativeURL)
        throws ServletException, IOException
    {
        RequestDispatcher rd = request.getRequestDispatcher(relativeURL);
        // Either writer type is flushed with overFlush false before dispatching; other writers,
        // such as a body content, are not flushed. The included resource then writes into
        // jspWriter through the JSPIncludeResponse.
        if (jspWriter instanceof JRunJspWriter) {
            ((JRunJspWriter)jspWriter).flush(false);
        }
        else if (jspWriter instanceof JspWriterWrapper) {
            ((JspWriterWrapper)jspWriter).flush(false);
        }
        rd.include(request, new JSPIncludeResponse(response, jspWriter));
    }

    public void handlePageException(Exception exception)
        throws ServletException, IOException
    {
        handlePageException((Throwable)exception);
    }
    public void handlePageException(Throwable t)
        throws ServletException, IOException
    {
        // The throwable is exposed to the error page as a request attribute, and the buffer is
        // cleared so partial output of the failing page is dropped.
        request.setAttribute("javax.servlet.jsp.jspException", t);
        jspWriter.clearBuffer();
        if (errorPage != null) {
            // Once the response is committed a forward is no longer possible, so the error page is
            // included into the output already sent; otherwise it is forwarded to.
            if(response.isCommitted()) {
                include(errorPage);
            } else {
                forward(errorPage);
            }
        }
        else {
            // Without an error page, ServletException, IOException and RuntimeException are
            // rethrown unchanged; any other throwable is passed to Utils.handleException and the
            // result is thrown.
            if (t instanceof ServletException)
                throw (ServletException)t;
            else if (t instanceof IOException)
                throw (IOException)t;
            else if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            else
                throw Utils.handleException(t, this);
        }
    }


    //-----------------------------------------------------------
    //  body content methods
    //-----------------------------------------------------------
    public BodyContent pushBody()
    {
        // Three cases: no body content yet wraps the current writer in a new JRunBodyContent; a
        // body content kept from an earlier push is reset and reused; if jspWriter already is that
        // body content, a nested one comes from its pushBody. Example: push, pop, push makes one
        // JRunBodyContent and resets it on the second push.
        if (jspWriter != bodyContent) { // Not nested level
            if (bodyContent == null)
                jspWriter = bodyContent = new JRunBodyContent(jspWriter);
            else {
                jspWriter = bodyContent;
                bodyContent.reset();
            }
        }
        else {
            jspWriter =
                bodyContent = bodyContent.pushBody();
            bodyContent.reset();
        }
        return bodyContent;
    }

    public JspWriter popBody() 
    {
        // bodyContent moves only when the enclosing writer is itself a JRunBodyContent; after
        // popping back to the page writer it still refers to the last body, which the next
        // pushBody reuses.
        jspWriter = bodyContent.getEnclosingWriter();
        if (jspWriter instanceof JRunBodyContent)
            bodyContent = (JRunBodyContent)jspWriter;
        return jspWriter;
    }


    //-----------------------------------------------------------
    //  protected methods
    //-----------------------------------------------------------
    protected void initWriter(int bufferSize, boolean autoFlush) 
        throws IOException
    {
        // The first run creates a JRunJspWriter, and a reused one is re-initialized for the new
        // response; any other writer already set, for example by a subclass, is kept unchanged.
        if (jspWriter == null)
            jspWriter = new JRunJspWriter(response, bufferSize, autoFlush);
        else if (jspWriter instanceof JRunJspWriter)
            ((JRunJspWriter) jspWriter).init(response, bufferSize, autoFlush);
        // A JSPIncludeResponse anywhere in the response chain means this page is being included,
        // so its writer is wrapped in an IncludeJspWriterWrapper.
        if (isInclude())
            jspWriter = new IncludeJspWriterWrapper(jspWriter);
           
    }

    private boolean isInclude() {
        ServletResponse current = response;
        // Walks the wrappers from the outermost inward and stops at the first response that is not
        // a ServletResponseWrapper; returns true at the first JSPIncludeResponse layer.
        while(current != null && (current instanceof ServletResponseWrapper)) {
            if(current instanceof JSPIncludeResponse)
                return true;
            current = ((ServletResponseWrapper)current).getResponse();
        }
        return false;
    }

    protected void resetWriter()
    {
        // pushBody wraps whatever writer is current, so body contents sit on top of any wrapper
        // and are popped first; the JspWriterWrapper layers are then peeled off down to the base
        // writer that initWriter can re-initialize.
        while (jspWriter instanceof JRunBodyContent)
            popBody();

        while(jspWriter instanceof JspWriterWrapper)
            jspWriter = ((JspWriterWrapper)jspWriter).getWriter();            

    }


    /**
     * Slot -1 asks for a new handler on every call; any other slot returns the handler cached
     * there, creating it on first use.
     */
    public Object getTagHandlerInstance(int tagSlot, Class tagClass)
        throws ServletException, ClassNotFoundException, IOException, 
               InstantiationException, IllegalAccessException
    {    	
        return tagSet.getTagHandlerInstance(tagSlot, tagClass);
    }

    /**
     * Caches tag handler instances by slot and uses a bit set to track which slots were handed out
     * since the last release.
     */
    class TagSet
    {
        private ArrayList tags;
        private BitSet used;
	    
	    TagSet() {
        }

        Object getTagHandlerInstance(int tagSlot, Class tagClass)
            throws ClassNotFoundException, IOException, InstantiationException,
                   IllegalAccessException, ServletException
        {
            // The list and bit set are created on first use, so a page that uses no tags allocates
            // neither.
            if (tags == null) {
                tags = new ArrayList();
                used = new BitSet();
            }

            Tag t = null;
            // An unslotted handler is neither stored nor marked, so release never sees it.
            if (tagSlot == -1) {
                t = createTagHandler(tagClass);
                
            }
            else {
                if ( tags.size() > tagSlot) {
                    t = (Tag)tags.get(tagSlot);
                }
                else {
                    // Grows the list with nulls up to tagSlot; for example, with size 2 and slot 4
                    // it adds indices 2, 3 and 4, giving size 5, and the null at 4 is filled
                    // below.
                    for (int i = tags.size(); i <= tagSlot; i++) {
                        tags.add(null);
                    }
                }
                
                if (t == null) {
                    tags.set(tagSlot, t = createTagHandler(tagClass));
                }

                // Marking the slot is what lets release call release on this handler.
                used.set(tagSlot);
            }
            return t;
        }

        Tag createTagHandler(Class tagClass)
            throws ClassNotFoundException, IOException, InstantiationException,
                   IllegalAccessException, ServletException
        {
            // Class.newInstance needs an accessible no-argument constructor, and the cast requires
            // the class to implement Tag.
            return (Tag)tagClass.newInstance();
        }


        /**
         * Handlers stay in the list for reuse; only slots used since the last release are visited.
         * Tag.release is skipped when the engine reports immediate release, and the used bit is
         * cleared either way.
         */
        void release() {
            if(tags == null)
                return;
            for(int i = 0;  i< tags.size(); i++) {
                if(tags.get(i) != null && used.get(i)) {
                    if(!jspEngine.isImmediateRelease())
                        ((Tag)tags.get(i)).release();
                    used.clear(i);
                }
            }
                
       }
            
    }


    /**
     * Deactivates every JSPIncludeResponse in the chain, not only the first one, so nested
     * includes are all detached.
     */
    private void removeJSPIncludeWrappers() {
        ServletResponse current = response;
        while(current instanceof ServletResponseWrapper) {
            if(current instanceof JSPIncludeResponse)
                ((JSPIncludeResponse)current).deactivate();
            current = ((ServletResponseWrapper)current).getResponse();
        }
    }

}
