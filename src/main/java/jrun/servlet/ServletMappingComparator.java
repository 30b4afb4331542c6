package jrun.servlet;

import java.util.Comparator;

/**
 * This orders mappings most specific first: hosted before hostless, then longer prefix, then
 * longer extension.
 */
public class ServletMappingComparator implements Comparator
{
   public int compare(Object o1, Object o2)
   {
      int rc;
      // The arguments are crossed on purpose: o1 is read as m2, and that reverses every result
      // below.
      ServletMapping m2 = (ServletMapping)o1;
      ServletMapping m1 = (ServletMapping)o2;

      // ------------------------------------------------------------------------
      //
      // NOTE: The order of the comparisons is critical here to make this traversible
      // by using a SortedSet!
      //
      // ------------------------------------------------------------------------

      rc = 0;

      // If both mappings have hosts, the host values are not compared; only prefix and extension
      // decide the order.
      if (m1.getHost() != null && m2.getHost() == null)
      {
         // If only one has a host, the other should come later/before.
         rc = 1;
      }
      else if (m1.getHost() == null && m2.getHost()  != null)
      {
         rc = -1;
      }
      else if (m1.getPrefix().length() != m2.getPrefix().length())
      {
         // The longer prefix should come earlier/before
         rc = m1.getPrefix().length() < m2.getPrefix().length() ? -1 : 1;
      }
      else
      {
         // The shorter extension should come later/before.
         // i.e. if prefixes are the same, the wildcarded extension restriction
         // should be tested last
         rc = m1.getExtension().length() < m2.getExtension().length() ? -1 : 1;
      }

      return rc;
   }
}
