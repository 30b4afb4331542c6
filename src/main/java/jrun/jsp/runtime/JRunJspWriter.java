/*
 * Writes JSP output to a servlet response through an optional in-memory buffer of bufferSize
 * characters. Each write first runs check, which rejects a closed writer; when the buffer lacks
 * room, check either throws or flushes, depending on autoFlush. Writes that fit go into the
 * buffer, while larger writes, or any write with no buffer, go straight to the response's
 * PrintWriter. That PrintWriter is fetched lazily, and flush(false) moves buffered text to it
 * without committing the response. init can be called again to reuse the object for another
 * response.
 */
package jrun.jsp.runtime;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

import jrun.servlet.JRunResponse;

import solberel.util.ReflectionMessageException;

public class JRunJspWriter extends JspWriter {

  /**
   * CRLF, shared with JRunBodyContent.
   */
  public static final char[] NEWLINE = {'\r', '\n'};

  /**
   * These exceptions carry a page and line for messages built by ReflectionMessageException; the
   * subclasses mark a closed writer, an overflow without autoflush, and a clear after commit.
   */
  public class BaseIOException extends IOException {
    public String page;
    public int line;
    public String getMessage() { return ReflectionMessageException.getMessage(this); }
  }

  public class JspWriterClosedException extends BaseIOException {}
  public class AutoFlushException extends BaseIOException {}
  public class ClearAfterFlushException extends BaseIOException {}

  private ServletResponse response;
  private PrintWriter printWriter;
  private CharArrayWriter buffer;
  private boolean closed;
  /**
   * Starts true, is set false by clearBuffer, and is set true again whenever a flush moves
   * buffered data; close skips the final flush only when it is false and the buffer is empty.
   */
  private boolean shouldFlush = true;

  protected JRunJspWriter(ServletResponse response, int bufferSize, boolean autoFlush) throws IOException {
    super(bufferSize, autoFlush);
    init(response, bufferSize, autoFlush);
  }

  void init(ServletResponse response, int bufferSize, boolean autoFlush) throws IOException {
    this.bufferSize = bufferSize;
    this.autoFlush = autoFlush;
    closed = false;
    printWriter = null;
    this.response = response;
    // The response's own buffering is turned off because this class buffers. The
    // IllegalStateException that setBufferSize throws after content is written is ignored.
    try { response.setBufferSize(0); } catch (IllegalStateException ise) {}
    // A non-zero size reuses and empties any buffer left from an earlier init rather than
    // allocating a new one.
    if (bufferSize != 0) {
      if (buffer == null) {
        buffer = new CharArrayWriter(bufferSize);
      }
      else {
        buffer.reset();
      }
    }
  }

  private void initPrintWriter() throws IOException {
    if (printWriter == null) {
      // A JRunResponse supplies its PrintWriter through its own accessor; other responses use
      // getWriter.
      if (response instanceof JRunResponse) {
        printWriter = ((JRunResponse)response).getPrintWriter();
      }
      else {
        printWriter = response.getWriter();
      }
    }
  }

  public void clear() throws IOException {
    // Once the response is committed, part of the output may already be sent, so clearing is
    // refused.
    if(response.isCommitted()) {
      throw new ClearAfterFlushException();
    }
    clearBuffer();
  }

  public void clearBuffer() throws IOException {
    if (buffer != null) buffer.reset();
    shouldFlush = false;
  }

  public int getRemaining() {
    if (buffer != null) {
      // With bufferSize 8192 and 8000 characters buffered, this returns 192. With no buffer it
      // returns 0, so any non-empty write takes check's overflow branch.
      return bufferSize - buffer.size();
    }
    return 0;
  }

  public void flush() throws IOException {
    flush(true);
  }

  void flush(boolean commit) throws IOException {
    alreadyClosed();
    initPrintWriter();
    // An empty buffer writes nothing and leaves shouldFlush unchanged.
    if (buffer != null && buffer.size() != 0) {
      buffer.writeTo(printWriter);
      buffer.reset();
      shouldFlush = true;
    }
    // if this is not the end of the page, we don't want to flush
    // the PrintWriter since that will set the response as committed.
    if (commit) {
      printWriter.flush();
    }
  }

