package solberel.kernel;

/**
 * A registered server event listener with its handback object.
 */
class ListenerHolder {
    /**
     * Given back to the listener with each event.
     */
    ServerEventListener listener;
    Object handback;
}
