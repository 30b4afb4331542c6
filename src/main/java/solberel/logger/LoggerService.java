/*
 * Filters log calls by level and hands each accepted event to an ordered list of handlers. Each
 * logX method checks its level flag, wraps the message in a LogEvent and passes it to log. log
 * stamps the current format on the event, and the access format on access events, before offering
 * it to the handlers in order. Handlers come from addLogEventHandler or from start, which
 * initialises and starts every LogEventHandlerMBean among the partition's services. start also
 * launches a MetricsLogger when metrics logging is on, and stop shuts it down.
 */
package solberel.logger;

import java.util.ArrayList;
import java.util.Iterator;

import solberel.kernel.ConfigurableServicePartition;

/**
 * This service is used to log messages to various handlers.
 *
 */
public class LoggerService extends ConfigurableServicePartition implements Logger
{

  /**
   * The level flags are static, so a setter called on any instance changes filtering for every
   * instance. Error, warning, info and user start enabled; debug, metrics and access start
   * disabled.
   */
  private static boolean errorEnabled = true;
  private static boolean warningEnabled = true;
  private static boolean infoEnabled = true;
  private static boolean debugEnabled = false;
  private static boolean metricsEnabled = false;
  private static boolean userEnabled = true;
  private static boolean accessEnabled = false;

  /**
   * Copied into the MetricsLogger when start creates it, so a change made after start does not
   * reach a running metrics logger.
   */
  private int metricsLogFrequency = 0;
  private String metricsFormat;
  private String format;

    private String accessFormat;

  private MetricsLogger metricsLogger;
  /**
   * Built lazily by createDefaultLogger and then shared by every caller of that method.
   */
  private static Logger defaultLogger;
  /**
   * Holds the last non-null format given to any instance's setFormat and seeds the default
   * logger's format.
   */
  private static String serverLogFormat;

  /**
   * Entries are cast to LogEventHandlerMBean in flush and log, so anything added here must
   * implement that interface or those calls throw ClassCastException.
   */
  private ArrayList handlers = new ArrayList();

  /**
   * Synchronized so that concurrent first calls build only one default logger. If no setFormat has
   * run yet, serverLogFormat is null and the logger's getFormat falls back to its built-in
   * pattern.
   */
  public static synchronized Logger createDefaultLogger()
  {
     if( defaultLogger == null )
     {
        defaultLogger = new LoggerService();
        defaultLogger.setFormat( serverLogFormat );
        defaultLogger.setAccessFormat("%a %c %m %U %H %s %l");
        // The default logger gets only this buffer handler; nothing here calls start, so no
        // partition handlers or metrics logger are attached.
        defaultLogger.addLogEventHandler( new BufferLogEventHandler() );
     }
     return defaultLogger;
  }

  public void addLogEventHandler( LogEventHandler handler )
  {
     handlers.add( handler );
  }

  public boolean isErrorEnabled()
  {
    return errorEnabled;
  }

  public void setErrorEnabled( boolean enable )
  {
    errorEnabled = enable;
  }

  public boolean isWarningEnabled()
  {
    return warningEnabled;
  }

  public void setWarningEnabled( boolean enable )
  {
    warningEnabled = enable;
  }

  public boolean isInfoEnabled()
  {
    return infoEnabled;
  }

  public void setInfoEnabled( boolean enable )
  {
    infoEnabled = enable;
  }

  public boolean isDebugEnabled()
  {
    return debugEnabled;
  }

  public void setDebugEnabled( boolean enable )
  {
    debugEnabled = enable;
  }

  public boolean isMetricsEnabled()
  {
    return metricsEnabled;
  }

  public void setMetricsEnabled( boolean enable )
  {
    metricsEnabled = enable;
  }

  public boolean isUserEnabled()
  {
    return userEnabled;
  }

  public boolean isAccessEnabled()
  {
    return accessEnabled;
  }

  public void setUserEnabled( boolean enable )
  {
    userEnabled = enable;
  }

  public void setAccessEnabled( boolean enable )
  {
    accessEnabled = enable;
  }

  public void logError( String msg )
  {
     logError( msg, null );
  }

  /**
   * A null throwable is logged as an empty error message instead of being dereferenced.
   */
  public void logError( Throwable throwable )
  {
     if( throwable != null )
     {
        logError( throwable.getMessage(), throwable );
     }
     else
     {
        logError("");
     }
  }

  public void logError( String msg, Throwable throwable )
  {
     if( isErrorEnabled() ) 
     {
        log( new LogEvent( LogEvent.ERROR, msg, throwable ) );
     }
  }

  public void logWarning( String msg )
  {
     logWarning( msg, null );
  }

  public void logWarning( Throwable throwable )
  {
     if( throwable != null )
     {
        logWarning( throwable.getMessage(), throwable );
     }
     else
     {
        logWarning("");
     }
  }

