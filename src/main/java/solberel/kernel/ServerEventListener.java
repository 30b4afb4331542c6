package solberel.kernel;

import java.util.EventListener;

/**
 * Receives the server events of the service deployer.
 */
public interface ServerEventListener extends EventListener {

    /**
     * The handback is the object registered together with this listener.
     */
    public void handleEvent(ServerEvent event, Object handback);
}
