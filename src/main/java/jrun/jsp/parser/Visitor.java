/*
 * Declares one method per node kind. SimpleNode.visit calls the one that matches a node's id, and
 * each implementation decides whether to recurse through visitChildren.
 */
package jrun.jsp.parser;

public interface Visitor {

    void jsp(SimpleNode s);
    void directive(SimpleNode s);
    void directive_type(SimpleNode s);
    void attribute(SimpleNode s);
    void attribute_value(SimpleNode s);
    void qcdata(SimpleNode s);
    void acdata(SimpleNode s);
    void expression(SimpleNode s);
    void scriptlet(SimpleNode s);
    void declaration(SimpleNode s);
    void start_tag(SimpleNode s);
    void start_tag_close(SimpleNode s);
    void empty_tag_close(SimpleNode s);
    void end_tag(SimpleNode s);
    void pass(SimpleNode s);
    void comment(SimpleNode s);

}
