package jrun.servlet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

import jrun.servlet.io.ReusableBufferedInputStream;

/**
 * The buffered request stream of a connection. It supports mark, reset and skip, which the header
 * reader and the re-reading of form bodies need. The bytes taken from the connection are counted
 * into its bytesIn metric when metrics are kept.
 */
public final class ServletIn extends ServletInputStream
{
    private final ReusableBufferedInputStream in;
    private final CountingInputStream source;

    public ServletIn (InputStream in, ServletConnection conn)
    {
        // Counting sits under the buffer, so bytes count as they leave the connection, including
        // any buffered but never consumed.
        source = new CountingInputStream (in, conn);
        this.in = new ReusableBufferedInputStream (source);
    }

    public void setInputStream (InputStream newIn)
    {
        // Both layers are rebound, so the buffer keeps reading through the same counter from the
        // new stream.
        source.setInputStream (newIn);
        in.setInputStream (source);
    }

    /**
     * Drops whatever is buffered, so nothing of this request is seen by the next.
     */
    public void resetBuffer ()
    {
        in.resetBuffer ();
    }

    public int read () throws IOException
    {
        return in.read ();
    }

    public int read (byte[] b, int off, int len) throws IOException
    {
        return in.read (b, off, len);
    }

    public long skip (long n) throws IOException
    {
        return in.skip (n);
    }

    public int available () throws IOException
    {
        return in.available ();
    }

    public boolean markSupported ()
    {
        return true;
    }

    public void mark (int readlimit)
    {
        in.mark (readlimit);
    }

    public void reset () throws IOException
    {
        in.reset ();
    }

    private static final class CountingInputStream extends FilterInputStream
    {
        private final ServletConnection conn;

        CountingInputStream (InputStream in, ServletConnection conn)
        {
            super (in);
            this.conn = conn;
        }

        void setInputStream (InputStream in)
        {
            this.in = in;
        }

        public int read () throws IOException
        {
            int b = in.read ();
            if (b != -1)
                count (1);
            return b;
        }

        public int read (byte[] b, int off, int len) throws IOException
        {
            int n = in.read (b, off, len);
            // n is -1 at end of stream; count ignores values below 1, so nothing is subtracted.
            count (n);
            return n;
        }

        private void count (int n)
        {
            // metrics is null when metrics are not kept; then nothing is counted.
            if (n > 0 && conn.metrics != null)
                conn.metrics.updateMetric (conn.bytesIn, n);
        }
    }
}
