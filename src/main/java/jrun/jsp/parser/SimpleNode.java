/*
 * A node of the JSP parse tree. It holds an integer kind id, optional text, a parent link, an
 * ordered child list and the positions of its first and last tokens. visit() dispatches on the id
 * to the matching Visitor method, and visitChildren() visits the children in order, skipping null
 * slots. Text builds up from tokens through setToken or from strings through appendText. morphTo
 * changes a node's kind and text and drops its children.
 */
package jrun.jsp.parser;

import java.util.ArrayList;
import java.util.Iterator;

public class SimpleNode implements Node, JSPParserTreeConstants {

    protected SimpleNode parent;
    /**
     * Null until the first child is added. Slots can hold null when a child is placed beyond the
     * current end.
     */
    protected ArrayList children;
    protected int id;
    protected JSPParser parser;
    protected String text;

    // Get these back if you need to throw a ParseException
    // after generating the AST and try to provide line info.
    public int beginLine = -1;
    /**
     * A value of -1 means no token has been recorded yet; setToken checks beginLine for this.
     */
    public int beginColumn = -1;
    public int endLine = -1;
    public int endColumn = -1;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(JSPParser p, int i) {
        this(i);
        parser = p;
    }

    public int getId() {
        return id;
    }

    public void setToken(Token t) {
        // Token images are concatenated. The begin position comes only from the first token and
        // the end position from the last. For tokens "<%" at 3:1 and "x" at 3:3, the text is
        // "<%x", the begin is 3:1 and the end comes from "x".
        text = text != null ? text.concat(t.image) : t.image;
        if (beginLine == -1) {
            beginLine = t.beginLine;
            beginColumn = t.beginColumn;
        }
        endLine = t.endLine;
        endColumn = t.endColumn;
    }

    public void appendText(String str) {
        // A null text counts as empty before appending.
        text = (text != null ? text.concat(str) : str);
    }

    public void setText(String str) {
        text = str;
    }

    public String getText() {
        return text;
    }

    public void jjtOpen() {}
    public void jjtClose() {}

    public void jjtSetParent(Node n) {
        // The parent must be a SimpleNode, or the cast throws ClassCastException.
        parent = (SimpleNode) n;
    }
    
    public Node jjtGetParent() {
        return parent;
    }

    public void jjtAddChild(Node n) {
        jjtAddChild(n, (children != null ? children.size() : 0));
    }

    public void adopt(SimpleNode n) {
        // Shares the other node's list rather than copying it. The children's parent links still
        // point to n.
        this.children = n.children;
    }

    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new ComodifiableArrayList(i + 1);
        } else if (i >= children.size()) {
            children.ensureCapacity(i + 1);
        }
        // Pads with nulls so the set is in range. Adding at index 3 to an empty node gives [null,
        // null, null, n]. An index that already exists replaces the child there.
        if (i >= children.size()) {
            for (int j = children.size(); j <= i; ++j) {
                children.add(null);
            }
        }
        children.set(i, n);
        n.jjtSetParent(this);
    }

    public Node jjtGetChild(int i) {
        return (Node) children.get(i);
    }

    public int jjtGetNumChildren() {
        // The count includes any null slots.
        return (children == null) ? 0 : children.size();
    }

    public void morphTo(int id, String text) {
        this.text = text;
        this.id = id;
        // The dropped children keep their parent links.
        children = null;
    }

    public String toString() {
        // Returns the text, which may be null. Attribute lookups rely on this to read a value
        // node's text.
        return text;
    }

    public String toString(String prefix) {
        return prefix + JSPParserTreeConstants.jjtNodeName[id] + ": " + toString();
    }

    private String collapseWhiteSpace(String str) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Keeps only characters at or above the space character, so tabs, newlines and other
            // control characters are dropped: "a\tb\n" becomes "ab".
            if (' ' <= c) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public void dump(String prefix) {
        // Prints to standard output, indenting each level of children by one more space.
        System.out.println(toString(prefix));
        if (children != null) {
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                    SimpleNode n = (SimpleNode) i.next();
                    if (n != null) {
                            n.dump(prefix + " ");
                    }
            }
        }
    }

    public void visitChildren(Visitor v) {
        if (children != null) {
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                SimpleNode n = (SimpleNode) i.next();
                if (n != null) {
                    n.visit(v);
                }
            }
        }
    }    

    public void visit(Visitor v) {
        // Any id without a case here throws IllegalArgumentException.
        switch(id) {
            case JJTJSP:
                v.jsp(this);
                break;
            case JJTDIRECTIVE:
                v.directive(this);
                break;
            case JJTDIRECTIVE_TYPE:
                v.directive_type(this);
                break;
            case JJTEXPRESSION:
                v.expression(this);
                break;
            case JJTSCRIPTLET:
                v.scriptlet(this);
                break;
            case JJTDECLARATION:
                v.declaration(this);
                break;
            case JJTSTART_TAG:
                v.start_tag(this);
                break;
            case JJTSTART_TAG_CLOSE:
                v.start_tag_close(this);
                break;
            case JJTEMPTY_TAG_CLOSE:
                v.empty_tag_close(this);
                break;
            case JJTEND_TAG:
                v.end_tag(this);
                break;
            case JJTATTRIBUTE:
                v.attribute(this);
                break;
            case JJTATTRIBUTE_VALUE:
                v.attribute_value(this);
                break;
            case JJTQCDATA:
                v.qcdata(this);
                break;
            case JJTACDATA:
                v.acdata(this);
                break;
            case JJTPASS:
                v.pass(this);
                break;
            case JJTCOMMENT:
                v.comment(this);
                break;
            default:
                // JJTQRTEXPR, JJTARTEXPR and any unknown id are rejected here.
                throw new IllegalArgumentException("IllegalNode");
        }
    }

}
