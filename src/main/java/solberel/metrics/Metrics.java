/*
 * Contract for a metrics table. Named int counters are assigned slot indices and updated by index,
 * then captured as whole-array snapshots that can feed a history and be turned into name-to-value
 * Properties.
 */
package solberel.metrics;

import java.util.Properties;
import java.util.Vector;

public interface Metrics
  extends MetricsServiceMBean, MetricsConstants
{
   public int createMetric(String name);
   public int createMetric(String name, boolean reset);
      
   public void setMetric(int index, int value);
   public int getMetric(int index);
   public int updateMetric(int index, int delta);
   
   public int findMetric(String name);
   public void deleteMetric(String name);

   public int[] exchangeMetrics(int[] snapshot);
   public int[] getSnapshot();
   public int[] getSnapshot(boolean reset);
   public long getSnapshotTime();
   public Vector getSnapshotHistory();

   public Properties createProperties(int[] metrics);

   public boolean isReset(String name);
}
