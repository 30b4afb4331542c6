/*
 * Pairs a time with a metrics array, as stored in the MetricsService history, where the time marks
 * the start of the covered window. toString prints the time, a space, then comma-separated values,
 * for example "1000 5,0,3".
 */
package solberel.metrics;

/**
 * The metric values captured at a point in time.
 */

public class MetricsSnapshot
{
   long time;
   int[] metrics;

   public MetricsSnapshot(long time, int[] metrics)
   {
      this.time = time;
      this.metrics = metrics;
   }

   public long getSnapshotTime()
   {
      return time;
   }

   public int[] getSnapshot()
   {
      return metrics;
   }

   public String toString()
   {
      String s = "" + time + " ";
      for (int i=0; i<metrics.length; i++)
      {
         if (i>0) { s += ","; }
         s += metrics[i];
      }
      return s;
   }
}
