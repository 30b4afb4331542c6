package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

/**
 * Stores, finds and removes the instances of one object store type. Instances are maps of
 * property names to values.
 */
public interface ObjectPersistence {

    public void createInstance(Map instance, Connection con) throws Exception;

    public void updateInstance(Map instance, Connection con) throws Exception;

    public Map getInstance(InstancePK pk, Connection con) throws Exception;

    public InstancePK findInstanceByPrimaryKey(InstancePK pk, Connection con) throws Exception;

    /**
     * The result holds instance keys when query.isObject() is true and plain values otherwise, as
     * the Query comment describes.
     */
    public Collection findInstances(Query query, Object[] args, Connection con) throws Exception;

    public void deleteInstance(InstancePK pk, Connection con) throws Exception;
}
