/*
 * Holds instance pool settings: a minimum size of 1, a maximum size of 5 and an enabled flag set
 * to true, each replaceable through its setter.
 */
package jrun.ejb.metadata.jrun;

import solberel.xml.XMLMetaData;

public class InstancePoolMetaData extends XMLMetaData {

  //
  // Local Members
  //

  private int maximumSize = 5;

  private int minimumSize = 1;

  private boolean instancePoolEnabled = true;

  //
  // Public Methods
  //

  public int getMaxInstancePoolSize() {
    return maximumSize;
  }

  public int getMinInstancePoolSize() {
    return minimumSize;
  }

  /**
   * Nothing checks that the minimum stays at or below the maximum, and the two setters can be
   * called in either order.
   */
  public void setMaxInstancePoolSize(int value) {
    maximumSize = value;
  }

  public void setMinInstancePoolSize(int value) {
    minimumSize = value;
  }

  public boolean isInstancePoolEnabled() {
    return instancePoolEnabled;
  }

  public void setInstancePoolEnabled(boolean instancePoolEnabled) {
    this.instancePoolEnabled = instancePoolEnabled;
  }
}
