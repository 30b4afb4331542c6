/*
 * Adapts character output to a servlet byte stream. Char arrays are narrowed to their low eight
 * bits and sent through a reusable 8192-byte buffer, while strings go through the stream's own
 * print.
 */
package jrun.servlet.io;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletOutputStream;

public final class ByteWriter extends Writer {
    private final ServletOutputStream out;
    private final byte[] bb;

    public ByteWriter(ServletOutputStream out) {
        this.out = out;
        this.bb = new byte[8192];
    }

    public void write(int c) throws IOException {
        out.write(c);
    }

    public void write(char[] cbuf, int off, int len)
        throws IOException {
        int bblen = bb.length;
        int pos = off + len;
        int i = off, j = 0;
        while (i < pos) {
            while (i < pos && j < bblen) {
                // The cast keeps only the low byte, so a char of 0x0141 is written as 0x41.
                bb[j++] = (byte)cbuf[i++];
            }
            // Each pass sends at most bblen bytes, so a 20000-char array goes out as 8192, 8192
            // and 3616 bytes.
            out.write(bb, 0, j);
            j = 0;
        }
    }

    public void write(String str) throws IOException {
        out.print(str);
    }

    public void write(String str, int off, int len) throws IOException {
        out.print(str.substring(off, off + len));
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Closing leaves the underlying stream open.
     */
    public void close() throws IOException {
    }
}
