/*
 * Keeps an ordered list of JDBC driver mappings and lets callers find one by vendor name.
 */
package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class JDBCDriversMetaData extends XMLMetaData {

  private List driverMappingMetaData = new ArrayList();

  /**
   * Scans the mappings in list order and returns the first whose vendor name equals the argument
   * exactly (case-sensitive), or null when none matches.
   */
  public DriverMappingMetaData getDriverMappingByVendor(String vendor) {
    DriverMappingMetaData result = null;

    Iterator iterator = getDriverMappings();
    while(iterator.hasNext()) {
      DriverMappingMetaData driverMappingMetaData = (DriverMappingMetaData) iterator.next();
      if(driverMappingMetaData.getVendorName().equals(vendor)) {
        result = driverMappingMetaData;
        break;
      }
    }

    return result;
  }
                         
  public Iterator getDriverMappings() {
    return driverMappingMetaData.iterator();
  }

}
