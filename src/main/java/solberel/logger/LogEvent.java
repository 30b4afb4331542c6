package solberel.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import solberel.util.PropertiesUtil;

/**
 * One message sent to the log: its type, text, optional exception and the time it was made.
 * The handlers write it through a format of {variables}: {log.level}, {log.message},
 * {log.exception}, {date pattern} and {server.date}.
 */
public class LogEvent
{
  /**
   * Each type is its own bit, with values 1 to 64.
   */
  public static final int ERROR   = 1;
  public static final int WARNING = 2;
  public static final int INFO    = 4;
  public static final int DEBUG   = 8;
  public static final int METRICS = 16;
  public static final int USER    = 32;
  public static final int ACCESS  = 64;

  public static final String DEFAULT_FORMAT = "{date MM/dd HH:mm:ss} {log.level} {log.message}{log.exception}";

  private int type;
  private String message;
  private Throwable throwable;
  /**
   * Holds the time the event was made, not the time it is written.
   */
  private Date logTime = new Date();
  private String format;
  private String accessMsgFormat;

  public LogEvent( int type, String msg )
  {
    this( type, msg, null );
  }

  public LogEvent( int type, String msg, Throwable t )
  {
    this.type = type;
    this.message = msg;
    this.throwable = t;
  }

  public int getType()
  {
    return type;
  }

  public Date getLogTime()
  {
    return logTime;
  }

  public void setFormat( String format )
  {
    this.format = format;
  }

  public void setAccessMsgFormat( String format )
  {
    this.accessMsgFormat = format;
  }

  /**
   * The values of the variables of the format, for this event.
   */
  public Properties getVariables( String format )
  {
    // Only the level, message and exception are set here; dates in the format are expanded from
    // logTime.
    Properties vars = new Properties();
    vars.put( "log.level", getLevel() );
    vars.put( "log.message", message == null ? "" : message );
    String exception = "";
    if( throwable != null )
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter( sw );
      throwable.printStackTrace( pw );
      pw.flush();
      // The trace starts on a new line after the message and has no trailing newline.
      exception = System.getProperty( "line.separator" ) + sw.toString().trim();
    }
    vars.put( "log.exception", exception );
    return vars;
  }

  /**
   * The event written in the format, or in the event's own format when it is null. An access
   * event that carries its access format was already written in it by its caller.
   */
  public String getFormattedMessage( String format )
  {
    // An access event that has an access format is written as it is, with no date or level added.
    if( type == ACCESS && accessMsgFormat != null )
      return message;
    if( format == null )
      format = this.format != null ? this.format : DEFAULT_FORMAT;
    // {server.date} is expanded before the other variables.
    format = FileLogEventHandler.expandServerDate( format );
    return PropertiesUtil.expandDynamicVariables( format, logTime, getVariables( format ) );
  }

  private String getLevel()
  {
    switch( type )
    {
      case ERROR:   return "error";
      case WARNING: return "warning";
      case INFO:    return "info";
      case DEBUG:   return "debug";
      case METRICS: return "metrics";
      case USER:    return "user";
      case ACCESS:  return "access";
    }
    // An unknown type prints as its number, e.g. 3.
    return String.valueOf( type );
  }
}
