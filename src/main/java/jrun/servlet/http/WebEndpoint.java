/*
 * Serves one HTTP connection at a time, reusing the same stream objects for each socket that
 * setSocket hands it. On input, readRequest parses the request line and header lines into uri,
 * query, method, protocol and the inherited header container. That parse uses a short socket
 * timeout with per-line retries, and it enforces limits on line length, URL length and header
 * count. On output, commit adds server headers and chooses between a fixed Content-Length and
 * chunked encoding before the inherited commitHeaders runs. Chunk-size lines go out on
 * headerStream when the body buffer spills. close ends any chunked body, drains unread request
 * bytes and decides whether the socket stays open for keep-alive.
 */
package jrun.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;

import jrun.servlet.DenialOfServiceException;
import jrun.servlet.JRunResponse;
import jrun.servlet.ServletConnection;
import jrun.servlet.io.BufferSpillListener;
import jrun.servlet.io.ReusableBufferedOutputStream;

import solberel.logger.Logger;
import solberel.util.Cache;
import solberel.util.IPUtil;
import solberel.util.MultiKeyContainer;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;

public class WebEndpoint extends ServletConnection implements Runnable {
	/**
	 * Socket read timeout in milliseconds while headers are read on a non-secure connection;
	 * _readHeaderLine retries after each expiry, so this bounds only one blocking read, not the
	 * whole header read.
	 */
	private static final int INITIAL_TIMEOUT = 1000;

	// request
	protected Socket socket;
	
	public static final String serverDesc = "JRun Web Server";
	
	private String uri;
	
	private String query;
	private String method;
	private String protocol;
	/**
	 * Cleared by readRequest unless the request asks for keep-alive, and by writeHeader and a
	 * failed close; close shuts the socket whenever this is false.
	 */
	private boolean keepAlive;
	
	private final WebService ws;
	
	// input
	private final WebInputStream webIn;
	
	// output
	private final WebOutputStream webOut;
	/**
	 * Writes the status line, headers and chunk framing straight to the socket, apart from the
	 * body buffer in webOut, so chunk-size lines can be placed around spilled body blocks.
	 */
	private final ReusableBufferedOutputStream headerStream;
	
	private static final byte[] HTTP10 = "HTTP/1.0 ".getBytes();
	private static final byte[] HTTP11 = "HTTP/1.1 ".getBytes();
	
	private static final String strHTTP11 = "HTTP/1.1";
	private static final String strHTTP10 = "HTTP/1.0";
	
	private static final byte[] COLON = ": ".getBytes();
	private String serverName;

	private byte[] header;
	protected final Logger logger;
	private final int timeout;
	private BufferSpillListener spillListener;

	private boolean chunked = false;

	/**
	 * Bytes consumed by the request line and header lines, including line endings; handed to
	 * webIn.setHeaderLength once all headers are read.
	 */
	private int totalHeaderLength;

	private boolean chunkedDataWritten = false;

	private String remoteAddr;

	private String remoteHost;

	private Integer remotePort;

	// bytes of a header line already read when a header read timed out
	private byte[] partialLine;

	/**
	 * Count of valid bytes at the start of partialLine.
	 */
	private int partialLength;

	/**
	 * Streams and buffers are built once and reused for every socket; the header stream has no
	 * target until init connects it.
	 */
	public WebEndpoint( WebService ws, int timeout ) throws IOException {
		super( ws.getMetrics(), ws.getInputMetricIndex(), ws.getOutputMetricIndex() );
		
		this.ws = ws;
		this.logger = ws.getLogger();
		
		this.webIn = new WebInputStream( this );
		
		super.setInputStream( this.webIn );
		
		this.spillListener = new BufferSpillListenerImpl();

		this.webOut = new WebOutputStream( this, spillListener );
		
		this.header = new byte[500];
		
		this.timeout = timeout;
		
		this.headerStream = new ReusableBufferedOutputStream( null, 1500, null );
	}

