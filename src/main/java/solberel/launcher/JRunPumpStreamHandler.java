package solberel.launcher;

import org.apache.tools.ant.taskdefs.PumpStreamHandler;

/**
 * Copies the output of a started server process to this process's output.
 */
public class JRunPumpStreamHandler extends PumpStreamHandler {
}
