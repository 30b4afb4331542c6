/*
 * A JspWriter that passes every write, print, flush and buffer call to another JspWriter, so
 * subclasses override only what they change. Page contexts reach the inner writer through
 * getWriter to peel wrapper layers. Buffer size and autoflush are copied at construction, while
 * getBufferSize, isAutoFlush and getRemaining keep asking the wrapped writer.
 */
package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class JspWriterWrapper extends JspWriter
{
    protected JspWriter writer;

    public JspWriterWrapper(JspWriter writer) {
        // The wrapped writer is dereferenced here, so a null writer throws NullPointerException.
        super(writer.getBufferSize(), writer.isAutoFlush());
        this.writer = writer;
    }

    public JspWriter getWriter() {
        return writer;
    }

    public void close() throws IOException {
        writer.close();
    }

    public String toString() {
        return writer.toString();
    }

    /**
     * equals, hashCode and toString come from the wrapped writer: wrapper.equals(w) returns the
     * wrapped writer's equals result for w, which under identity equality is true for the wrapped
     * writer itself.
     */
    public boolean equals(Object obj) {
        return writer.equals(obj);
    }

    public int hashCode() {
        return writer.hashCode();
    }

    public void write(String str, int offset, int len)
        throws IOException
    {
        writer.write(str, offset, len);
    }

    public void write(String aString) throws IOException {
        writer.write(aString);
    }

    public void write(char[] cbuf) throws IOException {
        writer.write(cbuf);
    }

    public void write(int c) throws IOException {
        writer.write(c);
    }

    public boolean isAutoFlush() { 
        return writer.isAutoFlush();
    }

    public int getBufferSize() { 
        return writer.getBufferSize();
    }

    public void write(char[] cbuf, int off, int len)
        throws IOException
    {
        writer.write(cbuf, off, len);
    }

    public int getRemaining() {
        return writer.getRemaining();
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void clearBuffer() throws IOException { 
        writer.clearBuffer();
    }
    
    public void println(Object x) throws IOException {
        writer.println(x);
    }

    public void println(String x) throws IOException {
        writer.println(x);
    }

    public void println(char[] x) throws IOException {
        writer.println(x);
    }

    public void println(double x) throws IOException {
        writer.println(x);
    }

    public void println(float x) throws IOException {
        writer.println(x);
    }

    public void println(long x) throws IOException {
        writer.println(x);
    }

    public void println(int x) throws IOException {
        writer.println(x);
    }

    public void println(char x) throws IOException {
        writer.println(x);
    }

    public void println(boolean x) throws IOException {
        writer.println(x);
    }

    public void println() throws IOException {
        writer.println();
    }

    public void print(Object x) throws IOException {
        writer.print(x);
    }

    public void print(String x) throws IOException {
        writer.print(x);
    }

    public void print(char[] x) throws IOException {
        writer.print(x);
    }

    public void print(double x) throws IOException {
        writer.print(x);
    }

    public void print(float x) throws IOException {
        writer.print(x);
    }

    public void print(long x) throws IOException {
        writer.print(x);
    }

    public void print(int x) throws IOException {
        writer.print(x);
    }

    public void print(char x) throws IOException {
        writer.print(x);
    }

    public void print(boolean x) throws IOException {
        writer.print(x);
    }

    public void newLine() throws IOException {
        writer.newLine();
    }

    public void clear() throws IOException {
        writer.clear();
    }

    /**
     * Passes the call on only when the direct inner writer is a JRunJspWriter and otherwise does
     * nothing, not even a plain flush; for example, a wrapper around another wrapper ignores it.
     */
    public void flush(boolean overFlush) throws IOException {
        if(writer instanceof JRunJspWriter)
            ((JRunJspWriter)writer).flush(overFlush);  
    }
}
