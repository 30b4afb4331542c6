/*
 * Checked deployment exception thrown by destroyUrlResource when the prefixed JNDI name cannot be
 * unbound. Every constructor creates a new messages list, and any message it is given becomes the
 * first entry.
 */
package jrun.deployment.resource.url;

import java.util.ArrayList;

import jrun.deployment.DeploymentException;

import solberel.util.ExceptionWrapper;

public class UrlResourceNoSuchResourceException
  extends DeploymentException implements ExceptionWrapper
{
  public UrlResourceNoSuchResourceException ()
  {
    super();
    messages = new ArrayList();
  }

  public UrlResourceNoSuchResourceException (Throwable rootCause)
  {
    super();
    messages = new ArrayList();
  }

  public UrlResourceNoSuchResourceException (String message)
  {
    super();
    messages = new ArrayList();
    messages.add(0, message);
  }

  public UrlResourceNoSuchResourceException (String message, Throwable rootCause)
  {
    super();
    messages = new ArrayList();
    messages.add(0, message);
  }
}
