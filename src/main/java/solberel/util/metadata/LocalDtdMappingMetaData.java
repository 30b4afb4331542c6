package solberel.util.metadata;

import solberel.xml.XMLMetaData;

/**
 * One local-dtd-mapping: a DTD's public ID and the class-path resource that holds it.
 */
public class LocalDtdMappingMetaData extends XMLMetaData {

    private String publicId;
    private String localResource;

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getLocalResource() {
        return localResource;
    }

    public void setLocalResource(String localResource) {
        this.localResource = localResource;
    }
}
