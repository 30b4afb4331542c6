package jrun.mail;

/**
 * A mail session could not be created, bound or unbound.
 */
public class MailServiceException extends Exception
{
  public MailServiceException(String message)
  {
    super(message);
  }

  /**
   * The underlying failure is kept, so getCause() returns it.
   */
  public MailServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
