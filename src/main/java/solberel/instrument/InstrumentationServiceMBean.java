package solberel.instrument;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * Management interface for InstrumentationService.
 */
public interface InstrumentationServiceMBean
  extends ConfigurableServicePartitionMBean, Instrumentor
{
}
