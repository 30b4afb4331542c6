package solberel.kernel;

import java.util.EventObject;

/**
 * Fired by the service deployer as the server moves through its states: 0 deploying, 1 licence
 * checked and started, 2 stopping, 3 released.
 */
public class ServerEvent extends EventObject {

    private int type;

    /**
     * The source is the MBean server. The type is not checked against the four states.
     */
    public ServerEvent(Object mbeanServer, int type) {
        super(mbeanServer);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
