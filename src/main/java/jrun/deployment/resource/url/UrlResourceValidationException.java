/*
 * Checked deployment exception thrown when a bound URL resource cannot be opened during
 * validation. Each constructor creates a new messages list, and the constructors given a message
 * store it at position zero.
 */
package jrun.deployment.resource.url;

import java.util.ArrayList;

import jrun.deployment.DeploymentException;

import solberel.util.ExceptionWrapper;

public class UrlResourceValidationException
  extends DeploymentException implements ExceptionWrapper
{
  public UrlResourceValidationException()
  {
    super();
    messages = new ArrayList();
  }

  public UrlResourceValidationException (Throwable rootCause)
  {
    super();
    messages = new ArrayList();
  }

  public UrlResourceValidationException (String message)
  {
    super();
    messages = new ArrayList();
    messages.add(0, message);
  }

  public UrlResourceValidationException (String message, Throwable rootCause)
  {
    super();
    messages = new ArrayList();
    messages.add(0, message);
  }
}
