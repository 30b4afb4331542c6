package jrun.servlet.session;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import solberel.scheduler.WorkerThread;
import solberel.util.RB;

/**
 * JRunSession is the class the implements the HttpSession interface
 * and extends from the java.util.Hashtable class.
 * <br>
 * Note that this implementation does not support the SessionContext;
 * getSessionContext always returns null.
 */
public final class JRunSession
    extends Hashtable
    implements HttpSession, Serializable
{
    /**
     * The session's attributes are the Hashtable entries themselves. Hashtable cannot hold null
     * values, so setAttribute routes null to removeAttribute.
     */
    private boolean sessionValid;
    private String id;
    /**
     * A value of 0 means updateLastAccessTime has never run. isNew and getLastAccessedTime depend
     * on this.
     */
    private long lastAccessTime; // time prior to currentAccessTime
    private volatile long currentAccessTime;
    private long creationTime;
    private long inactiveMs;

    /**
     * These are transient, so a deserialized session has null context and holder until setContext
     * and setHolder are called.
     */
    private transient Session context;
    private transient SessionHolder holder;


    /**
     * Starts true so that a newly created session counts as changed.
     */
    private boolean attributeSet = true;
    private boolean timedOut = false;// session time out

    // hasStateChanged 
    private volatile boolean replicationRequired = true;

    /** Create a new, empty session */
    public JRunSession (Session context, String id, SessionHolder holder)
    {
        this.id = id;
        this.context = context;
        this.holder = holder;
        creationTime = WorkerThread.currentTimeMillis();
        lastAccessTime = 0;
        currentAccessTime = creationTime;
        sessionValid = true;
    }

    protected void setContext(Session context)
    {
        this.context = context;
    }

    protected void setHolder(SessionHolder holder)
    {
        this.holder = holder;
    }


    protected SessionHolder getHolder()
    {
        return holder;
    }

    /**
     * Get the creation time for this session.
     *
     * @return the creation time of this session.
     * @exception IllegalStateException if this method is called on
     *  an invalidated session
     */
    public long getCreationTime()
        throws IllegalStateException	
    {
        checkSessionValidity();
        return creationTime;
    }
    
    /**
     * Return the maximum time interval, in seconds,
     * that the servlet container will keep this session open between
     * client accesses.
     */
    public int getMaxInactiveInterval()
    {
        checkSessionValidity();
        // The cast applies to inactiveMs before the division. The never-expire value -1 becomes -1
        // / 1000 = 0, which matches the setter's input of 0.
        return (int)inactiveMs / 1000;
    }

    /**
     * Set the maximum time interval in seconds
     * between client requests before the session is automatically 
     * invalidated. A zero value indicates that the
     * session will never be invalidated.
     */
    public void setMaxInactiveInterval(int interval)
    {
        checkSessionValidity();

        replicationRequired = true;

        // Zero is stored as -1 ms, meaning no timeout. Other values are converted to ms, for
        // example 30 becomes 30000.
        if(interval == 0) {
            inactiveMs =  -1;     // sessions never time out
        } else {
            inactiveMs = 1000 * interval;
        }
		

        // The holder is rescheduled with the new timeout in ms, including the -1 case.
        holder.reschedule(inactiveMs);
    }

    /**
     * Get the session ID.
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * Get the last accessed time for this session.
     * @return the last accessed time of this session.
     * @exception IllegalStateException if this method is called on
     *  an invalidated session
     */
    public synchronized long getLastAccessedTime()
      throws IllegalStateException
    {
        checkSessionValidity();

        // Before the first access is recorded, this returns the current clock time rather than 0.
        if (lastAccessTime == 0) {
            return System.currentTimeMillis();
        }

        return lastAccessTime;
    }

    public HttpSessionContext getSessionContext()
    {
        return null;
    }

    public Object getValue(String name)
        throws IllegalStateException
    {
        checkSessionValidity();
        return get(name);
    }

    public synchronized Object getAttribute(String name)
        throws IllegalStateException
    {
        checkSessionValidity();
        return get(name);
    }

    public String[] getValueNames()
        throws IllegalStateException
    {
        checkSessionValidity();
        int i = 0;
        String s[] = new String[size()];
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            // Assumes every key is a String; any other key type makes this cast throw.
            s[i++] = new String((String)e.nextElement());
        }
        return s;
    }

    public Enumeration getAttributeNames()
        throws IllegalStateException
    {
        checkSessionValidity();
        return keys();
    }
    
    /**
     * Invalidates this session and unbinds all
     * objects bound to it.
     *
     * @exception IllegalStateException if this method is called on
     * an invalidated session
     */
    public void invalidate()
        throws IllegalStateException
    {
        checkSessionValidity();

        // The order below matters. Listeners see the destroyed event while the attributes still
        // exist. Attributes are removed before the session is marked invalid, because
        // removeAttribute throws on an invalid session.
        replicationRequired = true;

        // Fire the invalidate event
        context.fireSessionDestroyedEvent(this);

        // Inform session manager
        context.invalidateSession(id);

        // Remove all attributes
        synchronized(this) {
            Enumeration e = keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                removeAttribute(name);
            }
        }

        // Mark the session invalid
        sessionValid = false;
    }

    /**
     * Returns <tt>true</tt> if the session has not been accessed
     * since it was created.
     *
     * @return <tt>true</tt> if the session is new
     * @exception IllegalStateException if this method is called on
     * an invalidated session
     */
    public synchronized boolean isNew() 
        throws IllegalStateException
    {
        checkSessionValidity();
        return (lastAccessTime == 0);
    }

    
    public synchronized boolean isAttributeSet()
    {
        return attributeSet;
    }

    public synchronized void clearAttributeSet()
    {
        attributeSet = false;
    }

    public void putValue(String name, Object value)
        throws IllegalStateException
    {
        checkSessionValidity();
        setAttribute(name,value);
    }

    /**
     * Event order on replace: the old value is unbound, the replaced event fires, then the new
     * value is bound. The added event fires only when the name was not present before.
     */
    public synchronized void setAttribute(String name, Object value)
        throws IllegalStateException
    {
        checkSessionValidity();

        replicationRequired = true;
        attributeSet = true;

        // A null value acts exactly like removeAttribute, including its events.
        if (value == null) {
            removeAttribute(name);
        } else  {
            Object oldValue = put(name, value);

            if (oldValue != null) {
                // replace
                HttpSessionBindingEvent event = 
                    new HttpSessionBindingEvent(this, name, oldValue);
                if(oldValue instanceof HttpSessionBindingListener) {
                    ((HttpSessionBindingListener) oldValue).valueUnbound(event);
                }
                fireAttributeReplaced(event);
            }

            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
            }

            if (oldValue == null) {
                // add
                HttpSessionBindingEvent event = 
                    new HttpSessionBindingEvent(this, name, value);
                fireAttributeAdded(event);
            }
        }
    }
    
    public void removeValue(String name)
        throws IllegalStateException
    {
        checkSessionValidity();
        removeAttribute(name);
    }
    
    public synchronized void removeAttribute(String name)
        throws IllegalStateException
    {
        checkSessionValidity();

        replicationRequired = true;
        attributeSet = true;
        
        // When the name is absent, value is null, but attributeRemoved still fires with a null
        // value.
        Object value = remove(name);
        HttpSessionBindingEvent event = 
            new HttpSessionBindingEvent(this, name, value); 

        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueUnbound(event);
        }

        fireAttributeRemoved(event);
    }

    public void setTimedOut(boolean timedOut)
    {
        this.timedOut = timedOut;
    }

    public boolean isTimedOut()
    {
        return timedOut;
    }

    /**
     * Goes through removeAttribute, so every value gets its unbound and removed events. This
     * throws if the session is already invalid.
     */
    protected synchronized void unbindAll()
    {
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            removeAttribute(name);
        }
    }

    /**
     * The previous access time moves into lastAccessTime, so the first call makes isNew return
     * false.
     */
    public void updateLastAccessTime()
    {
        lastAccessTime = currentAccessTime;
        currentAccessTime = WorkerThread.currentTimeMillis();
        holder.setLastAccessTime(currentAccessTime);
    }

    private void checkSessionValidity()
        throws IllegalStateException
    {
        if (!isSessionValid())
            throw new IllegalStateException(RB.getString(this, "JRunSession.Invalid"));
    }

    public boolean isSessionValid()
    {
        return sessionValid;
    }

    /**
     * For indicating whether the session needs to be replicated or not
     */
    public boolean hasStateChanged()
    {
        // Starts true, so a new session is reported as changed until setStateChanged(false) is
        // called.
        return replicationRequired;
    }

    public void setStateChanged(boolean stateChanged)
    {
        replicationRequired = stateChanged;
    }


    public ServletContext getServletContext()
    {
        return context.getWebApplication().getServletContext();
    }

    //
    // Listener support
    //

    protected void fireAttributeAdded(HttpSessionBindingEvent event)
    {
        // A null vector means no attribute listeners are registered.
        Vector listeners =
            context.getWebApplication().getHttpSessionAttributeListeners();
        if (listeners != null) {
            for (int i=0; i < listeners.size(); i++) {
                HttpSessionAttributeListener l = 
                    (HttpSessionAttributeListener)listeners.elementAt(i); 
                l.attributeAdded(event);
            }
        }
    }

    protected void fireAttributeRemoved(HttpSessionBindingEvent event)
    {
        Vector listeners = 
            context.getWebApplication().getHttpSessionAttributeListeners();
        if (listeners != null) {
            for (int i=0; i < listeners.size(); i++) {
                HttpSessionAttributeListener l = 
                    (HttpSessionAttributeListener)listeners.elementAt(i); 
                l.attributeRemoved(event);
            }
        }
    }

    protected void fireAttributeReplaced(HttpSessionBindingEvent event)
    {
        Vector listeners = 
            context.getWebApplication().getHttpSessionAttributeListeners();
        if (listeners != null) {
            for (int i=0; i < listeners.size(); i++) {
                HttpSessionAttributeListener l = 
                    (HttpSessionAttributeListener)listeners.elementAt(i); 
                l.attributeReplaced(event);
            }
        }
    }

    /**
     * for debugging
     */
    public String toString()
    {
        return "ID=" + id + " " + super.toString();
    }
}
