package jrun.jsp.compiler;

import jrun.jsp.parser.SimpleNode;

import solberel.util.ReflectionMessageException;

/**
 * Base of the errors found while a parsed page is turned into Java. The page is filled in when the
 * error is reported through JSPCompiler.error.
 */
public class CompilerException extends ReflectionMessageException {
    /**
     * Null until JSPCompiler.error fills it in.
     */
    public String page;
    public int line;

    public CompilerException(SimpleNode n) {
        // A null node leaves line at 0.
        if (n != null)
            line = n.beginLine;
    }
}
