/*
 * Logs metrics on a repeating timer that the service drives. start sets the running flag and
 * schedules this runnable. Each run expands the format over a fresh metrics snapshot and then
 * schedules itself again. stop clears the flag and unschedules it. start uses the service when the
 * frequency is positive, and run uses the logger, service and format, so all of them are set
 * beforehand.
 */
package solberel.logger;

import java.util.Date;
import java.util.Properties;

import solberel.kernel.ServiceAdapter;
import solberel.metrics.Metrics;
import solberel.util.PropertiesUtil;

/**
 * Writes the server's metrics to the log every few seconds, through the metrics format.
 */
class MetricsLogger implements Runnable
{
  private Logger logger;
  private ServiceAdapter service;
  private int logFrequency;
  private String format;
  private boolean running;

  public void setLogger( Logger logger )
  {
    this.logger = logger;
  }

  public void setServiceAdapter( ServiceAdapter service )
  {
    this.service = service;
  }

  public void setLogFrequency( int sec )
  {
    this.logFrequency = sec;
  }

  public void setFormat( String format )
  {
    this.format = format;
  }

  public void start() throws Exception
  {
    running = true;
    schedule();
  }

  public void stop() throws Exception
  {
    running = false;
    service.unscheduleRunnable( this );
  }

  public void run()
  {
    // Stops a run that was already queued when stop was called.
    if( !running )
      return;
    Metrics metrics = service.createMetrics();
    if( metrics != null && format != null )
    {
      Properties props = metrics.createProperties( metrics.getSnapshot() );
      logger.logMetrics( PropertiesUtil.expandDynamicVariables( format, new Date(), props ) );
    }
    try
    {
      schedule();
    }
    catch( Exception ex )
    {
      logger.logError( ex );
    }
  }

  private void schedule() throws Exception
  {
    // A frequency of zero or less schedules nothing, which ends the cycle. A frequency of 5
    // seconds becomes 5000 ms.
    if( logFrequency > 0 )
      service.scheduleRunnable( this, logFrequency * 1000L );
  }
}
