/*
 * Management view of the metrics service: history length and the Metrics instance itself.
 */
package solberel.metrics;

import solberel.kernel.ServiceMBean;

public interface MetricsServiceMBean extends ServiceMBean
{
   public int getHistorySize();
   public void setHistorySize(int size);
   public Metrics getMetricsService();
}
