package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class IncludeJspWriterWrapper extends JspWriterWrapper {

  public IncludeJspWriterWrapper(JspWriter writer) {
    super(writer);
  }

  public void close() throws IOException {
    // do not actually close, but flush the buffer, since we aren't closing the response
    // but we do need to output data to it
    if (writer instanceof JRunJspWriter) ((JRunJspWriter)writer).flush(false);
  }

}
