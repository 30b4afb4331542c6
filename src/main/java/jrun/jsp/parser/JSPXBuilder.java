package jrun.jsp.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jrun.jsp.TranslationContext;

import solberel.util.SAXReflectionHandler;
import solberel.util.XMLReader;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <code>JSPXBuilder</code> takes a SAX stream and produces
 * the equivalent JSP node tree that the rest of jrun.jsp.parser
 * operates on.
 *
 */
public class JSPXBuilder extends XMLReader implements JSPParserTreeConstants {

    /**
     * Attribute names that start with this prefix declare a namespace, and each one becomes a
     * taglib registration.
     */
    private static final String XML_NS_PREFIX = "xmlns:";

    // jsp:root will contain the jsp namespace declaration
    private static final String JSP_NS = "xmlns:jsp";

    // the jsp namespace prefix for taglib uris is urn:jsptld:</tag/library/uri>
    private static final String JSP_REL_URI_PREFIX = "urn:jsptld:";

    private SimpleNode current;
    private TranslationContext tc;
    private JSPVisitor includeVisitor;
    /**
     * Shared by all parses. The static block turns off validation before first use.
     */
    private static SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * Parse a JSP document in XML representation making a node
     * tree representing its content.
     * @param document the IO source of the JSP
     * @return the Node representation of the document
     */
    public static SimpleNode parse(InputStream document, TranslationContext tc)
        throws ParseException, IOException {

        JSPXBuilder b = new JSPXBuilder(tc);
        // The reflection handler routes SAX events to methods on b, such as jsp_rootStart for
        // jsp:root.
        HandlerBase hb = new SAXReflectionHandler(b);

        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(document), hb);
        }
        catch (ParserConfigurationException pce) {
            throw new ParseException(tc.getPagePath(), pce.getMessage(), -1, pce);
        }
        catch (SAXParseException saxe) {
            // Only SAXParseException carries a line number; the other failures report -1.
            throw new ParseException(tc.getPagePath(), saxe.getMessage(), saxe.getLineNumber(), saxe);
        }
        catch (SAXException saxe) {
            throw new ParseException(tc.getPagePath(), saxe.getMessage(), -1, saxe);
        }

        // The result is null if the document has no jsp:root, because current is only set there.
        return b.getRootNode();
    }

    static {
        factory.setValidating(false);
    }

    JSPXBuilder(TranslationContext tc) {
        this.tc = tc;
        includeVisitor = new IncludeVisitor(tc);
    }

    SimpleNode getRootNode() {
        return current;
    }

    public void jsp_rootStart(AttributeList attrs) {
        // root jsp node
        current = new SimpleNode(JJTJSP);
        // Taglibs declared on the root become taglib directive children of the root node.
        handleTaglibs(attrs);
    }

    public void jsp_rootEnd() {
    }

    public void jsp_directive_pageStart(AttributeList attrs) {
        directiveNode("page", attrs);
    }

    public void jsp_directive_pageEnd() {
    }

    public void jsp_directive_includeStart(AttributeList attrs) {
        directiveNode("include", attrs);
    }

    public void jsp_directive_includeEnd() {
    }

    public void jsp_textStart(AttributeList attrs) {
        // pass-through text node
        node(JJTPASS);
        // Starts as an empty string, so a text element with no characters still writes nothing
        // rather than null.
        current.setText("");
    }

    public void jsp_textEnd() {
        pop();
    }

    public void jsp_scriptletStart(AttributeList attrs) {
        node(JJTSCRIPTLET);
    }

    public void jsp_scriptletEnd() {
        pop();
    }

    public void jsp_declarationStart(AttributeList attrs) {
        node(JJTDECLARATION);
    }

    public void jsp_declarationEnd() {
        pop();
    }

    public void jsp_expressionStart(AttributeList attrs) {
        node(JJTEXPRESSION);
    }

    public void jsp_expressionEnd() {
        pop();
    }

    public void startElement(String name, AttributeList attrs) throws SAXException {

        // start tag node
        node(JJTSTART_TAG);
        current.setText(name);
        addAttributes(attrs, current);
        current.jjtAddChild(new SimpleNode(JJTSTART_TAG_CLOSE));
        pop();
    }

    public void characters(char[] buf, int offset, int length) throws SAXException {

        // only scriptlet, declaration, expression and text nodes collect characters
        if ((current.getId() == JJTSCRIPTLET) ||
            (current.getId() == JJTDECLARATION) ||
            (current.getId() == JJTEXPRESSION) ||
            (current.getId() == JJTPASS)) {

            current.appendText(new String(buf, offset, length));
        }
    }

    public void endElement(String name) throws SAXException {

        // end tag node
        node(JJTEND_TAG);
        current.setText(name);
        pop();
    }

    private void pop() {
        // pop must balance node() calls; an extra pop sets current to null.
        current = (SimpleNode) current.jjtGetParent();
    }

    private void node(int type) {
        SimpleNode node = new SimpleNode(type);
        current.jjtAddChild(node);
        current = node;
    }

    private void directiveNode(String type, AttributeList attrs) {
        SimpleNode dir = new SimpleNode(JJTDIRECTIVE);
        SimpleNode dir_type = new SimpleNode(JJTDIRECTIVE_TYPE);
        dir_type.setText(type);
        // The type is the first child, as the JSP parser builds it and the writers read it.
        dir.jjtAddChild(dir_type);
        addAttributes(attrs, dir);
        current.jjtAddChild(dir);

        // Directives are visited as soon as they are built, so the include visitor sees page and
        // include directives in document order.
        dir.visit(includeVisitor);
    }

    private void addAttributes(AttributeList attrs, SimpleNode parent) {

        for (int i = 0; i < attrs.getLength(); i++) {
            addAttribute(parent, attrs.getName(i), attrs.getValue(i));
        }
    }

    private void addAttribute(SimpleNode parent, String name, String value) {

        SimpleNode attr = new SimpleNode(JJTATTRIBUTE);
        attr.setText(name);
        SimpleNode attr_val = new SimpleNode(JJTATTRIBUTE_VALUE);
        attr_val.setText("\"");

        // TODO: Handle internal attribute sub-gets
        // like <jsp:getProperty property="foo" name="<jsp:getProperty name="bar" property="baz">"/>

        // For now, take a shortcut and assume the attribute is
        // 1) a straight attribute
        // 2) a synthetic scriptlet for a nested tag
        SimpleNode attr_data;
        // An attribute value written as "%=expr%" is turned into an expression node with the
        // delimiters removed. For "%=a%" the text becomes "a". A lone "%=" fails both tests.
        if (value.startsWith("%=") && value.endsWith("%")) {
            attr_data = new SimpleNode(JJTEXPRESSION);
            value = value.substring(2);
            value = value.substring(0, value.length() - 1);
        }
        else {
            attr_data = new SimpleNode(JJTQCDATA);
        }

        attr_data.setText(value);
        attr.jjtAddChild(attr_val);
        attr_val.jjtAddChild(attr_data);
        parent.jjtAddChild(attr);
    }

    /**
     * Add taglib node and put uri registration elements in the TranslationContext
     */
    private void handleTaglibs(AttributeList attrs) {

        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.getName(i);
            // The jsp namespace itself is skipped. For "xmlns:c" the prefix is "c".
            if (!name.equals(JSP_NS) 
                && name.startsWith(XML_NS_PREFIX)) {

                String prefix = name.substring(XML_NS_PREFIX.length());
                String uri = attrs.getValue(i);
                if (uri.startsWith(JSP_REL_URI_PREFIX)) {
                    // A value like "urn:jsptld:/x" registers the uri "/x"; other values pass
                    // through unchanged.
                    uri = uri.substring(JSP_REL_URI_PREFIX.length());
                }
                tc.putTaglib(prefix, uri);
                
                SimpleNode dir = new SimpleNode(JJTDIRECTIVE);
                SimpleNode dir_type = new SimpleNode(JJTDIRECTIVE_TYPE);
                dir_type.setText("taglib");
                dir.jjtAddChild(dir_type);
                addAttribute(dir, "uri", uri);
                addAttribute(dir, "prefix", prefix);
                current.jjtAddChild(dir);
            }
        }
    }
}
