/*
 * Holds one accepted client socket so the naming network service can treat the connection as a
 * Runnable; the service reads the socket through getSocket and closes it through destroy, while
 * run is not used and throws.
 */
package jrun.naming;

import java.io.IOException;
import java.net.Socket;

import solberel.logger.Logger;
import solberel.util.RB;

public class NamingEndpoint implements Runnable {
    private Socket socket;
    private final Logger logger;

    public NamingEndpoint(NamingService jndiServ, Socket socket)
                                                   throws IOException {
        this.logger = jndiServ.getLogger();
        this.socket = socket;
    }

    Socket getSocket() {
        return socket;
    }

    void destroy() {
        try {
            // A failure to close is logged only at debug level and otherwise swallowed.
            socket.close();
        } catch (IOException ioe) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this,
                                    "NamingEndpoint.ExWhileClosing"), ioe);
            }
        }
    }

    /**
     * Run is never called; requests are handled through the
     * network service's invokeRunnable.
     */
    public final void run() {
        throw new IllegalStateException(
                    "NamingEndpoint.run() should never be called");
    }
}
