/*
 * Inherits all behaviour from JRunXASessionWrapper except isRestricted, which always returns true.
 */
package jrun.jms.wrapper.enterprise;

public class JRunXARestrictedSessionWrapper 
  extends    JRunXASessionWrapper
{
  public JRunXARestrictedSessionWrapper() {

  }
  
  @Override
  public boolean isRestricted() {
    return true;
  }
  

}
