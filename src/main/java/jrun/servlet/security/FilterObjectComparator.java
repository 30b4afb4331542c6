package jrun.servlet.security;

import java.util.Comparator;

import jrun.servlet.FilterObject;

/**
 * This comparator is used to determine which FilterObject should
 * be executed first given an url. Since any request could match multiple
 * filters, they are sorted, such that, the more specific filter gets
 * executed first. This is determined by comparing the URL patterns.
 */
class FilterObjectComparator implements Comparator 
{
      /**
       * Filters with longer mappings sort first; equal lengths
       * are never reported as equal.
       */
  public int compare(Object obj1, Object obj2) {
    
    // Sorting puts the longest mapping first, so the most specific filter runs first. Ties never
    // return 0 and the order is not symmetric, so equal-length filters come out in an arbitrary
    // order.
    FilterObject f1 = (FilterObject) obj1;
    FilterObject f2 = (FilterObject) obj2;      

      SecurityFilter filt1 = (SecurityFilter) f1.getFilter();
      SecurityFilter filt2 = (SecurityFilter) f2.getFilter();

      int len1 = filt1.getMapping().length();
      int len2 = filt2.getMapping().length(); 

      if (len1 < len2) {
        return 1;
      }
      else {
        return -1;
      }
  }
}
