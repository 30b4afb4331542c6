/*
 * Deployment failure for an XML parse error, keeping the detail text, line and column. Its
 * toString text comes from RB.getString.
 */
package jrun.deployment;

import solberel.util.RB;
import solberel.util.Translatable;

/**
 * This exception indicates that a Deployment XML Parsing exception has occurred.
 *
 */
public class DeploymentParseException
        extends DeploymentException
        implements Translatable {
    String errorDetail;
    int lineNumber;
    int columnNumber;

    public String getErrorDetail() {
        return this.errorDetail;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public int getColumnNumber() {
        return this.columnNumber;
    }

    /**
     * msg is stored only as errorDetail. The implicit super() leaves the inherited message list
     * empty and the root cause null, so getMessage returns an empty string.
     */
    public DeploymentParseException(String msg,
                                    int lineNumber,
                                    int columnNumber) {
        this.errorDetail = msg;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String toString() {
        return RB.getString(this);
    }
}
