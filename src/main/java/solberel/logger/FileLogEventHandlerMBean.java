/*
 * Management interface of the file log handler. It adds the file name, rotation settings, heading,
 * close delay and delete-on-exit flag to the common handler operations.
 */
package solberel.logger;

/**
 * The management interface of the rotating file handler.
 */
public interface FileLogEventHandlerMBean extends LogEventHandlerMBean
{
  public String getFilename();
  public void setFilename( String filename );
  /**
   * The rotation size is set as text, and getRotationSizeValue reads it as a number.
   */
  public String getRotationSize();
  public void setRotationSize( String size );
  public int getRotationSizeValue();
  public int getRotationFiles();
  public void setRotationFiles( int files );
  public String getHeading();
  public void setHeading( String heading );
  public long getCloseDelay();
  public void setCloseDelay( long delay );
  public boolean getDeleteOnExit();
  public void setDeleteOnExit( boolean deleteOnExit );
  public long getFileSize();
}
