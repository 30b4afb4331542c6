/*
 * Holds a fixed set of three connection states, each with a name and an ordinal taken from a
 * shared counter in declaration order. That gives STOPPED 0, RUNNING 1 and CLOSED 2, and size()
 * reports 3.
 */
package jrun.jms.core.client;

public final class JmsConnectionState
{
    /**
     * Private, so the three constants are the only instances; each call takes the next counter
     * value as its ordinal.
     */
    private JmsConnectionState(String state)
    {
        state_ = state;
        ord_ = upperSentinel__++;
    }

    public int getOrd(){ return ord_; }
    public String toString(){ return state_; }
    public static int size(){ return upperSentinel__; }

    /**
     * Equality compares ordinals only, so two states are equal exactly when they hold the same
     * position in declaration order.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof JmsConnectionState) {
            JmsConnectionState cs_obj = (JmsConnectionState)obj;
            if(cs_obj.getOrd()== getOrd()) result = true;
        }
        return result;
    }
    
    public boolean isRunning() {
        return getOrd() == RUNNING.getOrd();
    }
    
    public boolean isStopped() {
        return getOrd() == STOPPED.getOrd();
    }

    public boolean isClosed() {
        return getOrd() == CLOSED.getOrd();
    }

    public static final JmsConnectionState STOPPED =
        new JmsConnectionState("stopped");

    public static final JmsConnectionState RUNNING =
        new JmsConnectionState("running");

    public static final JmsConnectionState CLOSED =
        new JmsConnectionState("closed");

    // Counts the states created above; left without an initializer so the
    // count is not reset after the constants are built.
    private static int upperSentinel__;
    private String state_;
    private int ord_;
}
