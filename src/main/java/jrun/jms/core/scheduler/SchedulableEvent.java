package jrun.jms.core.scheduler;

import java.io.Serializable;

/**
 * An event due at a time: run by the server's scheduler, it hands itself to its listener.
 */
public class SchedulableEvent implements Runnable, Serializable
{
    static final long serialVersionUID = 1L;

    private Object m_context = null;
    protected long m_timeStamp = 0;
    /**
     * Transient, so a deserialized event has no listener and run() then does nothing.
     */
    protected transient SchedulableEventListener m_listener = null;

    public SchedulableEvent()
    {
    }

    /**
     * @param context  the object the event is about
     * @param type     the kind of event
     * @param duration milliseconds from now until the event is due
     * @param listener told when the event is due
     */
    public SchedulableEvent(Object context, int type, long duration, SchedulableEventListener listener)
    {
        m_context = context;
        // Absolute due time: a duration of 5000 ms made at time 1000 gives 6000. A zero or
        // negative duration is due at once.
        m_timeStamp = System.currentTimeMillis() + duration;
        m_listener = listener;
    }

    public Object getContext()
    {
        return m_context;
    }

    public SchedulableEventListener getListener()
    {
        return m_listener;
    }

    /**
     * Returns the time the event is due.
     */
    public long getNickTime()
    {
        return m_timeStamp;
    }

    public void run()
    {
        if (m_listener != null)
            m_listener.handleSchedulableEvent(this);
    }
}
