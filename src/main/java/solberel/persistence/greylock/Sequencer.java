package solberel.persistence.greylock;

/**
 * Hands out the object store's unique ids.
 */
public interface Sequencer {

    /**
     * Declared to throw any Exception, so each caller must deal with a failed fetch of the next
     * id.
     */
    public long getNext() throws Exception;

    public boolean empty();

    public String getName();
}
