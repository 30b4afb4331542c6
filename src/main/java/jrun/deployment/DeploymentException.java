package jrun.deployment;

import java.util.ArrayList;
import java.util.Iterator;

import solberel.util.ExceptionWrapper;

/**
 * Keeps a stack of messages plus an optional wrapped cause and reports them all as one text.
 */
public class DeploymentException
        extends Exception
        implements ExceptionWrapper {
    /**
     * List of Messages (Strings).
     */
    protected ArrayList messages = null;

    /**
     *  The nested (chained) exception.
     */
    protected Throwable rootCause = null;

    /**
     * Constructs a new DeploymentException with no messages.
     */
    public DeploymentException() {
        // Every constructor creates the list, so formatMessage never sees a null list.
        messages = new ArrayList();
    }

    /**
     * Constructs a new DeploymentException with the specified throwable.
     *
     * @param rootCause     the throwable to wrap
     */
    public DeploymentException(Throwable rootCause) {
        this.rootCause = rootCause;
        messages = new ArrayList();
    }

    /**
     * Constructs a new DeploymentException with the specified message as the description string.
     *
     * @param message       the exception detail message
     */
    public DeploymentException(String message) {
        messages = new ArrayList();
        if (message != null)
            messages.add(0, message);
    }

    /**
     * Constructs a new DeploymentException with the specified detail message and
     * nested Throwable.
     *
     * @param message       the exception detail message
     * @param rootCause     the Exception to wrap
     */
    public DeploymentException(String message, Throwable rootCause) {
        this.rootCause = rootCause;
        messages = new ArrayList();
        if (message != null)
            messages.add(0, message);
    }

    /**
     * Adds a message.
     *
     * @param message       detail message
     */
    public void addMessage(String message) {
        if (message != null)
            messages.add(0, message);
    }

    /**
     * Gets the message for this exception.
     *
     * <p> Gets the message from this exception and any wrapped exception.
     * If there are messages from any wrapped, they are appended to this level's messages.
     *
     * @return String       the formatted messages
     */
    public String getMessage() {
        // The cause's localized text is used even here, so getMessage and getLocalizedMessage
        // return the same string.
        String rootMessage = null;
        if (rootCause != null)
            rootMessage = rootCause.getLocalizedMessage();
        return formatMessage(rootMessage);
    }

    /**
     * Creates a localized description of this throwable.
     *
     * <p> Gets the localized message from this exception and any wrapped exception.
     * If there are localized messages from any wrapped, they are appended to this level's messages.
     *
     * @return String       the formatted localized messages
     */
    public String getLocalizedMessage() {
        String rootMessage = null;
        if (rootCause != null)
            rootMessage = rootCause.getLocalizedMessage();
        return formatMessage(rootMessage);
    }

    /**
     * Formats a string containing all of the Throwable's messages.
     *
     * <p> Goes through and formats the list of messages passed in.
     *
     * @param rootMessage       an additional message
     * @return String       the formatted messages list
     */
    private String formatMessage(String rootMessage) {
        // Example: messages ["b","a"] with cause text "c" give "b\n\t* a\n\t* c"; the first line
        // has no bullet.
        StringBuffer ret = new StringBuffer();
        Iterator it = messages.iterator();
        boolean needTab = false;
        while (it.hasNext()) {
            String message = (String) it.next();
            if (needTab)
                ret.append("\t* ");
            ret.append(message);
            if (it.hasNext())
                ret.append("\n");
            needTab = true;
        }
        // A cause with a null message still appends "null".
        if (rootCause != null) {
            if (needTab)
                ret.append("\n\t* "); // provides a separating tab
            ret.append(rootMessage);
        }
        return ret.toString();
    }

    /**
     * Gets the wrapped exception.
     *
     * @return Throwable    the wrapped exception
     */
    public Throwable getRootCause() {
        return (rootCause);
    }
}
