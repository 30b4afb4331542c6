/*
 * Management interface for the logger service, covering the per-level enable flags, the logging
 * calls for each level, metrics frequency and format, the main and access message formats, handler
 * flushing and access to the underlying Logger. In LoggerService the enable flags are static, so
 * toggling one through any instance changes filtering for all of them.
 */
package solberel.logger;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * This MBean interface is used by LoggerService implementations.
 *
 */
public interface LoggerServiceMBean
  extends ConfigurableServicePartitionMBean
{
  public boolean isErrorEnabled();
  public void setErrorEnabled( boolean enable );
  public boolean isWarningEnabled();
  public void setWarningEnabled( boolean enable );
  public boolean isInfoEnabled();
  public void setInfoEnabled( boolean enable );
  public boolean isDebugEnabled();
  public void setDebugEnabled( boolean enable );
  public boolean isMetricsEnabled();
  public void setMetricsEnabled( boolean enable );
  public boolean isUserEnabled();
  public void setUserEnabled( boolean enable );
  public void setAccessEnabled( boolean enable );
  public boolean isAccessEnabled();

  public void logError( String msg );
  public void logError( Throwable throwable );
  public void logError( String msg, Throwable throwable );
  public void logWarning( String msg );
  public void logWarning( Throwable throwable );
  public void logWarning( String msg, Throwable throwable );
  public void logInfo( String msg );
  public void logInfo( String msg, Throwable throwable );
  public void logDebug( String msg );
  public void logDebug( String msg, Throwable throwable );
  public void logUser( String msg );
  public void logUser( String msg, Throwable throwable );
  public void logMetrics( String msg );
  public void logAccess( String msg );

  /**
   * LoggerService reads these once, when start creates its metrics logger.
   */
  public void setMetricsLogFrequency( int sec );
  public int getMetricsLogFrequency();
  public void setMetricsFormat( String format );
  public String getMetricsFormat();

  public void flush();

  public void setFormat( String format );
  public String getAccessFormat();
        public void setAccessFormat( String format );
  public String getFormat();
  /**
   * LoggerService returns itself here.
   */
  public Logger getLoggerService();
}
