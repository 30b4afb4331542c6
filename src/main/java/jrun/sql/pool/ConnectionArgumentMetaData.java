package jrun.sql.pool;

import solberel.xml.XMLMetaData;

/**
 * A connection-argument of a data source: a property handed to the driver when the pool
 * connects.
 */
public class ConnectionArgumentMetaData extends XMLMetaData {

    /**
     * Both fields stay null until set, and neither setter checks its value.
     */
    private String argumentName;

    private String argumentValue;

    public String getArgumentName() {
        return argumentName;
    }

    public void setArgumentName(String argumentName) {
        this.argumentName = argumentName;
    }

    public String getArgumentValue() {
        return argumentValue;
    }

    public void setArgumentValue(String argumentValue) {
        this.argumentValue = argumentValue;
    }
}
