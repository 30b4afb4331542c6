/*
 * Exercises JSPC, the precompiler, on web applications built in a JUnit temporary folder. The
 * first test writes pages that use scriptlets, declarations, static and dynamic includes, a custom
 * tag compiled into WEB-INF/classes, beans, a plugin and an XML-syntax document. It expects
 * compile to return 0 and to leave class, ct and dep files, but no java source, for each listed
 * page. The second test translates broken pages one at a time through the engine, checks that each
 * error names the page and line, then expects compile to return 1 for one broken page. File
 * writing and the descriptor text come from TagLibraryLookupTest.
 */
package jrun.jsp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;

import solberel.compiler.JavaCompiler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The precompiler on a small web application, and the errors it reports.
 */
public class JSPCTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test instance is built; tearDown restores it so a loader set on this
     * thread during a test does not reach later tests.
     */
    private ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    @After
    public void tearDown() {
        Thread.currentThread().setContextClassLoader(contextLoader);
    }

    @Test
    public void testPrecompilesEveryPageOfAFolder() throws Exception {
        File root = folder.newFolder("app");
        File out = new File(root, "WEB-INF/jsp");
        TagLibraryLookupTest.write(root, "WEB-INF/classes/demo/Hello.java", "package demo;\n"
            + "public class Hello extends javax.servlet.jsp.tagext.TagSupport {\n"
            + "  private String who;\n  public void setWho(String who) { this.who = who; }\n"
            + "  public int doStartTag() throws javax.servlet.jsp.JspException {\n"
            + "    try { pageContext.getOut().print(\"Hello \" + who); }\n"
            + "    catch (java.io.IOException e) { throw new javax.servlet.jsp.JspException(e); }\n"
            + "    return SKIP_BODY;\n  }\n}\n");
        // Compiles the tag handler into WEB-INF/classes before any page that uses the d prefix is
        // compiled.
        new JavaCompiler(new File(root, "WEB-INF/classes").getPath())
            .compile(new File(root, "WEB-INF/classes/demo/Hello.java").getPath(), "demo.Hello");
        TagLibraryLookupTest.write(root, "WEB-INF/demo.tld", TagLibraryLookupTest.TLD);
        TagLibraryLookupTest.write(root, "index.jsp", "<%@ page import=\"java.util.*\" %>\n"
            + "<%@ taglib prefix=\"d\" uri=\"/WEB-INF/demo.tld\" %><%-- comment --%>\n"
            + "<%! int twice(int i) { return 2 * i; } %><% List l = new ArrayList(); %>\n"
            + "<%= twice(l.size()) %><%@ include file=\"inc/part.jspf\" %>\n"
            + "<jsp:useBean id=\"date\" class=\"java.util.Date\">\n"
            + "<jsp:setProperty name=\"date\" property=\"time\" value=\"0\"/></jsp:useBean>\n"
            + "<jsp:getProperty name=\"date\" property=\"time\"/><d:hello who=\"you\"/>\n"
            + "<jsp:include page=\"sub/b.jsp\"><jsp:param name=\"a\" value=\"1\"/></jsp:include>\n"
            + "<jsp:plugin type=\"applet\" code=\"A.class\" codebase=\".\"><jsp:fallback>none"
            + "</jsp:fallback></jsp:plugin>\n");
        // The fragment calls twice, which is declared in index.jsp; the checks below list only
        // index.jsp, b.jsp and doc.jsp.
        TagLibraryLookupTest.write(root, "inc/part.jspf", "part <%= twice(2) %>");
        TagLibraryLookupTest.write(root, "sub/b.jsp", "<jsp:forward page=\"/index.jsp\">"
            + "<jsp:param name=\"b\" value=\"<%= 2 %>\"/></jsp:forward>");
        TagLibraryLookupTest.write(root, "doc.jsp", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\""
            + " version=\"1.2\"><jsp:text>xml</jsp:text><jsp:expression>1</jsp:expression></jsp:root>");

        JSPC jspc = new JSPC(out.getPath(), root.getPath(), false);
        // Given an empty list, compile is expected to handle every page, since the checks below
        // require output for each one; 0 is the result here, and one broken page gives 1 further
        // down.
        assertEquals(0, jspc.compile(new ArrayList()));
        String[] pages = { "/index.jsp", "/sub/b.jsp", "/doc.jsp" };
        for (int i = 0; i < pages.length; i++) {
            // Output file names come from the class name that Utils derives from the page path.
            String base = Utils.getPageClassName(pages[i]);
            assertTrue(pages[i], new File(out, base + ".class").exists());
            assertTrue(pages[i], new File(out, base + ".ct").exists());
            assertTrue(pages[i], new File(out, base + ".dep").exists());
            assertTrue(pages[i], !new File(out, base + ".java").exists());
        }
    }

    @Test
    public void testErrorsNameThePageAndLine() throws Exception {
        File root = folder.newFolder("app");
        String[][] pages = {
            { "/syntax.jsp", "a\n<%= 1 + ", "/syntax.jsp:2:" },
            { "/java.jsp", "a\n<% int i = 0; %>\n<%= undefinedName %>", "/java.jsp:3:" },
            { "/tag.jsp", "\n<jsp:getProperty name=\"x\"/>", "/tag.jsp:2:" },
            { "/include.jsp", "<%@ include file=\"missing.jsp\" %>", "/include.jsp:1:" },
            { "/valid.jsp", "a\n<%@ taglib prefix=\"v\" uri=\"/WEB-INF/v.tld\" %><% int i; %>",
              "/valid.jsp:2: the tag library /WEB-INF/v.tld refuses the page: no scriptlets" },
        };
        TagLibraryLookupTest.write(root, "WEB-INF/v.tld", "<taglib><tlib-version>1.0</tlib-version>"
            + "<short-name>v</short-name><validator><validator-class>" + NoScriptlets.class.getName()
            + "</validator-class></validator></taglib>");
        JSPC jspc = new JSPC(new File(root, "WEB-INF/jsp").getPath(), root.getPath(), true);
        for (int i = 0; i < pages.length; i++) {
            TagLibraryLookupTest.write(root, pages[i][0], pages[i][1]);
            try {
                jspc.jspEngine.translateJSP(pages[i][0]);
                fail(pages[i][0]);
            } catch (ServletException se) {
                // The check matches a substring, so the message may carry more text around the
                // page:line part.
                assertTrue(se.getMessage(), se.getMessage().indexOf(pages[i][2]) != -1);
            }
        }
        // The list limits compile to /java.jsp, whose single failure gives 1.
        assertEquals(1, jspc.compile(Arrays.asList(new String[] { "/java.jsp" })));
    }

    /**
     * A tag library validator that refuses the pages whose XML view holds a scriptlet.
     */
    public static class NoScriptlets extends TagLibraryValidator {
        /**
         * Reads the page's XML view as UTF-8. Returning null accepts the page; a scriptlet
         * element, or a failed read, gives the single message "no scriptlets".
         */
        public ValidationMessage[] validate(String prefix, String uri, PageData page) {
            try {
                String xml = new String(page.getInputStream().readAllBytes(), "UTF-8");
                if (xml.indexOf("<jsp:scriptlet>") == -1)
                    return null;
            } catch (IOException e) {
            }
            return new ValidationMessage[] { new ValidationMessage(null, "no scriptlets") };
        }
    }
}
