/*
 * Sequencer exception, built either bare or wrapping an underlying cause.
 */
package solberel.persistence.greylock;

/**
* Sequencer exception
*/
public class DBSequencerException extends DBException {
  public DBSequencerException() {
    super();
  }
  public DBSequencerException(Throwable th) {
    super(th);
  }
}
