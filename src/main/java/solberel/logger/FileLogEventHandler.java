package solberel.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import solberel.util.PropertiesUtil;
import solberel.util.RB;

public class FileLogEventHandler extends LogEventHandler
  implements FileLogEventHandlerMBean, Runnable {

  public static final String DEFAULT_FILENAME = "jrun.log";
  public static final String DEFAULT_ROTATION_SIZE = "200k";
  public static final int DEFAULT_ROTATION_FILES = 9;
  public static final long DEFAULT_CLOSE_DELAY = 5 * 1000; // five seconds

  /** The default line separator. */
  protected static String newline;
  protected static int newlineLen;

  static {
    newline = System.getProperty("line.separator");
    if (newline != null)
      newlineLen = newline.length();
  }

  /** Delay from last write to closing log file. */
  protected long closeDelay = DEFAULT_CLOSE_DELAY;

  /** Last write time. */
  protected long lastWriteTime;

  /** The current log file name. */
  protected String currentFilename;

  /** The current output. */
  protected PrintWriter out;

  /** Tell the JVM to delete the file on exit. */
  private boolean deleteOnExit = false;

  /** The base filename to write. */
  private String filename = DEFAULT_FILENAME;

  /**
   * Set how large the file should grow before it is "rotated". Specify in K
   * or M (e.g. 10k, 200M).
   */
  private String rotationSizeString = DEFAULT_ROTATION_SIZE;

  /** The number of files to retain, rotation files. */
  private int rotationFiles = DEFAULT_ROTATION_FILES;

  /** The heading string to write when the file in opened. */
  private String heading;

  private static final String _SERVER_DATE = "{server.date}";

  /** The rotation size in bytes. */
  private int rotationSize;

  protected boolean scheduled = false;

  private static String localizedDateFormat = null;

  public FileLogEventHandler() {
    calculateRotationSize();
  }

  /**
   * Delete the log file on JVM exit.
   *
   * @param deleteOnExit
   */
  public void setDeleteOnExit(boolean deleteOnExit) {
    this.deleteOnExit = deleteOnExit;
  }

  public boolean getDeleteOnExit() {
    return deleteOnExit;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getFilename() {
    return filename;
  }

  /**
   * @return long the current file size.
   */
  public long getFileSize() {
    return new File(filename).length();
  }

  /**
   * Sets the rotation size string and recalculates the size in bytes.
   * @param size
   */
  public void setRotationSize(String size) {
    rotationSizeString = size;
    calculateRotationSize();
  }

  /**
   * @return String
   */
  public String getRotationSize() {
    return rotationSizeString;
  }

  /**
   * @return int
   */
  public int getRotationSizeValue() {
    return rotationSize;
  }

  /**
   * Calculate the value of the rotation size.
   */
  protected void calculateRotationSize() {
    // A trailing k multiplies by 1024 and m by 1024000. "200k" gives 204800 and "10M" gives
    // 10240000. With no suffix the number is taken as bytes.
    String s = rotationSizeString;
    if (s == null)
      s = DEFAULT_ROTATION_SIZE;

    int multiplier = 1;
    int value = 200;
    if (s.endsWith("k") || s.endsWith("K")) {
      s = s.substring(0, s.length() - 1);
      multiplier = 1024;
    }
    else if (s.endsWith("m") || s.endsWith("M")) {
      s = s.substring(0, s.length() - 1);
      multiplier = 1024000;
    }
    try {
      value = Integer.parseInt(s);
    }
    catch (Exception ex) {
      // Text that cannot be parsed falls back to 200 * 1024 = 204800 bytes.
      multiplier = 1024;
    }
    rotationSize = value * multiplier;
  }

  public void setRotationFiles(int files) {
    rotationFiles = files;
  }

  /**
   * @return int
   */
  public int getRotationFiles() {
    return rotationFiles;
  }

  /**
   * The heading to write when the file is opened.
   * @param heading the heading string (may be null)
   */
  public void setHeading(String heading) {
    this.heading = heading;
  }

  /**
   * The heading to write when the file is opened.
   * @return String
   */
  public String getHeading() {
    if (heading != null)
      return expandServerDate(heading);
    else
      return computeLocalizedLogFileHeading(_SERVER_DATE);
  }

  /**
   * The amount of time (in milliseconds) delay from the last written event
   * to closing the log file.
   * @param delay the time in milliseconds
   */
  public void setCloseDelay(long delay) {
    closeDelay = delay;
  }

  /*
   * @see solberel.logger.FileLogEventHandlerMBean#getCloseDelay()
   */
  public long getCloseDelay() {
    return closeDelay;
  }

  /*
   * @see solberel.kernel.Service#start()
   */
  public void start() {
    clearBuffer();
  }

  /*
   * @see solberel.kernel.ServicePartition#stop()
   */
  public synchronized void stop() throws Exception {
    updateStatus(5); // stopping
    closeFile();
    super.stop();    
  }

  /*
   * @see solberel.logger.LogEventHandler#logEvent(solberel.logger.LogEvent)
   */
  public synchronized boolean logEvent(LogEvent event) {
    // Status 0 means down and 5 means stopping. Events that arrive in either state are dropped but
    // still reported as logged.
    if (getStatus() == 0 || getStatus() == 5) {
      // While down or stopping, we discard new events
      return true;
    }

    String msg = event.getFormattedMessage(getFormat());

    // Check to see if we need to rotate
    checkForRotation(event, msg);

    /* Write the event */
    if (out != null) {
      try {
        out.println(msg);
        // A zero or negative delay closes the file after every event. Otherwise run() closes it
        // once closeDelay has passed with no writes.
        if (closeDelay <= 0)
          closeFile();
        else {
          lastWriteTime = System.currentTimeMillis();
          if (!scheduled) {
            try {
              scheduleRunnable(this, closeDelay);
              // Only one close check is pending at a time. run() clears this flag before it
              // reschedules.
              scheduled = true;
            }
            catch (Exception ex) {}
          }
        }
      }
      catch (Exception ex) {
        ex.printStackTrace(System.err);
        try {
          stop();
        }
        catch (Exception e) {}
      }
    }
    else {
      try {
        stop();
      }
      catch (Exception ex) {}
    }
    return true;
  }

  protected void checkForRotation(LogEvent event, String msg) {
    // The filename may hold dynamic variables such as a date. When it expands to a different name,
    // the handler switches to a new file before the size check.
    String newFilename =
      PropertiesUtil.expandDynamicVariables(getFilename(), event.getLogTime(), event
        .getVariables(getFormat()));
    if (!newFilename.equals(currentFilename)) {
      closeFile();
      out = openFile(newFilename);
    }

    if (getRotationSizeValue() > 0) {
      // Check to see if it will fit
      int insertLen = msg.length();
      boolean tooBig = false;
      try {
        long len = new File(currentFilename).length();
        // The file is rotated when this message, with its line separator, would push the file past
        // the limit. A file that cannot be read is treated as small enough.
        if (len + insertLen + newlineLen > getRotationSizeValue())
          tooBig = true;
      }
      catch (Exception ex) {}
      if (tooBig) {
        // With 9 rotation files, jrun_9.log is deleted, jrun_8 through jrun_1 each move up one
        // number, and jrun.log becomes jrun_1.log. Renames go from the highest number down so no
        // file is overwritten.
        removeFile(getRotationName(currentFilename, rotationFiles)); // remove
        // the
        // last one
        for (int i = rotationFiles - 1; i > 0; i--) // shuffle the others up
          renameFile(getRotationName(currentFilename, i),
            getRotationName(currentFilename, i + 1));
        // The file is closed before the rename and reopened under the base name afterwards.
        closeFile();
        renameFile(currentFilename, getRotationName(currentFilename, 1));
        out = openFile(currentFilename);
      } // end if (tooBig)
    } // end of rotable

    if (out == null) // if we lose the out, just reopen it.
      out = openFile(currentFilename);
  }

  protected void closeFile() {
    if (out != null) {
      try {
        out.close();
      }
      catch (Exception ex) {}
      out = null;
    }
  }

  protected PrintWriter openFile(String fname) {
    PrintWriter out = null;
    try {
      boolean writeHeadings = false;
      // The heading is written only into a new or empty file, so appending to an existing log does
      // not repeat it.
      if (getHeading() != null) {
        File f = new File(fname);
        if (deleteOnExit)
          f.deleteOnExit();
        // write heading if
        if (!f.exists() || (f.length() == 0))
          writeHeadings = true;
      }
      // Opens the file in append mode with autoflush, so each println reaches the file.
      FileOutputStream fos = new FileOutputStream(fname, true);
      out = new PrintWriter(fos, true);

      if (writeHeadings) {
        Date d = new Date();
        out.println(PropertiesUtil.expandDynamicVariables(getHeading(), d, null));
      }
      currentFilename = fname;
    }
    catch (FileNotFoundException ex) {
      // Does it fail because the dir doesn't exist?
      File f = new File(fname);
      String parent = f.getParent();
      if (parent != null) {
        f = new File(parent);
        // A missing parent directory is created once and the open is tried again. Later failures
        // only print a stack trace and return null.
        if (!f.exists() && f.mkdirs()) {
          // The dir wasn't there, the mkdir was a success
          out = openFile(fname);
        }
        else {
          ex.printStackTrace(System.err);
        }
      }
      else {
        ex.printStackTrace(System.err);
      }
    } // end of catch FileNotFoundException
    catch (Exception ex) {
      ex.printStackTrace(System.err);
    }

    return out;
  } // end of openFile

  protected String getRotationName(String filename, int n) {
    String name;
    // The number goes before the last dot: "jrun.log" with 2 becomes "jrun_2.log". With no dot, or
    // a dot only at the start, it is appended: "jrun" becomes "jrun_2".
    int pos = filename.lastIndexOf(".");
    if (pos > 0)
      name = filename.substring(0, pos) + "_" + n + filename.substring(pos);
    else
      name = filename + "_" + n;
    return name;
  }

  protected boolean removeFile(String name) {
    boolean rc = false;
    try {
      rc = new File(name).delete();
    }
    catch (Exception ex) {}
    return rc;
  }

  protected boolean renameFile(String name, String newName) {
    boolean rc = false;
    try {
      File newFile = new File(newName);
      if (deleteOnExit)
        newFile.deleteOnExit();
      rc = new File(name).renameTo(newFile);
    }
    catch (Exception ex) {}
    return rc;
  }

  public static String expandServerDate(String formatString) {
    int index = 0;

    if (formatString != null) {
      index = formatString.indexOf(_SERVER_DATE);

      if (index == -1)
        return formatString;
    }
    
    // The pattern is built once and cached. The day/month order comes from the default locale's
    // SimpleDateFormat pattern.
    if (localizedDateFormat == null) {
      localizedDateFormat = new SimpleDateFormat().toPattern();

      int dayPos  = localizedDateFormat.indexOf('d');
      int monthPos = localizedDateFormat.indexOf('M');
  
      localizedDateFormat =
        (monthPos < dayPos) ?
        "{date MM/dd HH:mm:ss}" : 
        "{date dd/MM HH:mm:ss}"; 
    }
    
    // A null argument returns only the date token, with no text around it.
    if (formatString == null)
      return localizedDateFormat;
    
    return formatString.substring(0, index) + localizedDateFormat +
      formatString.substring(index + _SERVER_DATE.length());    
  }

  public static String computeLocalizedLogFileHeading(String format) {
    String beginningOfEntry =
      RB.getString(FileLogEventHandler.class, "FileLogEventHandler.CreatedByJRunOn", 
        FileLogEventHandler.expandServerDate(format));
    return beginningOfEntry;
  }
  
  public synchronized void run() {
    // Cleared first so that logEvent can schedule a new check if this run neither closes the file
    // nor reschedules.
    scheduled = false;
    if (out != null) {
      long now = System.currentTimeMillis();
      if (lastWriteTime + closeDelay <= now)
        closeFile();
      else {
        try {
          // Waits only for the time left. With the last write at 1000, a delay of 5000 and now at
          // 4000, the next check runs after 2000 ms.
          long ms = lastWriteTime + closeDelay - now;
          scheduleRunnable(this, ms);
          scheduled = true;
        }
        catch (Exception ex) { }
      }
    }
  }
}