  public void close() throws IOException {
    if (!closed) {
      // if we haven't flushed anything, then dont get a PrintWriter
      // from the response object in flush().
      if (!shouldFlush && buffer != null && buffer.size() == 0) return;
      flush(true);
      // Marked closed only after the final flush, so the closed check inside flush still passes.
      closed = true;
    }
  }

  public void print(char c[]) throws IOException {
    write(c, 0, c.length);
  }

  public void print(char c) throws IOException {
    write(c);
  }

  public void print(float f) throws IOException {
    write(Float.toString(f));
  }

  public void print(int i) throws IOException {
    write(Integer.toString(i, 10));
  }

  public void print(Object obj) throws IOException {
    write((obj == null) ? "null" : obj.toString());
  }

  public void print(boolean b) throws IOException {
    write(String.valueOf(b));
  }

  public void print(String s) throws IOException {
    if (s == null) s = "null";
    write(s);
  }

  public void print(long l) throws IOException {
    write(Long.toString(l, 10));
  }

  public void print(double d) throws IOException {
    write(Double.toString(d));
  }

  public void newLine() throws IOException {
    println();
  }

  public void println() throws IOException {
    print(NEWLINE);
  }

  public void println(boolean b) throws IOException {
    println(String.valueOf(b));
  }

  public void println(int i) throws IOException {
    println(Integer.toString(i, 10));
  }

  public void println(long l) throws IOException {
    println(Long.toString(l, 10));
  }

  public void println(float f) throws IOException {
    println(Float.toString(f));
  }

  public void println(double d) throws IOException {
    println(Double.toString(d));
  }

  public void println(Object obj) throws IOException {
    println((obj == null) ? "null" : obj.toString());
  }

  public void println(char c) throws IOException {
    synchronized (lock) {
      check(1 + NEWLINE.length);
      if (buffer != null) {
        buffer.write(c);
        buffer.write(NEWLINE);
      }
      else {
        initPrintWriter();
        printWriter.write(c);
        printWriter.write(NEWLINE);
      }
    }
  }

  public void println(char[] s) throws IOException {
    int len = s.length;
    // A line longer than bufferSize bypasses the buffer: pending buffered text is flushed and
    // committed first so output order holds, then the line goes to the PrintWriter directly.
    if (len <= bufferSize && buffer != null) {
      synchronized (lock) {
        check(len + NEWLINE.length);
        buffer.write(s);
        buffer.write(NEWLINE);
      }
    }
    else {
      initPrintWriter();
      flush();
      printWriter.println(s);
    }
  }

  public void println(String s) throws IOException {
    if (s == null) s = "null";
    int len = s.length();
    if (len <= bufferSize && buffer != null) {
      synchronized (lock) {
        check(len + NEWLINE.length);
        buffer.write(s);
        buffer.write(NEWLINE);
      }
    }
    else {
      initPrintWriter();
      flush();
      printWriter.println(s);
    }
  }

  public void write(int i) throws IOException {
    check(1);
    if (buffer != null) {
      buffer.write(i);
    }
    else {
      initPrintWriter();
      printWriter.write(i);
    }
  }

  public void write(String str, int off, int len) throws IOException {
    check(len);
    // Same rule as println: an oversized string first flushes what is buffered, then is written
    // directly.
    if (len <= bufferSize && buffer != null) {
      buffer.write(str, off, len);
    }
    else {
      initPrintWriter();
      flush();
      printWriter.write(str, off, len);
    }
  }

  public void write(char[] c, int off, int len) throws IOException {
    check(len);
    if (len <= bufferSize && buffer != null) {
      buffer.write(c, off, len);
    }
    else {
      initPrintWriter();
      printWriter.write(c, off, len);
    }
  }

  private final void alreadyClosed() throws JspWriterClosedException {
    if (closed) {
      throw new JspWriterClosedException();
    }
  }

  private void check(int len) throws IOException {
    alreadyClosed();
    // With bufferSize 100, 95 characters used and len 10, only 5 remain. Without autoFlush this
    // throws AutoFlushException; with it, the buffer is flushed first.
    if (getRemaining() < len) {
      //if autoFlush is false then throw AutoFlushException
      if (!autoFlush && getRemaining() != -2) {
        throw new AutoFlushException();
      }
      // if autoFlush is true then call flush only if we are buffering
      else if (buffer != null) {
        // This flush commits the response. With no buffer nothing is flushed, and the caller
        // writes straight through.
        flush();
      }
    }
  }

}
