/*
 * JRun metadata for a session bean. Each instance copies its timeout from a static default when it
 * is built, and its constructor creates an instance pool.
 */
package jrun.ejb.metadata.jrun;

public class SessionMetaData extends ClientInvokableMetaData {

  //
  // Private Static Members
  //

  private static long defaultTimeout = 900L;

  //
  // Local Members
  //

  private long timeout = defaultTimeout;

  //
  // Constructors
  //

  public SessionMetaData() {
    setInstancePoolMetaData(new InstancePoolMetaData());
  }

  //
  // Public Methods
  //

  public long getTimeout() {
    return timeout;
  }

  public void init() {
    super.init();
  }

  public static void setDefaultTimeout(long value) {
    // Affects only instances constructed after this call; existing instances keep their timeout.
    defaultTimeout = value;
  }

  public void setTimeout(long value) {
    timeout = value;
  }
}
