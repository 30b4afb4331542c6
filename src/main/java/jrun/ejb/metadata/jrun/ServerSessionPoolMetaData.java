/*
 * Extends the instance pool settings with a server session pool's own minimum, maximum and total
 * maximum sizes, which default to 1, 5 and 15.
 */
package jrun.ejb.metadata.jrun;

public class ServerSessionPoolMetaData extends InstancePoolMetaData {

  private static int DEFAULT_MIN_SIZE = 1;

  private static int DEFAULT_MAX_SIZE = 5;

  private static int DEFAULT_TOTAL_MAX_SIZE = 15;

  // server session pool limits, kept apart from the inherited instance pool
  // sizes
  private int maxLapSize = DEFAULT_TOTAL_MAX_SIZE;

  /**
   * These values are separate from the inherited pool sizes. For example, setMaximumPoolSize(10)
   * leaves getMaxInstancePoolSize returning 5.
   */
  private int maximumSize = DEFAULT_MAX_SIZE;

  private int minimumSize = DEFAULT_MIN_SIZE;

  //
  // Public Methods
  //

  public int getMaximumPoolSize() {
    return maximumSize;
  }

  public int getMinimumPoolSize() {
    return minimumSize;
  }

  /**
   * Returns the value stored by setMaxLapSize.
   */
  public int getMaxLapSizeSize() {
    return maxLapSize;
  }

  public void setMaxLapSize(int value) {
    maxLapSize = value;
  }

  public void setMaximumPoolSize(int value) {
    maximumSize = value;
  }

  public void setMinimumPoolSize(int value) {
    minimumSize = value;
  }
}
