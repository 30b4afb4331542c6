/*
 * Holds three strings for a driver mapping, read through getters; the class itself has no setters,
 * so the values come from outside this class.
 */
package solberel.persistence;

import solberel.xml.XMLMetaData;

/**
 * Class <code>DriverMappingMetaData</code>
 */
public class DriverMappingMetaData
    extends XMLMetaData {
    private String jrunodbName;

    private String vendorName;

    private String packageDelimiter;

    public String getJRunODBName() {
        return jrunodbName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPackageDelimiter() {
        return packageDelimiter;
    }
}
