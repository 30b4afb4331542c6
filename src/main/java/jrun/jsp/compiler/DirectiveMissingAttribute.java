/*
 * Records the directive and the name of the missing attribute; the line comes from the node
 * through CompilerException and stays zero for a null node.
 */
package jrun.jsp.compiler;

import jrun.jsp.parser.SimpleNode;

/**
 * A directive lacks an attribute it requires.
 */
public class DirectiveMissingAttribute extends CompilerException {
    public final String directive;
    public final String attribute;

    public DirectiveMissingAttribute(String directive, SimpleNode n, String attribute) {
        super(n);
        this.directive = directive;
        this.attribute = attribute;
    }
}
