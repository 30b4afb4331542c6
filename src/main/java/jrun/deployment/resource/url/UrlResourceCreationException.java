/*
 * Checked deployment exception thrown when a URL resource cannot be parsed or bound. Each
 * constructor starts a fresh messages list, and the constructors that take a message put that text
 * first in the list.
 */
package jrun.deployment.resource.url;

import java.util.ArrayList;

import jrun.deployment.DeploymentException;

import solberel.util.ExceptionWrapper;

public class UrlResourceCreationException
  extends DeploymentException implements ExceptionWrapper
{
  public UrlResourceCreationException ()
  {
    super();
    messages = new ArrayList();
  }

  public UrlResourceCreationException (Throwable rootCause)
  {
    super();
    messages = new ArrayList();
  }

  public UrlResourceCreationException (String message)
  {
    super();
    messages = new ArrayList();
    messages.add(0, message);
  }

  public UrlResourceCreationException (String message, Throwable rootCause)
  {
    super();
    messages = new ArrayList();
    messages.add(0, message);
  }
}
