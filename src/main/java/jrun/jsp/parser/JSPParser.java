/*
 * The constructor reads the whole page into buf, and jsp() then walks buf from pos to len,
 * choosing an element by the characters at pos. Each element method consumes text only through
 * token(), which moves pos, line and column together and links every token to the one before it.
 * The pass field holds the open pass node so that adjacent template text joins it, and add clears
 * that field. Syntax errors carry at most 20 characters of the page and a line number.
 */
package jrun.jsp.parser;

import java.io.IOException;
import java.io.Reader;

import jrun.jsp.TranslationContext;
import jrun.jsp.compiler.Utils;

/**
 * Reads a page in JSP syntax into a tree of SimpleNodes. Template text becomes pass nodes; only
 * tags whose prefix names a tag library of the page become start_tag and end_tag nodes. Each
 * directive is visited by a TagLibraryVisitor as soon as it is read, so taglib prefixes, included
 * files and the page encoding take effect for the rest of the page.
 */
public class JSPParser extends JSPParserBase implements JSPParserConstants, JSPParserTreeConstants {

    /**
     * buf holds the whole page and len its length; pos is the next unread index, and line and
     * column give its 1-based place. All three are moved only by token().
     */
    private char[] buf;
    private int len;
    private int pos;
    private int line = 1;
    private int column = 1;
    /**
     * The most recent token; it links to the next one and gives directive and start tag nodes
     * their end position.
     */
    private Token last;
    /**
     * The pass node that template text is being added to; null means the next piece of template
     * text opens a new one.
     */
    private SimpleNode pass;
    /**
     * Built once in the constructor and applied to each directive node right after it is parsed.
     */
    private TagLibraryVisitor directiveVisitor;

    public JSPParser(Reader r, TranslationContext tc) throws IOException {
        this.tc = tc;
        StringBuffer sb = new StringBuffer();
        char[] cb = new char[4096];
        // Reads in chunks of 4096 characters until read returns -1; an empty reader leaves len at
        // 0, so jsp() returns a root with no children.
        for (int n; (n = r.read(cb)) != -1;)
            sb.append(cb, 0, n);
        len = sb.length();
        buf = new char[len];
        sb.getChars(0, len, buf, 0);
        directiveVisitor = new TagLibraryVisitor(tc);
    }

    /**
     * Parses the whole page and returns the root node.
     */
    public SimpleNode jsp() throws ParseException {
        SimpleNode root = new SimpleNode(this, JJTJSP);
        while (pos < len) {
            // The order of tests matters: "<%--", "<%@", "<%!" and "<%=" all begin with "<%", so
            // they must be tried before the plain scriptlet opener.
            if (lookingAt("<%--")) {
                add(root, comment());
            } else if (lookingAt("<%@")) {
                SimpleNode d = directive();
                add(root, d);
                // The directive is visited as soon as it is parsed, so a taglib prefix it declares
                // is already known to isTag for the rest of the page.
                d.visit(directiveVisitor);
            } else if (lookingAt("<%!")) {
                add(root, scripting(JJTDECLARATION, DECLARATION, 3));
            } else if (lookingAt("<%=")) {
                add(root, scripting(JJTEXPRESSION, EXPRESSION, 3));
            } else if (lookingAt("<%")) {
                add(root, scripting(JJTSCRIPTLET, SCRIPTLET, 2));
            } else if (lookingAt("</") && isTag(pos + 2)) {
                add(root, endTag());
            } else if (buf[pos] == '<' && isTag(pos + 1)) {
                add(root, startTag());
            } else if (lookingAt("<\\%")) {
                template(root, 3, "<%");
            } else {
                // Scanning starts one past pos, so a '<' that opens nothing is taken as text. For
                // "a<b", "a" is read first, then "<b"; both go into the same pass node because
                // pass is not reset.
                int end = pos + 1;
                while (end < len && buf[end] != '<')
                    end++;
                template(root, end - pos, null);
            }
        }
        return root;
    }

    /**
     * Clearing pass makes template text after this node start a new pass node instead of joining
     * the one before it.
     */
    private void add(SimpleNode root, SimpleNode n) {
        root.jjtAddChild(n);
        pass = null;
    }

    /**
     * Template text; consecutive pieces merge into one pass node. An escape is read as its
     * replacement text.
     */
    private void template(SimpleNode root, int length, String replacement) {
        Token t = token(PASS, length);
        // The image is replaced only after token() has advanced over the raw characters, so
        // positions still count the three characters of the escape.
        if (replacement != null)
            t.image = replacement;
        if (pass == null) {
            pass = new SimpleNode(this, JJTPASS);
            root.jjtAddChild(pass);
        }
        pass.setToken(t);
    }

    private SimpleNode comment() throws ParseException {
        // The opening's position is kept so that a missing "--%>" is reported at the start of the
        // comment.
        int start = pos;
        int startLine = line;
        token(COMMENT_START, 4);
        // The search starts after "<%--"; for "<%----%>" it finds "--%>" at once, and the ignored
        // token is empty.
        int end = indexOf("--%>", start, startLine);
        SimpleNode n = new SimpleNode(this, JJTCOMMENT);
        n.setToken(token(IGNORED, end - pos));
        token(COMMENT_END, 4);
        return n;
    }

