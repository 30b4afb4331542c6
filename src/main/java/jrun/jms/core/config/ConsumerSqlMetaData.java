package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

/**
 * The SQL of the consumers table, read from the consumer-sql section.
 */
public class ConsumerSqlMetaData extends JDBCMappingsMetaData
{
}
