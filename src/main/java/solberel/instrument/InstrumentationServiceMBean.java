package solberel.instrument;

import solberel.kernel.ServicePartitionMBean;

/**
 * Management interface for InstrumentationService.
 */
public interface InstrumentationServiceMBean
  extends ServicePartitionMBean, Instrumentor
{
}