	final void setKeepalive( boolean useit ) {
		this.keepAlive = useit;
	}

	final boolean getKeepalive() {
		return keepAlive;
	}

	/**
	 * init must run before any read or write, because it points every stream at the new socket.
	 */
	final void setSocket( Socket socket ) throws IOException {
		this.socket = socket;
		this.init();
	}

	final Socket getSocket() {
		return socket;
	}

	/**
	 * Clearing committed and the chunk flags lets a reused endpoint start a fresh response;
	 * setBufferSize and resetBuffer throw while committed is still set.
	 */
	protected void init() throws IOException {
		this.dosException = null;
		
		this.uri = "";

		OutputStream socketOut = socket.getOutputStream();

		this.headerStream.setOutputStream( socketOut );
		this.webOut.setOutputStream( socketOut );
		this.webIn.setInputStream( socket.getInputStream() );
		
		this.committed = false;
		this.chunked = false;
		this.chunkedDataWritten = false;
	}

	/**
	 * Order matters: webIn.reset drops any read limit left from the previous request so header
	 * lines can be read, and the content-length limit is set only after the headers are parsed.
	 */
	protected void readRequest() throws IOException {
		this.init();
		
		super.readRequest();

		// reset things to allow reuse
		serverName = null;
		
		webIn.reset();
		this.setInputStream( webIn );
	
		try {
			readRequest( this.headersIn );
		} catch ( DenialOfServiceException e ) {
			// Stored rather than thrown, so keep-alive and the body limit below are still settled
			// for this request.
			this.dosException = e;
		}
		
		// Example: keepAlive true with a Connection header of "close", or with none at all, ends
		// as false.
		if ( keepAlive &&
			 !"keep-alive".equalsIgnoreCase( getHeader( "Connection" ) )  ) {
			keepAlive = false;
		}

		int contentLength = this.getContentLength(); 
		// A length of zero or below, such as a negative value, gives the body a limit of 0 bytes.
		if ( contentLength > 0 ) {
			webIn.setContentLength( contentLength );
		} else {
			webIn.setContentLength( 0 );
		}
			
		// need to reset the output buffer size back to the default
		// since it may have changed from a previous call
		this.setBufferSize( 3000 );
	}
	
	/**
	 * Maps a virtual path to a disk path by the longest matching prefix in ws.vpaths, whose
	 * parallel entry in ws.rpaths replaces it. Example: prefixes "/webapps" and "/webapps/foo",
	 * path "/webapps/foo/a.html" gives the second rpath plus "/a.html". With no match, null is
	 * returned. Results are cached, up to 50 entries.
	 */
	private final Cache realpathCache = new Cache( 50 ) {
		protected Object fetch( Object pathObject ) {
			// /webapps/foo... should match /webapps=...
			String path = (String)pathObject;

			int lastLength=0;
			String realPath = null;

			for ( int i=0; i < ws.vpaths.size() ; i++ ) {
				String prefix = (String)ws.vpaths.elementAt(i);
				// The strict comparison means that, of two equal-length matching prefixes, the
				// first listed wins.
				if (prefix.length() > lastLength && path.startsWith(prefix)) {

					lastLength = prefix.length();
					realPath = (String)ws.rpaths.elementAt(i) + path.substring(lastLength);
				}
			}

			if ( realPath != null ) {
				try {
					return new File(realPath).getCanonicalPath();
				} catch ( IOException e ) {
					if ( ws.getLogger().isErrorEnabled() ) {
						ws.getLogger().logError( realPath, e );
					}
					
					// If canonicalizing fails, the joined path is returned as built rather than
					// dropped.
					return realPath;
				}
			}
			
			return realPath;
		}
	};

	public final String getRealPath( String path ) {
		// A null path is looked up as "/".
		return (String) realpathCache.get( (path==null ? "/" : path) );
	}
	
