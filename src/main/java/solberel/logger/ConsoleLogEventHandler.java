/*
 * Writes each formatted event to standard output, or to standard error for ERROR events; init
 * first flushes any events buffered before this handler started.
 */
package solberel.logger;

import java.io.PrintStream;

public class ConsoleLogEventHandler extends LogEventHandler {

  public void init() throws Exception {
    clearBuffer();
    super.init();
  }

  public boolean logEvent(LogEvent event) {
    PrintStream out = System.out;
    switch (event.getType()) {
      case LogEvent.ERROR:
        out = System.err;
        break;
    }
    synchronized (this) {
      out.println(event.getFormattedMessage(getFormat()));
    }

    return true;
  }
}
