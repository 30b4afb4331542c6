/*
 * Reads request body bytes by asking the proxy peer for them. Each read sends a PROXY_GET_DATA
 * command with a byte count on the endpoint's command stream and collects PROXY_PUT_DATA or
 * PROXY_PUT_MORE_DATA replies. setContentLength sets the byte budget that read and readRemaining
 * work against.
 */
package jrun.servlet.jrpp;

import java.io.IOException;
import java.io.InputStream;

import solberel.util.RB;

final class JrppInputStream
    extends InputStream
    implements JRunProxyProtocol
{
    final ProxyEndpoint endpoint;
    final byte[] oneByte;
    int contentLength;	// total bytes to read, -1 if unknown
    int remaining;	// total bytes left, -1 if unknown


    JrppInputStream(ProxyEndpoint endpoint)
    {
        this.endpoint = endpoint;
        oneByte = new byte[1];
    }

    public int
    read()
	throws IOException
    {
        // Masking returns the byte as 0 to 255, keeping -1 for end of stream.
        if (read(oneByte, 0, 1) == -1)
            return -1;
        else
            return oneByte[0] & 0xff;
    }


    public void
    readRemaining()
        throws IOException
    {
        if (remaining > 0) 
        {
            int skipped = 0;
            long todo = remaining;

            // Each skip drives read and so more GET_DATA round trips. After ten tries the loop
            // stops, and remaining is set to 0 anyway, so later reads with a known length return
            // -1.
            for (int tries=10; todo > 0 && tries > 0; tries--) 
            {
                skipped = (int)skip(todo);
                todo -= skipped;
            }
        }
        remaining = 0;
    }


    public int
    read(byte[] b, int off, int length)
        throws IOException
    {
        // With a zero or negative content length no cap applies, and the peer is asked for the
        // full requested length.
        if (contentLength > 0)
        {
            if (remaining <= 0) 
                return -1;

            // truncate length at remaining
            if (length > remaining)
                length = remaining;
        }

        //
        // Send READ asking for up to length bytes
        //
        endpoint.cmdOut.writeInt(PROXY_GET_DATA);
        endpoint.cmdOut.writeInt(length);
	endpoint.cmdOut.flush();

        //
        // Read DATA response
        //
        int count = 0;
        while (true)
        {
            int rsp = endpoint.readInt();

            // Reply PROXY_PUT_DATA ends the data for this read, while PROXY_PUT_MORE_DATA means more may
            // follow and reading continues until the requested length is filled.
            if ((rsp != PROXY_PUT_DATA) &&
                (rsp != PROXY_PUT_MORE_DATA))
            {
                throw new IOException(RB.getString(this,
                                                   "JrppRequest.UnexpectedCommand",
                                                   "" + rsp));
            }

            int datalen = endpoint.readInt();
            if (datalen > length)
            {
                throw new IOException(RB.getString(this,
                                                   "JrppRequest.TooMuchData",
                                                   "" + datalen,
                                                   "" + length));
            }

            if (datalen > 0)
            {
                endpoint.readFully(b, off, datalen);
                off += datalen;
                length -= datalen;
                count += datalen;
                remaining -= datalen;
                // Example: with remaining at 100, a 4096-byte read asks for 100. A MORE_DATA reply
                // of 60 leaves 40 to ask for, and a DATA reply of 40 ends the loop, returning 100.
                if (rsp == PROXY_PUT_MORE_DATA && length > 0)
                    continue;
            }
            break;
        }

        // A first reply of zero bytes ends the read with -1.
        return (count > 0) ? count : -1;
    }


    public void
    setContentLength(int contentLength)
    {
	this.contentLength = contentLength;
	this.remaining = contentLength;
    }
}