    /**
     * A declaration, expression or scriptlet: its text is the body between the delimiters.
     */
    private SimpleNode scripting(int id, int kind, int open) throws ParseException {
        // open is 3 for "<%!" and "<%=", and 2 for "<%".
        int start = pos;
        int startLine = line;
        token(kind, open);
        // The first "%>" ends the body, so an escaped "%\>" inside it does not end it; the next
        // line turns it back into "%>".
        int end = indexOf("%>", start, startLine);
        SimpleNode n = new SimpleNode(this, id);
        Token body = token(BODY, end - pos);
        body.image = Utils.substitute(body.image, "%\\>", "%>");
        n.setToken(body);
        token(END_JSP_TAG, 2);
        return n;
    }

    private SimpleNode directive() throws ParseException {
        Token start = token(DIRECTIVE, 3);
        skipSpace();
        SimpleNode n = new SimpleNode(this, JJTDIRECTIVE);
        n.beginLine = start.beginLine;
        n.beginColumn = start.beginColumn;
        int end = pos;
        // The directive type is the run of letters and digits after the whitespace; "<%@ %>" has
        // none and fails.
        while (end < len && Character.isLetterOrDigit(buf[end]))
            end++;
        if (end == pos)
            throw error();
        SimpleNode type = new SimpleNode(this, JJTDIRECTIVE_TYPE);
        type.setToken(token(DIRECTIVE_TYPE, end - pos));
        n.jjtAddChild(type);
        // attributes also stops at ">" or "/>", and the check below then rejects those, because a
        // directive must end with "%>".
        attributes(n);
        if (!lookingAt("%>"))
            throw error();
        token(JSP_TAGC, 2);
        // last is the "%>" token just consumed.
        n.endLine = last.endLine;
        n.endColumn = last.endColumn;
        return n;
    }

    private SimpleNode startTag() throws ParseException {
        token(STAGO, 1);
        SimpleNode n = new SimpleNode(this, JJTSTART_TAG);
        // isTag has already checked that this name has a known prefix.
        n.setToken(token(TAG_NAME, nameEnd(pos) - pos));
        // A jsp:root element throws JSPXDocumentException instead of a ParseException.
        if (n.getText().equals("jsp:root"))
            throw new JSPXDocumentException();
        attributes(n);
        // "/>" is tested before ">", since attributes returns at either of them without consuming
        // it.
        if (lookingAt("/>")) {
            SimpleNode close = new SimpleNode(this, JJTEMPTY_TAG_CLOSE);
            close.setToken(token(EMPTY_TAGC, 2));
            n.jjtAddChild(close);
        } else if (lookingAt(">")) {
            SimpleNode close = new SimpleNode(this, JJTSTART_TAG_CLOSE);
            close.setToken(token(TAGC, 1));
            n.jjtAddChild(close);
        } else {
            throw error();
        }
        n.endLine = last.endLine;
        n.endColumn = last.endColumn;
        return n;
    }

    private SimpleNode endTag() throws ParseException {
        token(ETAGO, 2);
        SimpleNode n = new SimpleNode(this, JJTEND_TAG);
        n.setToken(token(TAG_NAME, nameEnd(pos) - pos));
        // End tags take no attributes, only whitespace before the ">".
        skipSpace();
        if (!lookingAt(">"))
            throw error();
        token(TAGC, 1);
        return n;
    }

