package solberel.kernel;

/**
 * Exits the virtual machine.
 */
public class DefaultExitHandler implements JRunExitHandler {

    public void exitJRun(int exitCode) {
        // Never returns; shutdown hooks run before the VM ends.
        System.exit(exitCode);
    }
}
