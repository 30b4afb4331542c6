package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

/**
 * The SQL of the handles table, read from the handle-sql section.
 */
public class HandleSqlMetaData extends JDBCMappingsMetaData
{
}
