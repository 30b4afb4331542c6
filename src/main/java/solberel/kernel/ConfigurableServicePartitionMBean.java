package solberel.kernel;

import java.util.Vector;

import solberel.util.DocumentElement;

/**
 * A partition whose child services are read from the server descriptor.
 */
public interface ConfigurableServicePartitionMBean extends ServicePartitionMBean {

    /**
     * Gives the partition its own descriptor element and the child elements it builds services
     * from.
     */
    public void setChildElements(DocumentElement parent, Vector children);
}
