/*
 * Buffers the servlet response body in a 3000-byte ReusableBufferedOutputStream, whose spill
 * events go to the endpoint's listener. The buffer first targets a PendingOutputStream, whose
 * first write commits the response, wraps the socket stream for byte metrics when metrics exist,
 * and retargets the buffer so later writes go straight to that stream. close flushes, closes the
 * connection and points the buffer at a ClosedOutputStream.
 */
package jrun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import jrun.servlet.io.BufferSpillListener;
import jrun.servlet.io.ClosedOutputStream;
import jrun.servlet.io.MetricsOutputStream;
import jrun.servlet.io.ReusableBufferedOutputStream;

final class WebOutputStream extends ServletOutputStream {
	
    private static final byte[] EOL = { (byte)'\r', (byte)'\n' };

    private final WebEndpoint conn;
    final ReusableBufferedOutputStream out;
    private final PendingOutputStream pending;
    private final ClosedOutputStream closed;

    WebOutputStream( WebEndpoint conn, BufferSpillListener spillListener ) {
	out = new ReusableBufferedOutputStream( null, 3000, spillListener );
	pending = new PendingOutputStream();
	closed = new ClosedOutputStream();

	this.conn = conn;
    }

    /**
     * Called from init for each socket; putting pending back in front means the next response
     * again commits on its first write.
     */
    void setOutputStream( OutputStream stream ) {
	pending.setOut( stream );
	out.setOutputStream( pending );
    }
    
    void setBufferSpillListener( BufferSpillListener spillListener ) {
    	out.setBufferSpillListener( spillListener );
    }

    /**
     * Flushing before conn.close lets buffered body bytes, and a commit if none happened yet,
     * reach the socket before the final chunk.
     */
    public void close() throws IOException {
	// flush the buffer
	out.flush();

	// close the connection
	conn.close();

	// further writes go to the final `closed' stream
	out.setOutputStream( closed );
    }
    
    public void flush() throws IOException {
      out.flush();
    }
    
    public void write( byte[] b, int off, int len) throws IOException {
      out.write( b, off, len );	
    }
    
    public void write( int b ) throws IOException {
      out.write( b );	
    }
    
    /**
     * Writes CR LF directly to the buffer.
     */
    public void println() throws IOException {
      out.write( EOL );
    }

    public void print(String s) throws IOException {
	// A null string prints as "null".
	if ( s == null )
	    s="null";
	out.print( s );
    }

    public void println(String s) throws IOException {
	if ( s == null )
	    s="null";
	out.println( s );
    }

    public void print(char c) throws IOException {
	out.write( c );
    }
    
    public int getContentLength() {
      return out.getSize();
    }
	
    // commits the response on first write, then hands the real stream to the buffer
    class PendingOutputStream extends OutputStream {
	OutputStream stream;
	
	void setOut( OutputStream stream ) {
	    this.stream = stream;
	}
	
	public void write( int b ) throws IOException {
	    write( new byte[] { (byte)b }, 0, 1 );
	}

	/**
	 * Commit runs first so status and headers precede the first body byte.
	 */
	public void write( byte[] b, int off, int len) throws IOException {
	    conn.commit();
	    if (conn.metrics != null) {
		stream = new MetricsOutputStream(stream,
						 conn.metrics,
						 conn.bytesOut);
	    }
	    out.setOutputStream( stream );

	    stream.write( b, off, len ); 
	}
	
	public void flush() throws IOException {
	    // The zero-length write makes a flush of an empty body still commit the headers;
	    // afterwards the buffer targets the real stream, so this runs at most once per response.
	    write( new byte[0], 0, 0 );
	    stream.flush();
	}
    }

}
