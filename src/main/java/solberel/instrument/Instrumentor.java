package solberel.instrument;

import java.io.IOException;

/**
 * Rewrites the bytes of a class before it is defined.
 */
public interface Instrumentor
{
  /**
   * Returns the bytes to define in their place. InstrumentationService passes them on to the next
   * instrumentor.
   */
  public byte[] instrument(String name, byte[] bytes, ClassLoader loader)
    throws IOException;
}
