package jrun.connector.metadata;

import solberel.pool.PoolMetaData;

/**
 * The connection-pool element of a managed connection factory instance.
 */
public class ConnectionPoolMetaData extends PoolMetaData {
}
