/*
 * Abstract base for tag library errors built on ReflectionMessageException; the optional root
 * cause stays null when the no-argument constructor is used.
 */
package jrun.jsp.compiler;

import solberel.util.ReflectionMessageException;

// Base class for all tag library errors
abstract public class TagLibraryException extends ReflectionMessageException {
    private Throwable rootCause;

    public TagLibraryException() { }

    public TagLibraryException(Throwable t) {
	this.rootCause = t;
    }

    public Throwable getRootCause() {
	return rootCause;
    }

}
