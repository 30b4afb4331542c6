package solberel.logger;

import java.util.ArrayList;

/**
 * LogEventHandler that saves LogEvents in a collection for the first subscriber
 * to read.
 *
 */
public class BufferLogEventHandler extends LogEventHandler {
  /**
   * Static, so the events are shared by all instances. Events logged before any other handler runs
   * wait here until one of them drains the buffer.
   */
  private static ArrayList events = new ArrayList(100);
  private static boolean haveEvents = false;
  private static Object eventsLock = new Object();

  /**
   * @see solberel.logger.LogEventHandler#logEvent(LogEvent)
   */
  public boolean logEvent(LogEvent event) {
    synchronized (eventsLock) {
      haveEvents = true;
      events.add(event);
    }

    return true;
  }

  /**
   * Return the saved events
   * @return events or null if none
   */
  public static ArrayList getEvents() {
    // This quick check is made without the lock. A null return only means nothing was seen at that
    // moment.
    if (!haveEvents)
      return null;

    ArrayList curEvents = null;

    synchronized (eventsLock) {
      // The list is swapped under the lock, so the caller can replay the old list without holding
      // the lock while new events go into a fresh one.
      curEvents = events;
      events = new ArrayList(); // allocate a new collection
      haveEvents = false;
    }

    return curEvents;
  }
}
