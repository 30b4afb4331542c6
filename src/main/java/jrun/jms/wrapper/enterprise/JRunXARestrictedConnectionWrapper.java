/*
 * Inherits all behaviour from JRunXAConnectionWrapper except isRestricted, which always returns
 * true.
 */
package jrun.jms.wrapper.enterprise;

public class JRunXARestrictedConnectionWrapper 
  extends    JRunXAConnectionWrapper
{
  
  public JRunXARestrictedConnectionWrapper() {
  }

  @Override
  public boolean isRestricted() {
    return true;
  }
  
}
