/*
 * Carries a byte array across the remote boundary as one Externalizable object;
 * RemoteSQLProxy.mapResult turns it into a ByteArrayInputStream on the calling side.
 */
package jrun.sql;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * RemoteStreamResult wraps a byte [] for transport
 */
public class RemoteStreamResult implements Externalizable
  {
    private byte [] buf;
    /**
     * Externalizable deserialization needs this public no-arg constructor; readExternal then fills
     * buf.
     */
    public RemoteStreamResult()
      {
      }
    
    public RemoteStreamResult(byte[] bytes)
      {
        this.buf = bytes;
      }

    public byte [] getBuf()
    {
      return buf;
    }

    public void setBuf(byte [] b)
    {
      buf = b;
    }

    /**
     * The array is written as a single object, so readExternal must read it back with one
     * readObject; a null buf round-trips as null.
     */
    public void writeExternal(ObjectOutput out) throws IOException 
      {
        out.writeObject(buf);
      }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
      {
        buf = (byte [])in.readObject();
      }
    
  }
