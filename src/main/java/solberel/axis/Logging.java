/*
 * Adapter that sends Axis commons-logging calls to the server's default logger, prefixing each
 * message with "[axis] ". setup selects this class through the commons-logging system property;
 * all instances share one static logger, so the name given to the constructor does not change
 * output. Trace is always off and fatal maps onto the error level.
 */
package solberel.axis;

import solberel.logger.Logger;
import solberel.logger.LoggerService;

import org.apache.commons.logging.Log;

public class Logging implements Log {
    static private Logger jrunLog = LoggerService.createDefaultLogger();

    static public void setup() {
        // AxisService.start calls this before creating the AxisServer, so Axis logs made
        // afterwards use this adapter.
        System.setProperty("org.apache.commons.logging.Log", "solberel.axis.Logging");
    }
    
    private String name;
    private static final String prefix = "[axis] ";
    
    public Logging(String name) {
        this.name = name;
    }
    
    public void debug(Object o) {
        // Null messages are dropped, and the level check avoids building the prefixed string when
        // debug is off.
        if (o != null && jrunLog.isDebugEnabled())
            jrunLog.logDebug(prefix + o.toString());
    }

    public void debug(Object o, Throwable t) {
        if (o != null && jrunLog.isDebugEnabled())
            jrunLog.logDebug(prefix + o.toString(), t);
    }

    public void error(Object o) {
        if (o != null && jrunLog.isErrorEnabled())
            jrunLog.logError(prefix + o.toString());
    }

    public void error(Object o, Throwable t) {
        if (o != null && jrunLog.isErrorEnabled())
            jrunLog.logError(prefix + o.toString(), t);
    }

    public void fatal(Object o) {
        // The logger has no fatal level, so fatal messages are checked and written as errors.
        if (o != null && jrunLog.isErrorEnabled())
            jrunLog.logError(prefix + o.toString());
    }

    public void fatal(Object o, Throwable t) {
        if (o != null && jrunLog.isErrorEnabled())
            jrunLog.logError(prefix + o.toString(), t);
    }

    public void info(Object o) {
        if (o != null && jrunLog.isInfoEnabled())
            jrunLog.logInfo(prefix + o.toString());
    }

    public void info(Object o, Throwable t) {
        if (o != null && jrunLog.isInfoEnabled())
            jrunLog.logInfo(prefix + o.toString(), t);
    }

    /**
     * Trace messages are discarded, consistent with isTraceEnabled returning false.
     */
    public void trace(Object o) {
        // not defined
    }

    public void trace(Object o, Throwable t) {
        // not defined
    }

    public void warn(Object o) {
        if (o != null && jrunLog.isWarningEnabled())
            jrunLog.logWarning(prefix + o.toString());
    }

    public void warn(Object o, Throwable t) {
        if (o != null && jrunLog.isWarningEnabled())
            jrunLog.logWarning(prefix + o.toString(), t);
    }

    public boolean isDebugEnabled() {
        return jrunLog.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return jrunLog.isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        // Reports the error level, matching how fatal messages are written.
        return jrunLog.isErrorEnabled();
    }

    public boolean isInfoEnabled() {
        return jrunLog.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return false;
    }

    public boolean isWarnEnabled() {
        return jrunLog.isWarningEnabled();
    }
}
