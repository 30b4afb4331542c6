package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

/**
 * The SQL of the messages table, read from the message-sql section.
 */
public class MessageSqlMetaData extends JDBCMappingsMetaData
{
}
