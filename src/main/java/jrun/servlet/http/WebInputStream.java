package jrun.servlet.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import solberel.util.Trace;

/**
 * Limits body reads to a byte budget so keep-alive requests do not read into the next request.
 */
final class WebInputStream extends FilterInputStream {
 // specifies whether we are tracking reads
 private boolean trackingReads;

 private int left=0;

 private WebEndpoint endPoint;

 WebInputStream( WebEndpoint endPoint ) {
  super(null);
  this.endPoint = endPoint;
 }

 public void setInputStream(InputStream in) {
  this.in = in;
 }

 public void setContentLength(int clen) {
  trackingReads=true;
  // The content length adds to the header length already counted by setHeaderLength, since the
  // budget also covers the header bytes.
  left+=clen;
  if ( Trace.servlet ) Trace.trace( "Limiting InputStream read to " + left + "bytes." );
 }
 
 public void setHeaderLength(int headerLen) {
  left+=headerLen;
 }

 public void reset() {
  trackingReads=false;
  left=0;
 }

 public int read() throws IOException {
  if ( trackingReads && left <= 0 ) {
   return -1;
  }

  int read = in.read();
  if ( read != -1 )
   left--;
  return read;
 }

 public int read(byte[] b, int off, int len) throws IOException {
  if ( trackingReads && left <= 0 ) {
   return -1;
  }
  if ( trackingReads && len > left ) {
   len = left;
  }
  int read = in.read( b, off, len );
  if ( read != -1 )
   left -= read;
  return read;
 }

 public void readRemaining() throws IOException {
  int skipped=0;
  long toSkip=left;
  int tries = 10;


  if ( Trace.servlet ) Trace.trace( "Skipping " + left + " unread bytes." );

  // if we don't have keep alive then the socket will close on the WebEndpoint
  // therefore we have to read all the remaining data that the input stream is holding
  // this is also true if we run into a socket read timeout.
  int avail = available();
  // Without keep-alive, all buffered input is drained, not just the declared body.
  if ( !endPoint.getKeepalive() && left < avail ) {
   left = avail;
   toSkip=left;
  }

  if ( trackingReads && left>0 ) {
   // Gives up after 10 skips, so a slow peer may leave bytes unread.
   while ( toSkip>0 && tries>0 ) {
    long n = skip(toSkip);
    skipped += n;
    toSkip-=n;
    tries--;
   }
  }

  if ( Trace.servlet ) Trace.trace( "Skipped " + skipped + " unread bytes." );

  left=0;
 }
}
