/*
 * Walks a JSP node tree and collects the attributes of each directive or start tag into a map
 * keyed by attribute name, then passes that map to hook methods that do nothing here and are meant
 * to be overridden. While an attribute's value is visited, its name is held in a field so that
 * qcdata, acdata and expression nodes can store themselves under it. The map, the directive type
 * and the tag-close flag are per-instance state that is reset after each directive or start tag.
 */
package jrun.jsp.parser;

import java.util.Map;
import java.util.TreeMap;

public class JSPVisitor implements Visitor {

    /**
     * Created on the first attribute visit. Keys are sorted by name, and a repeated name replaces
     * the earlier value. Values are SimpleNode objects, not strings.
     */
    protected Map attrs;
    protected String directiveType;
    protected String attribute;
    /**
     * Set by the close node among a start tag's children, so start_tag reads it only after
     * visiting those children.
     */
    private boolean empty;

    public void jsp(SimpleNode s) {
        s.visitChildren(this);
    }
    
    public void directive(SimpleNode s) {
        // Children go first, so directive_type and attribute fill directiveType and attrs before
        // the dispatch. A null type fails every equals test and goes to unknownDirective.
        s.visitChildren(this);
        if ("taglib".equals(directiveType)) {
            taglibDirective(s, attrs);
        }
        else if ("include".equals(directiveType)) {
            includeDirective(s, attrs);
        }
        else if ("page".equals(directiveType)) {
            pageDirective(s, attrs);
        }
        else {
            unknownDirective(s, attrs);
        }
        // The map is cleared rather than replaced, so a hook that keeps the map it was given will
        // see it emptied. A hook must copy the map to keep its entries.
        directiveType = null;
        // Still null when no attribute has been visited on this instance.
        if (attrs != null) {
            attrs.clear();
        }
    }
    
    public void directive_type(SimpleNode s) {
        directiveType = s.getText();
    }

    public void taglibDirective(SimpleNode s, Map m) {
    }

    public void includeDirective(SimpleNode s, Map m) {
    }

    public void pageDirective(SimpleNode s, Map m) {
    }

    public void unknownDirective(SimpleNode s, Map m) {
    }

    public void attribute(SimpleNode s) {
        if (attrs == null) {
            attrs = new TreeMap();
        }
        attribute = s.getText();
        s.visitChildren(this);
        // Reset so that an expression outside any attribute is not stored in the map.
        attribute = null;
    }

    public void attribute_value(SimpleNode s) {
        s.visitChildren(this);
        // For a="", a QCDATA node with text "" is stored under "a". It points to this value node
        // as its parent but is not added as a child.
        if (s.jjtGetNumChildren() == 0)  {
            // the visit call does not create a ACDATA/QCDATA node
            // for the empty string, so we'll do it here.
            SimpleNode attr = new SimpleNode(JSPParserTreeConstants.JJTQCDATA);
            attr.setText("");
            attr.jjtSetParent(s);
            attrs.put(attribute, attr);
        }
    }

    public void qcdata(SimpleNode s) {
        attrs.put(attribute, s);
    }

    public void acdata(SimpleNode s) {
        attrs.put(attribute, s);
    }

    public void expression(SimpleNode s) {
        // Expression nodes also occur as page content, and those must not enter the map.
        if (attribute != null) {
            attrs.put(attribute, s);
        }
    }

    public void scriptlet(SimpleNode s) {
    }

    public void declaration(SimpleNode s) {
    }

    public void start_tag(SimpleNode s) {
        s.visitChildren(this);
        // The flag reflects the last close node visited among this tag's children.
        start_tag(s, attrs, empty);
        if (attrs != null) {
            attrs.clear();
        }
    }

    public void start_tag(SimpleNode s, Map attrs, boolean empty) {
    }

    public void start_tag_close(SimpleNode s) {
        this.empty = false;
    }
    
    public void empty_tag_close(SimpleNode s) {
        this.empty = true;
    }
    
    public void end_tag(SimpleNode s) {
    }

    public void pass(SimpleNode s) {
    }

    public void comment(SimpleNode s) {
    }

    public String getAttrVal(Map m, String s) {
        if (m.get(s) != null) {
            // SimpleNode.toString returns the node's text. An absent key yields null.
            return m.get(s).toString();
        }
        return null;
    }

}
