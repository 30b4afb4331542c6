/*
 * Picks the persistent adapter named by the configured adapter type: the relational one for "rdbm"
 * in any letter case, otherwise the file adapter, which is tied to the parent service.
 */
package jrun.jms.core.persistence;

import jrun.jms.core.config.PersistenceManagerMetaData;

/**
 * Makes the persistent adapter the configuration names: "file" or "rdbm".
 */
public class PersistentAdapterFactory
{
    public static PersistentAdapter createPersistentAdapter(PersistenceManagerMetaData metaData,
                                                            PersistenceManagerService parentService)
    {
        String _type = metaData.getPersistenceAdapterMetaData().getType();
        if ("rdbm".equalsIgnoreCase(_type))
            return new RDBMPersistentAdapter();
        // Any other type, including null, falls through to the file adapter.
        return new FilePersistentAdapter(parentService);
    }
}
