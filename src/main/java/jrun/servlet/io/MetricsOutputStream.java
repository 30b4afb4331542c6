/*
 * Passes bytes through to the wrapped stream, and after each write returns, adds the number of
 * bytes written to the metric identified by bytesOut.
 */
package jrun.servlet.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import solberel.metrics.Metrics;

public class MetricsOutputStream extends FilterOutputStream {
    private final Metrics metrics;
    private final int bytesOut;

    public MetricsOutputStream(OutputStream out, Metrics metrics,
                               int bytesOut) {
        super(out);
        this.metrics = metrics;
        this.bytesOut = bytesOut;
    }

    void update(int len) {
        metrics.updateMetric(bytesOut, len);
    }

    public void write(int b) throws IOException {
        out.write(b);
        update(1);
    }

    /**
     * Replaces FilterOutputStream's byte-by-byte loop, so the range goes out in one call and is
     * counted once as len.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        update(len);
    }
}
