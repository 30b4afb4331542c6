/*
 * Invocation proxy holding a single message-driven container, which each addContainer replaces and
 * removeContainer clears whatever name it is given. findContainer and the three-argument
 * invokeContainer throw IllegalArgumentException unless the name equals the held container's name.
 * The two-argument invokeContainer uses the held container without that check.
 */
package jrun.ejb.invocation;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.MessageDrivenContainer;

public class MessageDrivenInvocationProxy
    implements InvocationProxy {

    protected MessageDrivenContainer m_mdbContainer;

    public void addContainer(EJBContainer container) {
        m_mdbContainer = (MessageDrivenContainer)container;
    }


    public void removeContainer(String ejbName) {
        m_mdbContainer = null;
    }

    public EJBInvocation invokeContainer( String ejbName, EJBInvocation ctx ) throws Exception {
        ctx.setMethodResult(m_mdbContainer.invokeObjectMethod(ctx));
        return ctx;
    }

  /**
   * Returns the container's result directly rather than storing it in ctx; isHomeMethod does not
   * affect dispatch.
   */
  public Object invokeContainer(String ejbName, EJBInvocation ctx, boolean isHomeMethod) throws Exception {
            assertContainerValid(ejbName);
            return m_mdbContainer.invokeObjectMethod(ctx);
    }

    public EJBContainer findContainer(String containerName) throws Exception {
        assertContainerValid(containerName);
        return m_mdbContainer;
    }

    private void assertContainerValid(String name) throws Exception {
      if(!name.equals(m_mdbContainer.getName())) {
        throw new IllegalArgumentException();
      }
    }
}
