package jrun.servlet.io;

/**
 * Notifies the listener when the internal buffer spills.
 */
public interface BufferSpillListener
{
    /**
     * Notification the buffer is beginning to spill that will be written of the given size.
     * The listener should signal the <code>flushed</code> event when the buffered data
     * is actually written through the output stream.
     */
    public void spilled(int size);

    /**
     * Notification that data written in the <code>spilled</code> event has completed.
     */
    public void flushed();
}
