package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

/**
 * The SQL of the destinations table, read from the destination-sql section.
 */
public class DestinationSqlMetaData extends JDBCMappingsMetaData
{
}
