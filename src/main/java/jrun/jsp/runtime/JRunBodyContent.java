/*
 * Collects tag body output in memory instead of passing it on, as a chain of reusable body
 * objects. pushBody creates the nested body once and returns that same instance on later calls,
 * and reset reopens and empties it for reuse. Writes land in a growable char array and are
 * silently dropped after close. The content can be read back as a string or reader, or copied to
 * another writer.
 */
package jrun.jsp.runtime;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class JRunBodyContent extends BodyContent {

  private boolean isClosed = false;
  /**
   * The array grows as needed, which is why getRemaining reports Integer.MAX_VALUE and flush does
   * nothing.
   */
  private CharArrayWriter writer = new CharArrayWriter(1024);
  private JRunBodyContent next;

  public JRunBodyContent(JspWriter jspWriter) {
    super(jspWriter);
  }

  /**
   * Each body is the enclosing writer of its nested one; the cached instance is handed back on
   * every call, so it still holds old content until reset is called.
   */
  JRunBodyContent pushBody() {
    if (next == null) {
      next = new JRunBodyContent(this);
    }
    return next;
  }

  void reset() {
    isClosed = false;
    clearBody();
  }

  public Reader getReader() {
    return new CharArrayReader(writer.toCharArray());
  }

  public String getString() {
    return writer.toString();
  }

  public void writeOut(Writer out) {
    // An IOException from the target writer is swallowed.
    try { writer.writeTo(out); } catch (IOException ioe) {}
  }

  public void clear() throws IOException {
    writer.reset();
  }

  public void clearBuffer() {
    writer.reset();
  }

  public int getRemaining() {
    return Integer.MAX_VALUE;
  }

  public void newLine() throws IOException {
    // The line break is CRLF, the same two characters as JRunJspWriter.NEWLINE.
    write("\r\n", 0, 2);
  }

  public void print(boolean b) throws IOException {
    write(String.valueOf(b));
  }

  public void print(char c) throws IOException {
    write(c);
  }

  public void print(int i) throws IOException {
    write(String.valueOf(i));
  }

  public void print(long l) throws IOException {
    write(String.valueOf(l));
  }

  public void print(float f) throws IOException {
    write(String.valueOf(f));
  }

  public void print(double d) throws IOException {
    write(String.valueOf(d));
  }

  public void print(char c[]) throws IOException {
    write(c);
  }

  public void print(String s) throws IOException {
    write((s == null) ? "null" : s);
  }

  public void print(Object obj) throws IOException {
    write((obj == null) ? "null" : obj.toString());
  }

  public void println() throws IOException {
    newLine();
  }

  public void println(boolean b) throws IOException {
    println(String.valueOf(b));
  }

  /**
   * The character and the newline are written under the lock so they stay adjacent.
   */
  public void println(char c) throws IOException {
    if (!isClosed) {
      synchronized (lock) {
        writer.write(c);
        writer.write(JRunJspWriter.NEWLINE);
      }
    }
  }

  public void println(int i) throws IOException {
    println(String.valueOf(i));
  }

  public void println(long l) throws IOException {
    println(String.valueOf(l));
  }

  public void println(float f) throws IOException {
    println(String.valueOf(f));
  }

  public void println(double d) throws IOException {
    println(String.valueOf(d));
  }

  public void println(char c[]) throws IOException {
    if (!isClosed) {
      synchronized (lock) {
        writer.write(c, 0, c.length);
        writer.write(JRunJspWriter.NEWLINE);
      }
    }
  }

  /**
   * A null string is printed as "null" followed by CRLF.
   */
  public void println(String s) throws IOException {
    if (!isClosed) {
      synchronized (lock) {
        if (s == null) {
          s = "null";
        }
        writer.write(s, 0, s.length());
        writer.write(JRunJspWriter.NEWLINE);
      }
    }
  }

  public void println(Object obj) throws IOException {
    println((obj == null) ? "null" : obj.toString());
  }

  public void write(int i) throws IOException {
    if (!isClosed) {
      writer.write(i);
    }
  }

  public void write(char[] cb) throws IOException {
    if (!isClosed) {
      writer.write(cb);
    }
  }

  public void write(char[] s, int off, int len) throws IOException {
    if (!isClosed) {
      writer.write(s, off, len);
    }
  }

  /**
   * Declares no IOException, since CharArrayWriter's string write does not throw one.
   */
  public void write(String str, int off, int len) {
    if (!isClosed) {
      writer.write(str, off, len);
    }
  }

  public void flush() throws IOException {
  }

  public void close() {
    // Only sets the flag: the content stays readable, and reset reopens the body.
    isClosed = true;
  }

}
