/*
 * Holds metadata for a server configuration, built either empty or from a file through the base
 * class. Callers can list its service entries or find one by name.
 */
package solberel.kernel.metadata;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import solberel.xml.MetaDataException;
import solberel.xml.XMLMetaData;

/**
 * The JRun.xml meta data.
 *
 */
public class JRunServerMetaData extends XMLMetaData implements Serializable {
	
    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------
	
    private ArrayList serviceMetaData;
	
    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------
	
    /**
     * Create an empty instance.
     */
    public JRunServerMetaData() {
    }

    /**
     * Create an instance from a file.
     */
    public JRunServerMetaData(File file) throws MetaDataException {
        super(file);
    }
	
    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------
	
    public ServiceMetaData getServiceByName(String name) {
        // Requires serviceMetaData to be non-null. The match is exact and case-sensitive,
        // returning the first service with that name, or null when none matches.
        Iterator it = serviceMetaData.iterator();
        while (it.hasNext()) {
            ServiceMetaData service = (ServiceMetaData)it.next();
            if (service.getName().equals(name)) {
                return service;
            }
        }
        return null;
    }

    public java.util.Iterator getServices() {
        return serviceMetaData.iterator();
    }

}
