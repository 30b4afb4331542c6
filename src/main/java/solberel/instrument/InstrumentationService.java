package solberel.instrument;

import java.io.IOException;
import java.util.Iterator;

import solberel.kernel.ConfigurableServicePartition;

/**
 * Holds the instrumentors (such as MethodInstrumentor) declared as its children in jrun.xml.
 * While it runs, every class a JRunURLClassLoader defines passes through them in order.
 */
public class InstrumentationService extends ConfigurableServicePartition
  implements InstrumentationServiceMBean
{
  /** The running service; null when none is configured. */
  private static InstrumentationService instrumentationService;

  public static InstrumentationService getInstrumentationService()
  {
    return instrumentationService;
  }

  public void start()
    throws Exception
  {
    super.start();
    // Published only once super.start has returned without error.
    instrumentationService = this;
  }

  public void stop()
    throws Exception
  {
    // Cleared before super.stop, so lookups made while the children stop find no service.
    instrumentationService = null;
    super.stop();
  }

  public byte[] instrument(String name, byte[] bytes, ClassLoader loader)
    throws IOException
  {
    // Instrumentors run in child order, each getting the previous one's output. Other children are
    // skipped, and with none the bytes come back unchanged.
    Iterator services = getServices();
    while (services.hasNext()) {
      Object service = services.next();
      if (service instanceof Instrumentor)
        bytes = ((Instrumentor)service).instrument(name, bytes, loader);
    }
    return bytes;
  }
}
