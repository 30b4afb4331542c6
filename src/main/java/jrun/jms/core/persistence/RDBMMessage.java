/*
 * Holds one message row: the serialized message bytes, plus the id, destination key, type,
 * priority, accept and expiry times and processed flag as separate columns. Plain setters fill the
 * row field by field.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * A row of the messages table: the serialized message and the columns the finders query.
 */
public class RDBMMessage implements Serializable
{
    static final long serialVersionUID = 1L;

    long key;
    long id;
    long destId;
    String type;
    long priority;
    long acceptTime;
    long expireTime;
    boolean processedFlag;
    byte[] message;

    public RDBMMessage()
    {
    }

    public void setKey(long key)
    {
        this.key = key;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setDestId(long destId)
    {
        this.destId = destId;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Takes an int and widens it into the long field, so any int priority is kept unchanged.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setAcceptTime(long acceptTime)
    {
        this.acceptTime = acceptTime;
    }

    public void setExpireTime(long expireTime)
    {
        this.expireTime = expireTime;
    }

    public void setProcessedFlag(boolean processedFlag)
    {
        this.processedFlag = processedFlag;
    }

    /**
     * Keeps the caller's array itself rather than a copy.
     */
    public void setMessage(byte[] message)
    {
        this.message = message;
    }
}
