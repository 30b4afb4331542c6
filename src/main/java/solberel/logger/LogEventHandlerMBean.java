package solberel.logger;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * The management interface of the log event handlers.
 */
public interface LogEventHandlerMBean extends ConfigurableServicePartitionMBean
{
  public boolean log( LogEvent event );
  public void flush();
  public String getFormat();
  /**
   * The format uses LogEvent's {variables}, such as {log.level} and {log.message}.
   */
  public void setFormat( String format );
}