	public final void closeInputStream() throws IOException {
		webIn.readRemaining();
	}
	
	// dont override close
	public final void close() throws IOException {	
		
		// Writes the final chunk, then drains the request body so the next request on a kept-alive
		// socket starts at its request line; a failure here means the peer is gone, so keep-alive
		// is dropped.
		try {
			writeLastChunkIfRequired();
			if ( this.getContentLength() > 0 ) {
				webIn.readRemaining();
			}
		} catch ( IOException ioe ) {
			// don't read the rest of the input.
			// the socket closed before we were finished
			keepAlive = false;
			return;
		} finally {
			// Equivalent to: close when keepAlive is false, or when no Content-Length header is
			// present and the protocol is HTTP/1.0. The early return in the catch still passes
			// through here with keepAlive false, so the socket is closed.
			if ( !keepAlive ||
					keepAlive 
					&&
					(
						!containsHeader( "Content-Length" ) 
						&& 
						getProtocol().equals( "HTTP/1.0" )
					)
			) {
				// we dont have a content-length and we 
				// are HTTP/1.0 so we have to close the socket to
				// signal EOF -- even if keepAlive was set to true
				if ( socket != null ) {
					this.socket.close();
				}
				
				// Nulling the field keeps forceClose and a later close from closing the socket a
				// second time.
				socket = null;
				
			}
	
			// reset the buffer in case the pending inputstream was used
			// or when the socket is going to close on us
			in.resetBuffer();
		}
	}

	void forceClose() throws IOException {
		if ( socket != null ) {
			this.socket.close();
		}
		
		socket = null;
	}
	
	/**
	 * Clears the lazily cached values behind getRemoteAddr, getRemoteHost and getServerPort so
	 * they are read again from the next socket.
	 */
	public void resetState() {
		remoteAddr = null;
		remoteHost = null;
		remotePort = null;
	}
	
	/**
	 * The zero-size chunk line ends the chunked body; writeChunkSize also ends the previous
	 * chunk's data first, and the extra CRLF closes the empty trailer. Write errors are ignored.
	 */
	private void writeLastChunkIfRequired() {
		if ( this.chunked &&
				!this.containsHeader( "Content-Length" ) 
		) {
			writeChunkSize(0);
			try {
				headerStream.print( "\r\n" );
				headerStream.flush();
			} catch ( IOException e ) {				
			}
		}
	}

	/**
	 * Cached until the next readRequest. Example: Host "example.com:8080" gives "example.com", and
	 * "[::1]:8080" resolves as IPv6, so everything through ']' is kept, giving "[::1]". With no
	 * Host header, the local host name is used, or the socket's local address name if that lookup
	 * fails.
	 */
	public final String getServerName() {
		if ( serverName == null ) {
			String host = (String)this.headersIn.get( "host" );
			
			if ( host != null ) {
				try {
					// Most common case .. the calling client is IPv4
					int portIndex = host.lastIndexOf( ':' );
					String addr = portIndex < 0 ? host : host.substring( 0, portIndex );
					// For a name rather than a literal address this may perform a DNS lookup; any
					// failure falls to the catch below.
					InetAddress address = InetAddress.getByName( addr );
					if ( IPUtil.isIPv6Address( address ) ) {
						// IPv6 literal: keep the bracketed address, drop the port
						int lastIndex = host.lastIndexOf( ']' );
						String hostAddr = host.substring( 0, lastIndex+1 );
						serverName = hostAddr;
					} else {
						int n = host.indexOf(':');
						if (n < 0) {
							serverName = host;
						} else {
							serverName = host.substring(0, n);
						}
					}
				} catch ( Exception e ) {
					// A name the server cannot resolve is still the name the client asked for.
					int n = host.indexOf(':');
					serverName = (n < 0) ? host : host.substring(0, n);
				}
			} else {
				try {
					serverName = InetAddress.getLocalHost().getHostName();
				} catch ( UnknownHostException e ) {
					serverName = socket.getLocalAddress().getHostName();
				}
			}
		}
		return serverName;
	}
	
