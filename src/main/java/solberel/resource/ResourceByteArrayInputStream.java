package solberel.resource;

import java.io.ByteArrayInputStream;

/**
 * A resource's content held in memory, which can be written out in one piece.
 */
public class ResourceByteArrayInputStream extends ByteArrayInputStream
{
    public ResourceByteArrayInputStream(byte[] buf)
    {
        super(buf);
    }

    public byte[] getByteArray()
    {
        // Returns the whole backing array, not a copy, however much has already been read.
        return buf;
    }
}
