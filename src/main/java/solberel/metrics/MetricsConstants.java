/*
 * Metric names shared by the metrics code. MetricsService.init registers the two memory names,
 * whose values getSnapshot stores in kilobytes.
 */
package solberel.metrics;

public interface MetricsConstants
{
   public static final String METRICS_FREE_MEMORY = "freeMemory";
   public static final String METRICS_TOTAL_MEMORY = "totalMemory";

   public static final String METRICS_LISTEN_TH = "listenTh";
   public static final String METRICS_DELAY_TH = "delayTh";
   public static final String METRICS_BUSY_TH = "busyTh";
   public static final String METRICS_IDLE_TH = "idleTh";
   public static final String METRICS_TOTAL_TH = "totalTh";

   public static final String METRICS_DELAY_RQ = "delayRq";
   public static final String METRICS_DROPPED_RQ = "droppedRq";
   public static final String METRICS_DELAY_MS = "delayMs";

   public static final String METRICS_EJB_ACTIVE = "active";
   public static final String METRICS_EJB_PASSIVE = "passive";
   public static final String METRICS_EJB_POOL = "pool";
   /**
    * This value equals METRICS_JDBC_TIMEOUTS. Within one Metrics table both names map to the same
    * slot, because createMetric returns the existing index for a known name.
    */
   public static final String METRICS_EJB_TIMEOUT = "timeouts";
   public static final String METRICS_EJB_METHOD_DURATION = "methodDuration";
   public static final String METRICS_EJB_METHOD_COUNT = "methodCount";

   public static final String METRICS_JDBC_POOL_SIZE = "poolSize";
   public static final String METRICS_JDBC_TIMEOUTS = "timeouts";
   public static final String METRICS_JDBC_ACTIVE_CONNECTIONS = "activeConnections";
   public static final String METRICS_JDBC_QUERY_DURATION = "queryDuration";
   public static final String METRICS_JDBC_QUERY_COUNT = "queryCount";
}