	public final int getServerPort() {
		// The socket's local port is cached in remotePort until resetState clears it.
		if ( remotePort != null ) {
			return remotePort.intValue();
		} else {
			remotePort = new Integer( socket.getLocalPort() );
			return remotePort.intValue();
		}
	}

	public final String getRemoteAddr() {
		if ( remoteAddr != null ) {
			return remoteAddr;
		} else {
			InetAddress inetAddress = socket.getInetAddress();
			remoteAddr = inetAddress.getHostAddress();
			return remoteAddr;
		}
	}

	public final String getRemoteHost() {
		if ( remoteHost != null ) {
			return remoteHost;
		} else {
			InetAddress address = socket.getInetAddress();
			remoteHost = address.getHostName(); // could be DNS lookup
			return remoteHost;
		}
	}
	
	public boolean isSecure() {
		return false;
	}
	
	/**
	 * Reads one line, ending at LF with an optional preceding CR, and marks the stream before each
	 * read. The finally block then rewinds and skips exactly the line and its ending, leaving any
	 * further bytes for the next call, so the stream must support mark and reset. Example: one
	 * read returns "GET / HTTP/1.1\r\nHost..."; '\n' is at 15, so headerLength is 14, and 14 plus
	 * 2 bytes are consumed.
	 */
	private String readHeaderLine(int maxHeaderLength) throws IOException, DenialOfServiceException {
		byte[] buf = new byte[512];
		InputStream in = this.getIn();
		int headerLength = 0;
		int totalRead = 0;
		if ( partialLine != null ) {
			buf = partialLine;
			totalRead = partialLength;
			partialLine = null;
		}
		boolean endOfLine = false;
		boolean crlf = false;
		int lastmark=0;
		try {
			while (!endOfLine) {
				int read = 0;
				if ( totalRead >= buf.length ) {
					// Doubles the buffer when it is full: 512, then 1024, then 2048.
					byte[] newBuf = new byte[buf.length << 1];
					System.arraycopy( buf, 0, newBuf, 0, totalRead );
					buf=newBuf;
				}

				lastmark = totalRead;
				in.mark( buf.length - totalRead );
				read = in.read( buf, totalRead, buf.length - totalRead );
				
				// At end of stream the bytes read so far are returned without a line ending; an
				// empty result ends header parsing in readRestOfHeaders.
				if ( read == -1 ) break;
				
				totalRead += read;
				
				// Starting at headerLength skips bytes already scanned, since after a read without
				// a newline headerLength equals the earlier totalRead.
				for (int i=headerLength; i < totalRead; i++) {
					if ( buf[i] != '\n' ) continue;
					endOfLine = true;
					headerLength = i;
					if ( i != 0 && buf[i-1] == '\r' ) {
						crlf = true;
						headerLength--;
					}
					break;
				}
		
				if ( !endOfLine ) {
					headerLength = totalRead;
				}
	
				// Checked on every pass, so an unterminated line is rejected as soon as it grows
				// past the limit, not only once it ends.
				if ( headerLength > maxHeaderLength ) {
					throw new DenialOfServiceException ( DenialOfServiceException.HEADER_LENGTH_TOO_LARGE );
				}
			}
		} catch ( InterruptedIOException iex ) {
			// keep the bytes already read so the retry continues the same line
			partialLine = buf;
			partialLength = totalRead;
			// With headerLength equal to lastmark, the finally block skips nothing past the mark,
			// and subtracting lastmark cancels the addition there. The kept bytes are counted
			// once, when the retry completes the whole line.
			headerLength = lastmark;
			totalHeaderLength -= lastmark;
			throw iex;
		} finally {
			// rewind to the last mark and consume only the header line itself
			in.reset();
			in.skip( headerLength - lastmark );

			totalHeaderLength += headerLength;
			if ( endOfLine ) {
				int eolLength = (crlf ? 2 : 1);
				in.skip( eolLength );
				
				totalHeaderLength += eolLength;
			}
		}
		return new String(buf, 0, headerLength);
	}

