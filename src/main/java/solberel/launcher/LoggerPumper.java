package solberel.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import solberel.logger.Logger;

/**
 * Reads entire lines from an InputStream and writes them to
 * to a Logger object.
 */
class LoggerPumper implements Runnable {
	private static final int SLEEP = 5;
	private BufferedReader reader;
	private Logger logger;

	/**
   * Creates a new <code>LoggerPumper</code> instance.
   * @param is an <code>InputStream</code> to read from.
   * @param logger the <code>Logger</code> to write to.
   */
    public LoggerPumper( InputStream is, Logger logger ) {
		reader = new BufferedReader( new InputStreamReader( is ) );
		this.logger = logger;
    }

    /**
   * Reads strings from the stream and writes them to the <code>Logger</code>.
   * @see java.lang.Runnable#run
   */
    public void run() {
		try {
	    String str = null;
	    while ( (str = reader.readLine()) != null ) {
				logger.logInfo( str );
				try {
					// Adds at least 5 ms per line, so a burst of output drains slowly.
					Thread.sleep( SLEEP );  // pause briefly between lines
				}
				catch (InterruptedException ie) {
				}
	    }
		}
		catch (IOException ioe) {
      // stream failed; stop pumping
		}
    }

}
