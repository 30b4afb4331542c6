package solberel.logger;

/**
 * The logger that services write to. Extending LoggerServiceMBean makes it the management
 * interface of LoggerService.
 */
public interface Logger extends LoggerServiceMBean
{
  /**
   * Adds a handler that receives the events logged here.
   */
  public void addLogEventHandler( LogEventHandler handler );
}
