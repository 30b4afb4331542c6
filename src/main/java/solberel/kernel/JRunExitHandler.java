package solberel.kernel;

/**
 * Ends the server process with an exit code.
 */
public interface JRunExitHandler {

    /**
     * DefaultExitHandler never returns from this.
     */
    public void exitJRun(int exitCode);
}
