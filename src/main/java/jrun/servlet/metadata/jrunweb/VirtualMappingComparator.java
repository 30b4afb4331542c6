/*
 * Orders virtual-mapping resource paths from most to least specific. It accepts either two
 * VirtualMappingMetaData objects or two Strings; the type of the first argument decides how both
 * are cast. A longer path sorts before a shorter one. Among paths of equal length, one ending in
 * "*" sorts after one that does not, and any other tie is broken by String order.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.Comparator;

class VirtualMappingComparator implements Comparator
{

    public int compare(Object o1, Object o2)
    {
        int rc = 0;

        String res1;
        String res2;

        if (o1 instanceof VirtualMappingMetaData)
        {
            res1 = ((VirtualMappingMetaData) o1).getResourcePath() ;
            res2 = ((VirtualMappingMetaData) o2).getResourcePath() ;
        }
        else
        {
            res1 = (String) o1;
            res2 = (String) o2;
        }

        int l1 = res1.length();
        int l2 = res2.length();

        // Example: "/a/b" against "/a" gives lengths 4 and 2, so the result is -1 and "/a/b" sorts
        // first.
        if (l1 < l2)
        {
            rc = 1;
        }
        else if (l1 > l2)
        {
            rc = -1;
        }
        else
        {

            if (res1.equals(res2))
            {
                rc = 0;
            }
            else if (res1.endsWith("*") && !res2.endsWith("*"))
            {
                rc = 1;
            }
            else if (res2.endsWith("*") && !res1.endsWith("*"))
            {
                rc = -1;
            }
            else
            {
                // This returns 0 only for equal strings, so distinct paths never collide as
                // TreeMap keys.
                rc = res1.compareTo(res2);
            }
        }
        return rc;
    }

}
