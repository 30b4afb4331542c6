/*
 * Adds a multiplexing flag, on by default, to the JRun bean metadata of client-invokable beans.
 */
package jrun.ejb.metadata.jrun;

public abstract class ClientInvokableMetaData extends EJBMetaData {

  //
  // Protected Members
  //

  protected boolean multiplexing = true;

  //
  // Public Methods
  //

  public boolean isMultiplexing() {
    return multiplexing;
  }

  public void setMultiplexing(boolean value) {
    multiplexing = value;
  }
}
