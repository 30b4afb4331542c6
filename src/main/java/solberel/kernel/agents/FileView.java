package solberel.kernel.agents;

/**
 * Receives the lines of a file as it is read.
 */
public interface FileView {

    /**
     * Called once for each line read, with the number of that line.
     */
    public int readLine(int lineNumber, String line);
}
