/*
 * Keeps named int counters in a growable array and hands out slot indices by name. createMetric
 * gives each new name the next free slot, or a slot released by deleteMetric, and callers then
 * read and update values by index. getSnapshot refreshes the two memory metrics and copies the
 * array. When asked to reset, it also pushes the copy onto a bounded newest-first history and
 * subtracts the copied values from reset-flagged metrics. init must run before snapshots are
 * taken; until then both memory indices are 0.
 */
package solberel.metrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import solberel.kernel.ServiceAdapter;

/**
 * This is the default metrics implementation.
 *
 *
 */

public class MetricsService
   extends ServiceAdapter implements Metrics
{
   /**
    * The newest snapshot sits at index 0, and trimHistory removes from the end, so the oldest
    * snapshots are dropped first.
    */
   protected Vector history = new Vector();
   private int historySize = 10;

   /**
    * Starts with 100 slots and doubles when full; creating a 101st metric grows the array to 200.
    */
   protected int[] metrics = new int[100];
   protected int nextMetric = 0;

   /**
    * Holds deleted Metric objects, whose slots createMetric reuses in last-in, first-out order.
    */
   protected Stack available = new Stack();
   protected Map metricObjects = new HashMap();

   protected Runtime rt = Runtime.getRuntime();
   protected int freeMemoryMetric;
   protected int totalMemoryMetric;

   protected long lastSnapshotTime;

   public int getHistorySize()
   {
      return historySize;
   }

   /**
    * A size of zero keeps no history, and shrinking the size drops the oldest entries at once.
    */
   public void setHistorySize(int size)
   {
      if (size < 0)
      {
         throw new IllegalArgumentException("" + size);
      }
      synchronized (history)
      {
         historySize = size;
         trimHistory();
      }
   }

   protected void trimHistory()
   {
      while (history.size() > getHistorySize())
      {
         history.removeElementAt(history.size()-1);
      }
   }

   public void init() throws Exception
   {
      freeMemoryMetric = createMetric(METRICS_FREE_MEMORY);
      totalMemoryMetric = createMetric(METRICS_TOTAL_MEMORY);
      lastSnapshotTime = System.currentTimeMillis();
   }

   public int createMetric(String name)
   {
      return createMetric(name, false);
   }

   public synchronized int createMetric(String name, boolean reset)
   {
      // A name that already exists returns its current index, and the reset argument is ignored.
      Metric mr = (Metric) metricObjects.get(name);
      if (mr == null)
      {
         synchronized (this)
         {
            if (available.isEmpty())
            {
               if (nextMetric >= metrics.length)
               {
                  int[] newMetrics = new int[metrics.length<<1];
                  System.arraycopy(metrics, 0, newMetrics, 0, metrics.length);
                  this.metrics = newMetrics;
               }

               int index = nextMetric++;
               mr = new Metric(this, name, index, reset);
            }
            else
            {
               // reuse the slot of a deleted metric under the new name
               Metric freed = (Metric) available.pop();
               // Clears the slot so the new metric does not inherit the deleted metric's last
               // value.
               metrics[freed.getIndex()] = 0;
               mr = new Metric(this, name, freed.getIndex(), reset);
            }

            metricObjects.put(name, mr);
         }
      }
      return mr.getIndex();
   }

   /**
    * Deleting an unknown name does nothing. A deleted slot keeps its value until createMetric
    * reuses it.
    */
   public synchronized void deleteMetric(String name)
   {
      Metric mr = (Metric) metricObjects.remove(name);
      if (mr != null)
      {
         available.push(mr);
      }
   }

   public int findMetric(String name)
   {
      Metric mr = (Metric) metricObjects.get(name);
      if (mr != null)
      {
         return mr.getIndex();
      }
      // Returns -1 for a name that was never created or has been deleted.
      return -1;
   }

   public void setMetric(int index, int value)
   {
      metrics[index] = value;
   }

   public int getMetric(int index)
   {
      return metrics[index];
   }

   public synchronized int updateMetric(int index, int delta)
   {
      return metrics[index] += delta;
   }

   /**
    * Copies the live values into the caller's array, or into a new array when that one is null or
    * too short, and makes it the live array. It returns the previous live array, which holds the
    * same values.
    */
   public int[] exchangeMetrics(int[] values)
   {
      if (values == null || values.length < metrics.length)
      {
         values = new int[metrics.length];
      }

      synchronized (this)
      {
         System.arraycopy(metrics, 0, values, 0, metrics.length);
         int[] temp = metrics;
         metrics = values;
         values = temp;
      }

      return values;
   }

   public int[] getSnapshot()
   {
      return getSnapshot(false);
   }

   public int[] getSnapshot(boolean reset)
   {
      // Shifting right by 10 converts bytes to kilobytes; 2,097,152 free bytes is stored as 2048.
      setMetric(freeMemoryMetric, (int) (rt.freeMemory()>>10));
      setMetric(totalMemoryMetric, (int) (rt.totalMemory()>>10));

      int[] values = new int[metrics.length];
      synchronized (this)
      {
         System.arraycopy(metrics, 0, values, 0, metrics.length);
      }
      if (reset)
      {
         synchronized (history)
         {
            // The snapshot is stamped with the previous lastSnapshotTime, the start of the window
            // it covers, and lastSnapshotTime then moves to now.
            MetricsSnapshot m = new MetricsSnapshot(lastSnapshotTime, values);
            history.insertElementAt(m, 0);
            trimHistory();
         }

         lastSnapshotTime = System.currentTimeMillis();

         synchronized (this)
         {
            for (Iterator iterator = metricObjects.values().iterator();
                 iterator.hasNext(); )
            {
               Metric mr = (Metric) iterator.next();
               if (mr != null && mr.isReset())
               {
                  int index = mr.getIndex();
                  // Subtracts rather than zeroes, so updates made after the copy are kept: with 7
                  // captured and 2 added since, the metric becomes 2.
                  updateMetric(index, -values[index]);
               }
            }
         }
      }

      return values;
   }

   public Vector getSnapshotHistory()
   {
      Vector vector;
      synchronized (history)
      {
         // Vector.clone is shallow, so callers get their own list but share the snapshot objects.
         vector = (Vector) history.clone();
      }

      return vector;
   }

   public long getSnapshotTime()
   {
      return lastSnapshotTime;
   }

   /**
    * Every registered name appears as a decimal string. An index past the end of the array reports
    * "0", and a null array yields empty Properties.
    */
   public Properties createProperties(int[] values)
   {
      Properties p = new Properties();

      if (values != null)
      {
         for (Iterator iterator = metricObjects.values().iterator();
              iterator.hasNext(); )
         {
            Metric mr = (Metric) iterator.next();
            if (mr != null)
            {
               int value = 0;
               int index = mr.getIndex();
               if (index < values.length)
               {
                  value = values[index];
               }

               p.put(mr.getName(), String.valueOf(value));
            }
         }
      }

      return p;
   }

   public boolean isReset(String name)
   {
      boolean reset = false;
      Metric mr = (Metric) metricObjects.get(name);
      if (mr != null)
      {
         reset = mr.isReset();
      }
      return reset;
   }

   public Metrics getMetricsService()
   {
      return this;
   }
}
