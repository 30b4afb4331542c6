/*
 * Writes a node tree as a JSP document in XML syntax. It wraps everything in an XML declaration
 * and a jsp:root element. Directives, scriptlets, declarations, expressions and comments become
 * XML elements or comments, while tags, attributes and pass-through text are written as they
 * stand. A line break follows each directive and scripting element. An IOException becomes a
 * RuntimeException; jsp() keeps its message, while write() drops it.
 */
package jrun.jsp.parser;

import java.io.IOException;
import java.io.Writer;

public class JSPXWriter implements Visitor {

    /**
     * Read once per instance, so the line breaks follow the platform that runs the code.
     */
    private String newline = System.getProperty("line.separator");
    
    protected Writer out;

    public JSPXWriter(Writer out) {
        this.out = out;
    }
    
    public void jsp(SimpleNode n) {
        writeln("<?xml version=\"1.0\"?>");
        // The root element is written with no namespace declarations.
        writeln("<jsp:root>");
        n.visitChildren(this);
        writeln("</jsp:root>");
        try {
            out.flush();
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        }
    }
    
    public void directive(SimpleNode s) {

        // The directive_type child writes its text right after this prefix. A page directive
        // becomes <jsp:directive.page, followed by its attributes and "/>".
        write("<jsp:directive.");
        s.visitChildren(this);
        writeln("/>");
    }
    
    public void directive_type(SimpleNode s) {

        write(s.getText());
    }
    
    public void expression(SimpleNode s) {

        write("<jsp:expression>");
        // The expression text is written unchanged between the element tags.
        write(s.getText());
        writeln("</jsp:expression>");
    }
    
    public void scriptlet(SimpleNode s) {

        write("<jsp:scriptlet>");
        write(s.getText());
        writeln("</jsp:scriptlet>");
    }
    
    public void declaration(SimpleNode s) {

        write("<jsp:declaration>");
        write(s.getText());
        writeln("</jsp:declaration>");
    }
    
    public void start_tag(SimpleNode s) {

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

        // The name node holds no white space, so one space parts it from what comes before.
        write(" " + s.getText());
        write("=");
        s.visitChildren(this);
    }
    
    public void qcdata(SimpleNode s) {

        write(s.getText());
    }
    
    public void acdata(SimpleNode s) {

        // Unlike JSPWriter, no quotes are added here, so any quoting comes only from
        // attribute_value.
        write(s.getText());
    }
    
    public void attribute_value(SimpleNode s) {

        write(s.getText());
        s.visitChildren(this);
        write(s.getText());
    }
    
    public void pass(SimpleNode s) {

        write(s.getText());
    }
    
    public void comment(SimpleNode s) {

        // A JSP comment becomes an XML comment that holds the same text.
        write("<!--");
        write(s.getText());
        write("-->");
    }
    
    private void write(String str) {
        try {
            out.write(str);
        }
        catch (IOException ioe) {
            throw new RuntimeException();
        }
    }

    /**
     * The separator comes from the newline field.
     */
    private void writeln(String str) {

        write(str);
        write(newline);
    }
}
