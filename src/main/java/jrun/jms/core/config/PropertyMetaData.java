/*
 * Holds one configuration property as a name and a value; TransportMetaData reads both when it
 * builds a transport's environment.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * A named value.
 */
public class PropertyMetaData extends XMLMetaData
{
    private String name;
    private String value;

    public PropertyMetaData()
    {
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
