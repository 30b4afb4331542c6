package solberel.launcher;

/**
 * A failure of a launcher command, with the message to show the user.
 */
public class LauncherException extends Exception {

    public LauncherException(String message) {
        super(message);
    }

    /**
     * Returns the exception itself when it is one already, else wraps it.
     */
    public static LauncherException create(Exception e) {
        // No double wrap: a LauncherException passes through unchanged.
        if (e instanceof LauncherException) {
            return (LauncherException)e;
        }
        // The cause's message is shown as it is and may be null.
        LauncherException le = new LauncherException(e.getMessage());
        le.initCause(e);
        return le;
    }
}