	/**
	 * Retries readHeaderLine after each socket timeout until the configured timeout has passed
	 * since the first attempt or the thread is interrupted. partialLine lets each retry continue
	 * the same line. Example: with a timeout of 30000 and INITIAL_TIMEOUT of 1000, a stalled line
	 * gets roughly 30 attempts.
	 */
	private String _readHeaderLine() throws IOException, DenialOfServiceException {
		long now = System.currentTimeMillis();
		long expire = now + timeout;
		String header = null;

		while ( true ) {
			try {
				header = readHeaderLine( ws.getMaxHeaderLength() );

				return header;
			} catch ( InterruptedIOException iex ) {
				now = System.currentTimeMillis();
				if ( now < expire && 
					 !Thread.currentThread().isInterrupted() ) {
					continue;
				}
				
				throw iex;
			}
		}
	}

	public final String getHeader( String h ) {
		// e.g. foo_bar -> 'HTTP_FOO_BAR' (see defn of CGI spec.)
		// we replace all '_' with '-' and see if we have a header
		// named "FOO-BAR".

		String s = (String) headersIn.get( h );

		// Example: "http_user_agent" is not found as is, so the "http_" prefix is dropped, matched
		// without regard to case, and "user-agent" is tried instead.
		if ( s == null && h.indexOf('_') != -1 ) {
			if (h.regionMatches(true, 0, "http_", 0, 5) ) {
				h = h.substring(5);
			}

			s = (String) headersIn.get( h.replace('_','-') );
		}

		return s;
	}

	public final Enumeration getHeaderNames() {
		return headersIn.keys();
	}

	public final Enumeration getHeaders( String key ) {
		// An absent header yields an empty enumeration, never null.
		String [] array = headersIn.getAll( key );
		if ( array != null ) {
			return new ObjectArrayEnumeration (array);
		} else {
			return new ObjectArrayEnumeration (new String[0]);
		}
	}

	/**
	 * Headers are read under the short timeout, and the remote address, host name and local port
	 * are then cached eagerly; the host name may need a DNS lookup. The configured timeout is
	 * restored last, for reading the body.
	 */
	final void readRequest( MultiKeyContainer headersIn ) throws IOException, DenialOfServiceException {
		if ( this.isSecure() ) {
			// hack for SSL because of the wrap/unwrap/filtering stuff
			// we may actually wrapping up most of the request in multiple
			// wrapped packets, so an timeout in http may be improperly 
			// handled at the SSL layer.
			socket.setSoTimeout( 0 );
		} else {
			socket.setSoTimeout( INITIAL_TIMEOUT );
		}		
		
		totalHeaderLength=0;
		partialLine = null;
		
		readFirstHeader();
		readRestOfHeaders( headersIn );
		
		webIn.setHeaderLength( totalHeaderLength );
		
		this.getRemoteAddr();
		this.getRemoteHost();
		this.getServerPort();
		
		socket.setSoTimeout( timeout );
	}

