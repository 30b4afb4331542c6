package solberel.instrument;

import java.util.Comparator;

/**
 * Orders method instrumentation results by their keys.
 */
public class MethodInstrumentationResultComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    return ((MethodInstrumentationResult)o1).getKey().compareTo(((MethodInstrumentationResult)o2).getKey());
  }
}
