package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * The settings of the JMS scheduler; it has none of its own yet.
 */
public class SchedulerMetaData extends XMLMetaData
{
    public SchedulerMetaData()
    {
    }
}
