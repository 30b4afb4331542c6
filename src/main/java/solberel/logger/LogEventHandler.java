package solberel.logger;

import java.util.ArrayList;
import java.util.Iterator;

import solberel.kernel.ConfigurableServicePartition;

/**
 * Base class for log handlers. Before each event, any events held by BufferLogEventHandler are
 * replayed into this handler.
 */
public abstract class LogEventHandler extends ConfigurableServicePartition
  implements LogEventHandlerMBean {
  
  /** The format to use for writing events */
  private String format;

  /**
   * Log a LogEvent. First clear any saved log events.
   * 
   * @param event the LogEvent
   * @return boolean whether the event was logged or not
   */
  public boolean log(LogEvent event) {
    // Buffered events are written before the new one, so they keep their order ahead of it.
    clearBuffer();
    return logEvent(event);
  }

  /**
   * Clear any saved log events to this log event handler.
   */
  public void clearBuffer() {
    // The buffer handler is skipped so it never drains its own list back into itself. The first
    // other handler to call this takes all buffered events, and later handlers get none of them.
    if (!(this instanceof BufferLogEventHandler)) {
      ArrayList bufferedEvents = BufferLogEventHandler.getEvents();
      if (bufferedEvents != null) {
        Iterator i = bufferedEvents.iterator();
        while (i.hasNext())
          logEvent((LogEvent)i.next());
      }
    }
  }

  /**
   * Log an event. Called for each log event, whether it comes from the
   * caller or from the saved log events.
   * 
   * @param event the LogEvent
   * @return boolean whether the event was logged or not
   */
  public abstract boolean logEvent(LogEvent event);

  /**
   * Set the format used to write events.
   * @param format the new format
   */
  public void setFormat(String format) {
    this.format = format;
  }

  /**
   * Retrieve the format used to write events.
   * @return String the format
   */
  public String getFormat() {
    return format;
  }

  /**
   * Flush to ensure the event was logged.
   */
  public void flush() { };  // no-op for most
}
