/*
 * Turns a node tree back into JSP source text. Each visit method writes the delimiters for its
 * node kind around the node's text, and it recurses through visitChildren only where children
 * matter. Output goes straight to the given Writer, which jsp() flushes at the end. Any
 * IOException is rethrown as a RuntimeException without the message or cause.
 */
package jrun.jsp.parser;

import java.io.IOException;
import java.io.Writer;

public class JSPWriter implements Visitor {
    
    protected Writer out;

    public JSPWriter(Writer out) {
        this.out = out;
    }
    
    public void jsp(SimpleNode n) {
        n.visitChildren(this);
        try {
            out.flush();
        }
        catch (IOException ioe) {
            throw new RuntimeException();
        }
    }
    
    public void directive(SimpleNode s) {
        write("<%@");
        s.visitChildren(this);
        write("%>");
    }
    
    public void directive_type(SimpleNode s) {
        write(s.getText());
    }

    public void expression(SimpleNode s) {
        write("<%=");
        write(s.getText());
        write("%>");
    }
    
    public void scriptlet(SimpleNode s) {
        write("<%");
        write(s.getText());
        write("%>");
    }
    
    public void declaration(SimpleNode s) {
        write("<%!");
        write(s.getText());
        write("%>");
    }
    
    public void start_tag(SimpleNode s) {
        // Writes the tag name, then the attributes through the children. The close child writes
        // ">" or "/>".
        write("<" + s.getText());
        s.visitChildren(this);
    }
    
    public void start_tag_close(SimpleNode s) {
        write(">");
    }
    
    public void empty_tag_close(SimpleNode s) {
        write("/>");
    }
    
    public void end_tag(SimpleNode s) {
        write("</" + s.getText() + ">");
    }
    
    public void attribute(SimpleNode s) {
        // The quote characters come from attribute_value, which writes its own text before and
        // after the data. The name node holds no white space, so one space parts it from what
        // comes before.
        write(" " + s.getText());
        write("=");
        s.visitChildren(this);
    }
    
    public void qcdata(SimpleNode s) {
        write(s.getText());
    }
    
    /**
     * Unlike qcdata, this adds single quotes around the text itself.
     */
    public void acdata(SimpleNode s) {
        write("'");
        write(s.getText());
        write("'");
    }
    
    public void attribute_value(SimpleNode s) {
        // The value node's text is written on both sides of the data. With a value text of a
        // double quote and data foo, the output is name="foo".
        write(s.getText());
        s.visitChildren(this);
        write(s.getText());
    }
    
    public void pass(SimpleNode s) {
        write(s.getText());
    }
    
    public void comment(SimpleNode s) {
        write("<%--");
        write(s.getText());
        write("--%>");
    }
    
    /**
     * Every piece of output goes through this method, so every write failure becomes an unchecked
     * exception.
     */
    private void write(String str) {
        try {
            out.write(str);
        }
        catch (IOException ioe) {
            throw new RuntimeException();
        }
    }

}
