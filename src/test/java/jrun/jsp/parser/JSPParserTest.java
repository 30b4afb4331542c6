/*
 * Parses JSP source strings with JSPParser against a TranslationContext, then walks the SimpleNode
 * tree by child index. The checks cover node ids from JSPParserTreeConstants, text and line
 * numbers. XML-syntax documents go through JSPXBuilder instead. JSPWriter and JSPXWriter visitors
 * write a tree back out in standard syntax and in XML syntax. The parser records taglib prefixes
 * in the TranslationContext, which setUp rebuilds before each test.
 */
package jrun.jsp.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

import jrun.jsp.TranslationContext;

import org.junit.Before;
import org.junit.Test;

import static jrun.jsp.parser.JSPParserTreeConstants.JJTACDATA;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTCOMMENT;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTDECLARATION;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTDIRECTIVE_TYPE;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTEMPTY_TAG_CLOSE;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTEND_TAG;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTEXPRESSION;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTPASS;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTSCRIPTLET;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTSTART_TAG;
import static jrun.jsp.parser.JSPParserTreeConstants.JJTSTART_TAG_CLOSE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JSP parser on each construct of the JSP syntax and on malformed pages.
 */
public class JSPParserTest {

    private TranslationContext tc;

    @Before
    public void setUp() throws IOException {
        // The proxy answers every ServletContext method with null, so no container is needed. A
        // call to a method with a primitive return type would fail when null is unboxed.
        ServletContext sc = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ServletContext.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    return null;
                }
            });
        tc = new TranslationContext(sc, "/t.jsp", "t");
    }

    private SimpleNode parse(String page) throws Exception {
        // jsp() is the parser's start rule and returns the root of the page's tree.
        return new JSPParser(new StringReader(page), tc).jsp();
    }

    private SimpleNode child(SimpleNode n, int i) {
        return (SimpleNode) n.jjtGetChild(i);
    }

    @Test
    public void testScriptingElementsCommentsAndTemplateText() throws Exception {
        SimpleNode root = parse("a<%! int i; %>b<% i++; %>\n<%= i %><%-- note --%><\\% c");
        int[] ids = { JJTPASS, JJTDECLARATION, JJTPASS, JJTSCRIPTLET, JJTPASS, JJTEXPRESSION, JJTCOMMENT, JJTPASS };
        String[] texts = { "a", " int i; ", "b", " i++; ", "\n", " i ", " note ", "<% c" };
        assertEquals(ids.length, root.jjtGetNumChildren());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], child(root, i).getId());
            assertEquals(texts[i], child(root, i).getText());
        }
        assertEquals(2, child(root, 5).beginLine);
    }

    @Test
    public void testDirectiveRegistersTagLibraryForLaterTags() throws Exception {
        // The first <x:a/> comes before the taglib directive, so its prefix is unknown and it
        // stays template text. The same tag after the directive becomes a START_TAG. Directive
        // children are the type "taglib" at 0, then the prefix and uri attributes. The
        // single-quoted uri value is stored as ACDATA without quotes.
        SimpleNode root = parse("<x:a/><%@ taglib prefix=\"x\" uri='/x.tld' %><x:a/>");
        assertEquals(JJTPASS, child(root, 0).getId());
        SimpleNode directive = child(root, 1);
        assertEquals("taglib", child(directive, 0).getText());
        SimpleNode uri = child(directive, 2);
        assertEquals("uri", uri.getText());
        assertEquals(JJTACDATA, child(child(uri, 0), 0).getId());
        assertEquals("/x.tld", child(child(uri, 0), 0).getText());
        assertEquals("/x.tld", tc.getTaglib("x"));
        assertEquals(JJTSTART_TAG, child(root, 2).getId());
    }

    @Test
    public void testTagsWithAttributes() throws Exception {
        // Inside the attribute expression, the escaped quotes \" come out as plain quotes, giving
        // " "p" + 1 ", and the escaped quote in name='a\'b' gives a'b. Each start tag's last child
        // marks how it closed: START_TAG_CLOSE for > or EMPTY_TAG_CLOSE for />. The empty value ""
        // has no children. The end tag keeps its name despite the space before >.
        SimpleNode root = parse("<jsp:include page=\"<%= \\\"p\\\" + 1 %>\" flush=\"true\">"
                                + "<jsp:param name='a\\'b' value=\"\"/></jsp:include >");
        SimpleNode start = child(root, 0);
        assertEquals("jsp:include", start.getText());
        SimpleNode page = child(child(start, 0), 0);
        assertEquals(JJTEXPRESSION, child(page, 0).getId());
        assertEquals(" \"p\" + 1 ", child(page, 0).getText());
        assertEquals("true", child(child(child(start, 1), 0), 0).getText());
        assertEquals(JJTSTART_TAG_CLOSE, child(start, 2).getId());
        SimpleNode param = child(root, 1);
        assertEquals("a'b", child(child(child(param, 0), 0), 0).getText());
        assertEquals(0, child(child(param, 1), 0).jjtGetNumChildren());
        assertEquals(JJTEMPTY_TAG_CLOSE, child(param, 2).getId());
        assertEquals(JJTEND_TAG, child(root, 2).getId());
        assertEquals("jsp:include", child(root, 2).getText());
    }

    @Test
    public void testMalformedPagesNameTheLine() throws Exception {
        String[] pages = {
            "ok\n<% int i;",
            "\n\n<%-- open",
            "<jsp:include page=\"x.jsp\n",
            "<jsp:include page x.jsp/>",
            "<%@ page import=\"a\" ",
        };
        int[] lines = { 2, 3, 1, 1, 1 };
        for (int i = 0; i < pages.length; i++) {
            try {
                parse(pages[i]);
                fail(pages[i]);
            } catch (ParseException pe) {
                // The page itself is the assertion message, so a failure names which case broke.
                assertEquals(pages[i], lines[i], pe.line);
            }
        }
    }

    @Test
    public void testXmlDocumentDirectiveHasItsTypeFirst() throws Exception {
        SimpleNode root = JSPXBuilder.parse(new ByteArrayInputStream(("<jsp:root xmlns:jsp="
            + "\"http://java.sun.com/JSP/Page\"><jsp:directive.page import=\"a\"/></jsp:root>").getBytes("UTF-8")), tc);
        SimpleNode directive = child(root, 0);
        // In XML syntax the directive's first child is its type, as in standard syntax, so later
        // stages can handle both forms alike.
        assertEquals(JJTDIRECTIVE_TYPE, child(directive, 0).getId());
        assertEquals("page", child(directive, 0).getText());
        assertEquals("import", child(directive, 1).getText());
    }

    @Test
    public void testXmlDocumentElementsAreWrittenWhole() throws Exception {
        SimpleNode root = JSPXBuilder.parse(new ByteArrayInputStream(("<jsp:root xmlns:jsp="
            + "\"http://java.sun.com/JSP/Page\"><p class=\"a\"></p></jsp:root>").getBytes("UTF-8")), tc);
        StringWriter jsp = new StringWriter();
        // The plain p element and its attribute are written back whole, and the jsp:root wrapper
        // does not appear in the output.
        root.visit(new JSPWriter(jsp));
        assertEquals("<p class=\"a\"></p>", jsp.toString());
    }

    @Test
    public void testWritersPartAttributesWithASpace() throws Exception {
        // The same tree is written in both syntaxes. JSPXWriter turns the directive into a
        // jsp:directive.page element. JSPWriter writes <%@page with no space after @ or before %>,
        // while attributes keep a single space before them.
        SimpleNode root = parse("<%@ page import=\"a\" %><jsp:include page=\"x\"/>");
        StringWriter xml = new StringWriter();
        root.visit(new JSPXWriter(xml));
        assertTrue(xml.toString(), xml.toString().indexOf("<jsp:directive.page import=\"a\"/>") != -1);
        assertTrue(xml.toString(), xml.toString().indexOf("<jsp:include page=\"x\"/>") != -1);
        StringWriter jsp = new StringWriter();
        root.visit(new JSPWriter(jsp));
        assertEquals("<%@page import=\"a\"%><jsp:include page=\"x\"/>", jsp.toString());
    }

    @Test
    public void testXmlDocumentIsHandedOn() throws Exception {
        try {
            // A page with an XML prolog and jsp:root is refused by the standard-syntax parser with
            // JSPXDocumentException. The empty catch marks that outcome as success.
            parse("<?xml version=\"1.0\"?>\n<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\">");
            fail();
        } catch (JSPParserBase.JSPXDocumentException e) {
        }
    }
}
