package solberel.util.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The server's jrun-dtd-mappings.xml: the local copies of DTDs by public ID.
 */
public class JRunDtdMappingsMetaData extends XMLMetaData {

    private List localDtdMappingMetaData = new ArrayList();

    public JRunDtdMappingsMetaData() {
        addAcronym("JRun");
    }

    /** The local resource mapped to the public ID, or null. */
    public String getLocalDtd(String publicId) {
        Iterator iterator = localDtdMappingMetaData.iterator();
        while (iterator.hasNext()) {
            LocalDtdMappingMetaData mapping = (LocalDtdMappingMetaData) iterator.next();
            if (mapping.getPublicId() != null && mapping.getPublicId().equals(publicId))
                return mapping.getLocalResource();
        }
        return null;
    }

    public void addLocalDtdMapping(LocalDtdMappingMetaData localDtdMapping) {
        localDtdMappingMetaData.add(localDtdMapping);
    }
}
