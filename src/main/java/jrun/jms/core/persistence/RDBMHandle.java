/*
 * Holds one handle row: the serialized handle bytes, plus the message, consumer and destination
 * ids, the delivered flag and the expiry time as separate columns. Plain setters fill each field,
 * and nothing checks the values.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * A row of the handles table: the serialized handle and the columns the finders query.
 */
public class RDBMHandle implements Serializable
{
    static final long serialVersionUID = 1L;

    long key;
    long msgId;
    long consumerId;
    long destId;
    boolean deliveredFlag;
    long expireTime;
    byte[] handle;

    public RDBMHandle()
    {
    }

    public void setKey(long key)
    {
        this.key = key;
    }

    public void setMsgId(long msgId)
    {
        this.msgId = msgId;
    }

    public void setConsumerId(long consumerId)
    {
        this.consumerId = consumerId;
    }

    public void setDestId(long destId)
    {
        this.destId = destId;
    }

    public void setDeliveredFlag(boolean deliveredFlag)
    {
        this.deliveredFlag = deliveredFlag;
    }

    public void setExpireTime(long expireTime)
    {
        this.expireTime = expireTime;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show in this row.
     */
    public void setHandle(byte[] handle)
    {
        this.handle = handle;
    }
}
