/*
 * Extends JSPVisitor for tag-file directives. tag, variable and attribute directives go to their
 * own empty hooks, and tagVariable and tagAttribute forward to the variable and attribute hooks.
 * Any other type falls back to the parent's dispatch.
 */
package jrun.jsp.parser;

import java.util.Map;

public class JSTVisitor extends JSPVisitor {

    @Override
    public void jsp(SimpleNode s) {
        s.visitChildren(this);
    }

    @Override
    public void directive(SimpleNode s) {
        // This visit fills directiveType and attrs. A directive must have a type child, because
        // directiveType is dereferenced directly below.
        s.visitChildren(this);
        if (directiveType.equals("tag")) {
            tagDirective(s, attrs);
        }
        else if (directiveType.equals("variable")) {
            variableDirective(s, attrs);
        }
        else if (directiveType.equals("attribute")) {
            attributeDirective(s, attrs);
        }
        // All-inclusive tagfile directive child handling 
        else if (directiveType.equals("tagVariable")) {
            tagVariableDirective(s, attrs);
        }
        else if (directiveType.equals("tagAttribute")) {
            tagAttributeDirective(s, attrs);
        }
        else {
            // The parent visits the children a second time, refilling the map and the type, before
            // it dispatches and resets directiveType.
            super.directive(s);
        }

        // On the tag-file branches directiveType is not reset. The next directive's type child
        // overwrites it.
        if (attrs != null) {
            attrs.clear();
        }
    }

    public void tagDirective(SimpleNode s, Map m) {}
    public void attributeDirective(SimpleNode s, Map m) {}
    public void variableDirective(SimpleNode s, Map m) {}

    // All-inclusive tagfile directive child handling 
    public void tagAttributeDirective(SimpleNode s, Map m) { attributeDirective(s, m); }
    public void tagVariableDirective(SimpleNode s, Map m) { variableDirective(s, m); }
}
