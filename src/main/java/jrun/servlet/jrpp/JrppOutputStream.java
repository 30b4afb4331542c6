/*
 * Servlet response output stream for the proxy protocol. Writes go to a JrppBufferedOutputStream
 * whose target starts as PendingStream. The first bytes to reach PendingStream commit the response
 * through the endpoint and re-point the buffer at SpillStream, wrapped for metrics when the
 * endpoint has them. SpillStream frames each chunk with a PROXY_PUT_CLIENT header before it
 * reaches the socket. close flushes, closes the endpoint and points the buffer at a closed stream.
 */
package jrun.servlet.jrpp;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import jrun.servlet.io.ClosedOutputStream;
import jrun.servlet.io.MetricsOutputStream;

final class JrppOutputStream
    extends ServletOutputStream
    implements JRunProxyProtocol
{
    private final byte[] 	EOL = new byte[] { '\r','\n' };
    private final ProxyEndpoint	conn;
    final JrppBufferedOutputStream	out;
    private final SpillStream	spill;
    private final PendingStream	pending;
    private final ClosedOutputStream closed;


    JrppOutputStream(ProxyEndpoint conn, OutputStream socketStream)
	throws IOException
    {
	this.conn = conn;
	this.spill = new SpillStream(socketStream);
	this.pending = new PendingStream(spill);
	this.closed = new ClosedOutputStream();
        // Starts with a one-byte buffer; setBufferSize can enlarge it before anything is buffered.
        this.out = new JrppBufferedOutputStream(pending, 1);
    }


    void
    setBufferSize(int size)
    {
	if (out.size() > 0)
	    throw new IllegalStateException();
	out.setBufferSize(size);
	// Points the buffer back at PendingStream, so the next bytes written pass through the commit
	// step.
	out.setOutputStream(pending);
    }


    // Flush result in a spillable buffered stream
    public void
    flush()
	throws IOException
    {
        out.flush();
    }


    public void
    close()
	throws IOException
    {
	out.flush();
	conn.close();
        // Later writes go to the closed stream instead of the socket.
        out.setOutputStream(closed);
    }


    public void
    write(int b)
	throws IOException
    {
        out.write(b);
    }

    public void
    write(byte[] b, int off, int len) 
	throws IOException 
    {
        out.write(b,off,len);
    }
    
    public void
    print(char c)
	throws IOException
    {
        out.write(c);
    }

    public void
    println()
	throws IOException
    {
        out.write(EOL);
    }
    
    public void
    print(String s)
	throws IOException
    {
        // A null string prints as "null".
        if (s == null)
            s = (String.valueOf((Object)null));
        out.print(s);
    }

    public void
    println(String s)
	throws IOException
    {
        if (s == null)
            s = (String.valueOf((Object)null));
        out.println(s);
    }


    class PendingStream
	extends OutputStream
    {
	private final OutputStream stream;


	PendingStream(OutputStream os)
	{
	    stream = os;
	}


	public void
	write(int b)
	    throws IOException
	{
	    throw new UnsupportedOperationException();
	}


	public void 
	write(byte[] b, int off, int len)
	    throws IOException
	{
	    // Commit runs on the first write that reaches this stream, after which the buffer is
	    // re-pointed past it to the framing stream.
	    conn.commit();
            if (conn.metrics != null)
                out.setOutputStream(new MetricsOutputStream(stream,
                                                            conn.metrics,
                                                            conn.bytesOut));
            else
                out.setOutputStream(stream);
	    stream.write(b, off, len);
	}


	// commits the response even when the buffer is empty
	public void
	flush()
	    throws IOException
	{
	    // The zero-length write commits without sending data, because SpillStream drops
	    // zero-length chunks.
	    write(new byte[0],0,0);
	    stream.flush();
	}
    }


    class SpillStream
	extends OutputStream
    {
	private final OutputStream stream;
	final byte[] cmd;


	public SpillStream(OutputStream stream)
	{
	    this.cmd = new byte[8];
	    this.stream = stream;

	    // The first four bytes are fixed to command PROXY_PUT_CLIENT; bytes 4 to 7 carry each chunk's
	    // length.
	    int value = PROXY_PUT_CLIENT; // write command
	    this.cmd[0] = (byte) (value >>> 24);
	    this.cmd[1] = (byte) (value >>> 16);
	    this.cmd[2] = (byte) (value >>>  8);
	    this.cmd[3] = (byte) (value); 
	}


	public void
	write(int b)
	    throws IOException
	{
	    throw new UnsupportedOperationException();
	}


	public void 
	write(byte[] b, int off, int len)
	    throws IOException
	{
	    int value = len;
	    if (len > 0)
	    {
		// Big-endian chunk length; for example, a 300-byte chunk gives header bytes 4 to 7 of 0,
		// 0, 1, 44.
		cmd[4] = (byte) (value >>> 24);
		cmd[5] = (byte) (value >>> 16);
		cmd[6] = (byte) (value >>>  8);
		cmd[7] = (byte) (value); 

		stream.write(cmd, 0, 8);
		stream.write(b, off, len);
	    }
	}


	public void
	flush()
	    throws IOException
	{
	    stream.flush();
	}
    }
}
