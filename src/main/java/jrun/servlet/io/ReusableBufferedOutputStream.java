package jrun.servlet.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reusable output stream with a buffer.
 */
public final class ReusableBufferedOutputStream 
{
   private OutputStream out;
   private BufferSpillListener spillListener;
   private boolean closed;

   protected byte[] buf;
   protected int count;
   
   public ReusableBufferedOutputStream(OutputStream out, int size, BufferSpillListener spillListener) 
   {
      if (size <= 0) 
         throw new IllegalArgumentException("Buffer size <= 0");

      this.out = out;
      buf = new byte[size];
      this.spillListener = spillListener;
   }

   public synchronized void setOutputStream(OutputStream out) 
   {
      // Do not flush when the ClosedOutputStream has been set.
      closed = (out instanceof ClosedOutputStream);
      this.out = out;
      count = 0;
   }

   public void setBufferSpillListener(BufferSpillListener spillListener)
   {
      this.spillListener = spillListener;
   }

   /**
    * Writes the specified byte to this buffered output stream.
    */
   public synchronized void write(int b) throws IOException 
   {
      if (count >= buf.length)
         flushBufferAndNotify();
         
      buf[count++] = (byte)b;
   }

   /**
    * Writes all bytes of the specified byte array to this buffered output stream.
    */
   public void write(byte b[]) throws IOException 
   {
      write(b, 0, b.length);
   }

   public synchronized void write(byte b[], int off, int len) throws IOException 
   {
      // Writes at least as large as the buffer go straight through, after flushing, so byte order
      // is kept.
      if (len >= buf.length) {
         // If the requested length is at least as large as the buffer,
         // flush the buffer and write directly to the underlying stream.
         flushBufferAndNotify();
         spilled(len);
         out.write(b, off, len);
         flushed();
         return;
      }

      // Data is never split: if it does not fit in the remaining space the buffer is flushed
      // first.
      if (len > buf.length - count)
         flushBufferAndNotify();

      System.arraycopy(b, off, buf, count, len);
      count += len;
   }

   public synchronized void print(String s) throws IOException
   {
      int len = s.length();
      int off = 0;
      int capacity;
      // Each pass fills the buffer exactly, then writes it whole. Example: an 8-byte buffer
      // holding 3 bytes and a 10-char string copies 5, writes 8, then buffers the last 5.
      while (len-off > (capacity=buf.length-count)) {
         // The deprecated getBytes keeps only the low byte of each char, so this suits single-byte
         // text only.
         s.getBytes(off, off+capacity, buf, count);
         off += capacity;

         spilled(buf.length);
         out.write(buf, 0, buf.length);
         flushed();

         count = 0;
      }

      if (off <len) {
         // Write the rest of string on to the buffer.
         s.getBytes(off, len, buf, count);
         count += len - off;
      }
   }

   public final void println(String s) throws IOException
   {
      print(s);
      write('\r');
      write('\n');
   }

   //****** Internal Methods ****************************************************

   /**
    * Flushes the buffer by writing its contents to the underlying stream
    * and signaling the buffer spill.
    */
   private synchronized void flushBufferAndNotify() throws IOException 
   { 
      if (!closed && count > 0) {
         // Don't bother to flush when writing to the ClosedOutputStream.
         spilled(count);
         out.write(buf, 0, count);
         count = 0;
         flushed();
      }
   }

   protected void spilled(int size)
   {
      if (spillListener != null)
         spillListener.spilled(size);
   }

   protected void flushed()
   {
      if (spillListener != null)
         spillListener.flushed();
  }

   /**
    * Reset the position pointer to 0, without affecting the buffer contents.
    */
   public synchronized void resetBuffer()
   {
      count = 0;
   }

   public synchronized void setBufferSize(int size) 
   {
      // Resizing with buffered data would lose it; the buffer only grows, and never shrinks here.
      if (count > 0)
         throw new IllegalStateException();
    
      if (size > buf.length)
         buf = new byte[size];
   }

   public int getBufferSize() 
   {
      return buf.length;
   }
   
   /**
    * Return the number of bytes currently buffered.
    */
   public int getSize() 
   {
      return count;
   }

   /**
    * Flushes this buffered output stream. This forces any buffered
    * output bytes to be written out to the underlying output stream.
    *
    * @exception IOException if an I/O error occurs.
    */
   public synchronized void flush() throws IOException 
   {
      // Don't bother to flush when writing to the ClosedOutputStream.
      if (!closed)  
         flushBufferAndNotify();

      // The underlying stream is flushed even when closed is set, so a ClosedOutputStream will
      // throw here.
      out.flush();
   }

   /**
    * Flushes, then closes the underlying output stream.
    */
   public void close() throws IOException 
   { 
      // Errors while flushing are ignored so the stream is still closed.
      try { 
         flush(); 
      } catch(IOException e) { 
      }

      out.close();
   }
}
