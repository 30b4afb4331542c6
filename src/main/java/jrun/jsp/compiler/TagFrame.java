package jrun.jsp.compiler;

import java.util.Map;

import jrun.jsp.parser.SimpleNode;

/**
 * Represents a JSP element being visited during compilation, contains the
 * SimpleNode being visited and a map of the attributes of the SimpleNode.
 */

public class TagFrame {

    /**
     * Both fields hold the references passed in. The map is not copied, so later changes to the
     * caller's map show up here.
     */
    protected SimpleNode node;
    protected Map attributes;

    /**
     *  Constructor
     *
     *  @param node the SimpleNode in the AST being visited
     *  @param attrs a Map of attributes of the SimpleNode
     */

    public TagFrame(SimpleNode node, Map attrs) {
        this.node = node;
        this.attributes = attrs;
    }

}