	/**
	 * Example: "GET /a/b?x=1 HTTP/1.1" gives method "GET", uri "/a/b", query "x=1" and protocol
	 * "HTTP/1.1". A line lacking either space throws IOException.
	 */
	private void readFirstHeader() throws IOException, DenialOfServiceException {
		String header = _readHeaderLine();
		int i, j = 0;

		i = header.indexOf( ' ' );
		if ( i == -1 ) {
			throw new IOException( RB.getString( this, "WebEndpoint.NoMethodFound" ) );
		}
		method = header.substring( 0, i );

		j = i + 1;
		i = header.indexOf( ' ', j );

		if ( i == -1 ) {
			throw new IOException( RB.getString( this, "WebEndpoint.NoURIFound" ));
		}
		uri = header.substring( j, i );

		// The length check runs before the query is split off, so the query string counts toward
		// the URL limit.
		if ( uri.length() > ws.getMaxUrlLength() ) {
			throw new DenialOfServiceException( DenialOfServiceException.URL_LENGTH_TOO_LARGE );
		}

		// we assume everything from here to the end of the header line is the protocol.
		protocol = header.substring( i + 1 );
		
		// Splits at the first '?'; "/p?" gives uri "/p" and an empty query, while no '?' leaves
		// query null.
		i = uri.indexOf("?");

		if ( i != -1 ) {
			query = uri.substring( i + 1 );
			uri=uri.substring( 0, i );
		} else {
			query = null;
		}
		

	}

	private void readRestOfHeaders( MultiKeyContainer headersIn ) throws IOException, DenialOfServiceException {
		for ( int i=1 ; true; i++ ) {
			String header = _readHeaderLine();

			// The blank line ending the headers returns before the count check, so it never counts
			// toward the limit.
			if ( header.length() == 0 ) {
				return;
			}

			parseHeader( header, headersIn );

			// The count includes lines without a colon, which are skipped. The limit is checked
			// after parsing, so the line that reaches the limit still throws
			// REQUEST_ENTITY_TOO_LARGE.
			if ( i >= ws.getMaxNoOfHeader() ) {
				throw new DenialOfServiceException( DenialOfServiceException.REQUEST_ENTITY_TOO_LARGE );
			}
		}
	}

	/**
	 * A line with no colon is skipped. The name is kept as written and the value trimmed: "X-A:  b
	 * " adds "X-A" with "b". Repeated names are all added and can be read back through getHeaders.
	 */
	private void parseHeader( String header, MultiKeyContainer headersIn ) {
		int i = header.indexOf( ':' );
		
		if ( i == -1 ) { 
			return;
		}

		String name  = header.substring( 0, i );
		String value = header.substring( i + 1 );

		headersIn.add( name, value.trim() );
	}
	public final String getRequestURI() {
		return uri;
	}
	
	public final String getQueryString() {
		return query;
	}

	public final String getMethod() {
		return method;
	}

	public final String getProtocol() {
		return protocol;
	}

	public String getScheme() {
		return "http";
	}

	public final String getAuthType() {
		return null;
	}

	public final String getRemoteUser() {
		return null;
	}

	/*** OUTPUT METHODS BELOW ***/

	public final void writeStatus( int status, String reason ) throws IOException {
		// HTTP/1.1 is written only for chunked or range responses; otherwise the status line says
		// HTTP/1.0 whatever the client sent.
		if ( chunked || isRangeResponse ) {
			headerStream.write( HTTP11 );
		} else {
			headerStream.write( HTTP10 );
		}

		// Either branch leaves a status code followed by one space, such as "200 " or "404 ".
		if ( status == 200 )
			headerStream.print( "200 " );
		else {
			headerStream.print( Integer.toString( status, 10 ) );
			headerStream.write( ' ' );
		}

		headerStream.println( reason );
	}

	public final void writeHeader( String h, String v ) throws IOException {
		// The identity test is a quick path for the literal; equalsIgnoreCase catches other
		// spellings. Any value other than keep-alive turns keep-alive off for the close that
		// follows.
		if ( h == "Connection" || h.equalsIgnoreCase("Connection") ) {
			if ( !v.equalsIgnoreCase("keep-alive") ) {
				keepAlive = false;
			}
			
			// Same rule as in close: the value becomes "close" when the socket will be closed
			// after this response.
			if ( !keepAlive ||
				  keepAlive 
				  &&
				  (
				  	!containsHeader("Content-Length")
				  	&&
				  	getProtocol().equals( "HTTP/1.0" )
				  )
			) {
				v="close";
			}
			
		}

		headerStream.print( h );
		headerStream.write( COLON );
		headerStream.println( v );
	}