    /**
     * Reads name="value" pairs up to the end of a tag or directive. A value that is all one
     * expression becomes an expression node.
     */
    private void attributes(SimpleNode parent) throws ParseException {
        while (true) {
            skipSpace();
            if (pos >= len)
                throw error();
            // This returns without consuming, so the caller checks which closing sequence follows.
            if (buf[pos] == '>' || lookingAt("/>") || lookingAt("%>"))
                return;
            int end = nameEnd(pos);
            if (end == pos)
                throw error();
            SimpleNode attr = new SimpleNode(this, JJTATTRIBUTE);
            attr.setToken(token(A_NAME, end - pos));
            skipSpace();
            if (!lookingAt("="))
                throw error();
            token(A_EQ, 1);
            skipSpace();
            // Values must be quoted with " or '; an unquoted value is an error.
            if (pos >= len || (buf[pos] != '"' && buf[pos] != '\''))
                throw error();
            char quote = buf[pos];
            SimpleNode value = new SimpleNode(this, JJTATTRIBUTE_VALUE);
            attr.jjtAddChild(value);
            parent.jjtAddChild(attr);
            int valueStart = pos;
            int valueLine = line;
            // A value that opens with the quote followed by "<%=" is taken as a runtime
            // expression; the token of four characters covers both.
            if (lookingAt(quote + "<%=")) {
                value.setToken(token(quote == '"' ? QRTEXPR : ARTEXPR, 4));
                value.setText(String.valueOf(quote));
                // The expression must end with "%>" directly followed by the same quote, so for
                // "<%= a %> b" the search runs on to a later "%>" and quote, if there is one.
                int close = indexOf("%>" + quote, valueStart, valueLine);
                SimpleNode expr = new SimpleNode(this, JJTEXPRESSION);
                Token body = token(quote == '"' ? QRTEXPR_BODY : ARTEXPR_BODY, close - pos);
                // Inside the expression, a backslash before the quote character gives the quote
                // itself.
                body.image = Utils.substitute(body.image, "\\" + quote, String.valueOf(quote));
                expr.setToken(body);
                value.jjtAddChild(expr);
                token(quote == '"' ? END_QRTEXPR : END_ARTEXPR, 3);
                // The closing sequence was consumed by the END token, so the loop goes on to the
                // next attribute.
                continue;
            }
            value.setToken(token(quote == '"' ? QUOTE : APOS, 1));
            int close = pos;
            while (close < len && buf[close] != quote) {
                // A backslash skips the next character, so in "a\"b" the escaped quote does not
                // close the value.
                if (buf[close] == '\\' && close + 1 < len)
                    close++;
                close++;
            }
            if (close >= len)
                throw new ParseException(new String(buf, valueStart, Math.min(len, valueStart + 20) - valueStart), valueLine);
            // An empty value such as "" gets no data child.
            if (close > pos) {
                SimpleNode data = new SimpleNode(this, quote == '"' ? JJTQCDATA : JJTACDATA);
                Token t = token(quote == '"' ? QCDATA : ACDATA, close - pos);
                t.image = unescape(t.image);
                data.setToken(t);
                value.jjtAddChild(data);
            }
            token(quote == '"' ? END_QUOTE : END_APOS, 1);
        }
    }

    /**
     * True when a name at i has a prefix that names a tag library of the page.
     */
    private boolean isTag(int i) {
        // For "c:out" the colon is at 1 and the prefix is "c"; "c:" and ":x" fail because both
        // sides of the colon must be non-empty.
        int end = nameEnd(i);
        String name = new String(buf, i, end - i);
        int colon = name.indexOf(':');
        return colon > 0 && colon < name.length() - 1 && tc.getTaglib(name.substring(0, colon)) != null;
    }

    /**
     * Returns i unchanged when the character at i cannot be part of a name.
     */
    private int nameEnd(int i) {
        while (i < len) {
            char c = buf[i];
            if (!(Character.isLetterOrDigit(c) || c == ':' || c == '_' || c == '-' || c == '.'))
                break;
            i++;
        }
        return i;
    }

    private void skipSpace() {
        int end = pos;
        while (end < len && Character.isWhitespace(buf[end]))
            end++;
        if (end > pos)
            token(A_WS, end - pos);
    }

    private boolean lookingAt(String s) {
        // This bound keeps the comparison inside buf near the end of the page.
        if (pos + s.length() > len)
            return false;
        for (int i = 0; i < s.length(); i++)
            if (buf[pos + i] != s.charAt(i))
                return false;
        return true;
    }

    /**
     * Position of the next s; its absence is a syntax error at the element, which began at start.
     */
    private int indexOf(String s, int start, int startLine) throws ParseException {
        // The search covers only the text from pos onward; adding pos turns the result back into
        // an index in buf.
        int i = new String(buf, pos, len - pos).indexOf(s);
        if (i == -1)
            throw new ParseException(new String(buf, start, Math.min(len, start + 20) - start), startLine);
        return pos + i;
    }

    /**
     * Consumes length characters as one token and links it after the previous one.
     */
    private Token token(int kind, int length) {
        Token t = new Token(kind, new String(buf, pos, length));
        t.beginLine = line;
        t.beginColumn = column;
        // The end of a token is the place of its last character. For "ab\nc" starting at 1:1 it
        // ends at 2:1, because the newline moves to the next line and resets the column to 1.
        for (int i = 0; i < length; i++) {
            t.endLine = line;
            t.endColumn = column;
            if (buf[pos++] == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        // A token of length 0 ends where it begins.
        if (length == 0) {
            t.endLine = line;
            t.endColumn = column;
        }
        if (last != null)
            last.next = t;
        last = t;
        return t;
    }

    /**
     * A syntax error at the text where something else was expected.
     */
    private ParseException error() {
        int end = Math.min(len, pos + 20);
        // Shows up to 20 characters from pos, or "<EOF>" when the page has run out.
        String found = pos < len ? new String(buf, pos, end - pos) : "<EOF>";
        return new ParseException(found, line);
    }

    private static String unescape(String s) {
        // Each replacement runs over the whole text in turn, with the doubled backslash last.
        s = Utils.substitute(s, "\\\"", "\"");
        s = Utils.substitute(s, "\\'", "'");
        s = Utils.substitute(s, "%\\>", "%>");
        s = Utils.substitute(s, "<\\%", "<%");
        return Utils.substitute(s, "\\\\", "\\");
    }
}
