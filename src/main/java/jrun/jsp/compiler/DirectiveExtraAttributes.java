package jrun.jsp.compiler;

import java.util.Map;

import jrun.jsp.parser.SimpleNode;

/**
 * A directive has attributes it does not know; they are the keys of the map given.
 */
public class DirectiveExtraAttributes extends CompilerException {
    public final String directive;
    public final String attributes;

    public DirectiveExtraAttributes(String directive, SimpleNode n, Map extra) {
        super(n);
        this.directive = directive;
        // The keys are kept as one string in the collection's printed form, e.g. "[foo, bar]".
        // extra must not be null.
        this.attributes = extra.keySet().toString();
    }
}