	/**
	 * Headers are written only while uncommitted; later calls just return the body stream.
	 * markChunkedIfRequired must run before commitHeaders so its Content-Length or
	 * Transfer-Encoding header is included, and the empty line ends the header block.
	 */
	public final ServletOutputStream commit() throws IOException {
		if ( !committed ) {
			// add server stuff to the headers, e.g. 'Server'
			setHeader( "Server", serverDesc );
			setHeader( "Date", formatDateHeader( System.currentTimeMillis() ) );
			setHeader( "Connection", (keepAlive) ? "keep-alive" : "close" );
			markChunkedIfRequired();
	
			super.commitHeaders();
	
			headerStream.println( "" );		
			headerStream.flush();
		}
		
		return webOut;
	}

	/**
	 * Responses with status 1xx, 204 or 304 get Content-Length 0. Otherwise chunking is chosen
	 * only if it is enabled, no Content-Length is set and the request protocol is exactly
	 * "HTTP/1.1".
	 */
	private void markChunkedIfRequired() {
		// no entity can follow theses responses
		if ( status>=100 && status<200 || status == 204 || status == 304 ) {
			// make sure there is no body
			setIntHeader( "Content-Length", 0 );
		} else if ( ws.isChunkedEncoding() && 
		             !containsHeader( "Content-Length" ) &&
		             this.getProtocol().equals( strHTTP11 ) ) {
			chunked = true;
			setHeader( "Transfer-Encoding", "chunked" );
		}
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return webOut;
	}

	public void flushBuffer() throws IOException {
		webOut.flush();
	}

	public void setBufferSize( int size ) {
		// readRequest calls this after init has cleared committed, so its reset to 3000 does not
		// throw.
		if ( committed ) {
			throw new IllegalStateException( RB.getString( JRunResponse.class, "JRunResponse.Committed" ) );
		}

		webOut.out.setBufferSize( size );
	}

	public int getBufferSize() {
		return webOut.out.getBufferSize();
	}

	public void resetBuffer() {
		if ( committed ) {
			throw new IllegalStateException( RB.getString( JRunResponse.class, "JRunResponse.Committed" ) );
		}

		webOut.out.resetBuffer();

	}

	public final void run() {
		throw new IllegalStateException( "WebEndpoint.run() should never be called" );
	}
	
	
	/**
	 * Commits first if needed; otherwise, after earlier chunk data, writes a line break to end
	 * that data. The size is written in hex, so 3000 becomes "bb8". Write errors are ignored.
	 */
	private void writeChunkSize(int size) {
		try {
			if ( !committed ) {
				this.commit();
			} else if ( chunkedDataWritten ) {
				headerStream.println( "" );
			}
									
			headerStream.println( Integer.toHexString( size ) );
			chunkedDataWritten = true;
			headerStream.flush();
		} catch ( IOException e ) {
		}
	}		
	
	/**
	 * Called by webOut's buffer when it spills. At the first spill before commit it can switch the
	 * response to chunked, then writes a size line for the spilled bytes. A Content-Length header
	 * turns this off entirely.
	 */
	class BufferSpillListenerImpl implements BufferSpillListener {
		
		public void spilled( int bufferSize ) {
			
			if ( WebEndpoint.this.containsHeader("Content-Length") ) {
				// Content-Length is set, so no chunking
				return;
			}
			
			if ( !WebEndpoint.this.committed && 
				  WebEndpoint.this.ws.isChunkedEncoding() &&
				  WebEndpoint.this.getProtocol().equals(strHTTP11) ) {
				WebEndpoint.this.chunked = true;
			}
			
			if ( WebEndpoint.this.chunked ) {
				writeChunkSize( bufferSize );		
			}			
		}
		
		public void flushed() {}
	}
	
}
