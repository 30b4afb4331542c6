/*
 * Binds a metric name to one slot index in a Metrics table, and reads and writes pass straight
 * through to that table by index. The reset flag tells MetricsService.getSnapshot whether to
 * subtract snapshotted values back out.
 */
package solberel.metrics;

/**
 * A single named metric backed by a slot in a Metrics table.
 */

public class Metric
{
   private String name;
   private int index;
   private Metrics mm;
   private boolean reset;

   public Metric(Metrics mm, String name,
                 int index, boolean reset)
   {
      this.name = name;
      this.index = index;
      this.mm = mm;
      this.reset = reset;
   }

   public int getIndex()
   {
      return index;
   }

   public String getName()
   {
      return name;
   }

   public void setValue(int value)
   {
      mm.setMetric(index, value);
   }

   public int getValue()
   {
      return mm.getMetric(index);
   }
   
   public int updateValue(int delta)
   {
      return mm.updateMetric(index, delta);
   }

   public boolean isReset()
   {
      return reset;
   }
}