  public void logWarning( String msg, Throwable throwable )
  {
     if( isWarningEnabled() ) 
     {
        log( new LogEvent( LogEvent.WARNING, msg, throwable ) );
     }
  }

  public void logInfo( String msg )
  {
     logInfo( msg, null );
  }

  public void logInfo( String msg, Throwable throwable )
  {
     if( isInfoEnabled() ) 
     {
        log( new LogEvent( LogEvent.INFO, msg, throwable ) );
     }
  }

  public void logDebug( String msg )
  {
     logDebug( msg, null );
  }

  public void logDebug( String msg, Throwable throwable )
  {
     if( isDebugEnabled() ) 
     {
        log( new LogEvent( LogEvent.DEBUG, msg, throwable ) );
     }
  }

  public void logUser( String msg )
  {
     logUser( msg, null );
  }

  public void logUser( String msg, Throwable throwable )
  {
     if( isUserEnabled() ) 
     {
        log( new LogEvent( LogEvent.USER, msg, throwable ) );
     }
  }

  /**
   * Metrics and access events are built without a throwable.
   */
  public void logMetrics( String msg )
  {
     if( isMetricsEnabled() ) 
     {
        log( new LogEvent( LogEvent.METRICS, msg ) );
     }
  }

  public void logAccess( String msg )
  {
     if( isAccessEnabled() ) 
     {
        log( new LogEvent( LogEvent.ACCESS, msg ) );
     }
  }

  public void setMetricsLogFrequency( int sec )
  {
     metricsLogFrequency = sec;
  }

  public int getMetricsLogFrequency()
  {
     return metricsLogFrequency;
  }

  public void setMetricsFormat( String format )
  {
     this.metricsFormat = format;
  }

  public String getMetricsFormat()
  {
     return metricsFormat;
  }

  public Logger getLoggerService()
  {
     return( this );
  }

  /**
   * A non-null format also replaces the static serverLogFormat that later default loggers pick up.
   * A null clears only this instance's format, so getFormat falls back to its default pattern.
   */
  public void setFormat( String format )
  {
     this.format = format;
     if( format != null )
     {
       serverLogFormat = format;
     }
  }
  
  public void setAccessFormat( String format )
  {
       this.accessFormat = format;
  }

  public String getFormat()
  {
     return format != null ? format : "{server.date} {log.level} {log.message}{log.exception}";
  }

  public String getAccessFormat()
  {
     return accessFormat != null ? accessFormat : "%a %c %m %U %H %s %l";
  }

  /**
   * Flushes handlers in the order they were added.
   */
  public void flush()
  {
     Iterator i = handlers.iterator();
     while( i.hasNext() )
     {
        LogEventHandlerMBean eh = (LogEventHandlerMBean) i.next();
        eh.flush();
     }
  }

  /**
   * Handlers found here are initialised and started before being appended after any added through
   * addLogEventHandler, so those earlier handlers are offered events first.
   */
  public void start() throws Exception
  {
     Iterator iterator = getServices();
     while( iterator.hasNext() )
     {
        Object o = iterator.next();
        if( o instanceof LogEventHandlerMBean )
        {
           LogEventHandlerMBean handler = (LogEventHandlerMBean) o;
           handler.init();
           handler.start();
           handlers.add( handler );
        }
     }

     // The frequency and format are read only at this point, so they must be set before start for
     // the metrics logger to use them.
     if( isMetricsEnabled() )
     {
        metricsLogger = new MetricsLogger();
        metricsLogger.setLogger( this );
        metricsLogger.setServiceAdapter( this );
        metricsLogger.setLogFrequency( getMetricsLogFrequency() );
        metricsLogger.setFormat( getMetricsFormat() );
        metricsLogger.start();
     }
  }

  /**
   * Stops the metrics logger, if start created one, before the partition's own stop runs.
   */
  public void stop() throws Exception
  {
     if( metricsLogger != null )
     {
        metricsLogger.stop();
     }
     super.stop();
  }

  public static String getServerLogFormat()
  {
     return serverLogFormat;
  }

  protected void log( LogEvent event )
  {
     // The format is resolved on every event, so setFormat takes effect for the next event, and it
     // passes through FileLogEventHandler.expandServerDate before any handler sees it.
     event.setFormat( FileLogEventHandler.expandServerDate( getFormat() ) );
     if( event.getType() == LogEvent.ACCESS )
     {
        event.setAccessMsgFormat( getAccessFormat() );
     }
     // a handler returning false stops delivery to the remaining handlers
     Iterator i = handlers.iterator();
     while( i.hasNext() )
     {
        LogEventHandlerMBean eh = (LogEventHandlerMBean) i.next();
        boolean b = eh.log( event );
        if( !b )
        {
           break;
        }
     }
  }
}
