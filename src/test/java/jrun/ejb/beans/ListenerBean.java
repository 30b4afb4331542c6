/*
 * Looks up the remote Account home for each message and creates an account whose id is the message
 * text and whose opening balance is 1.
 */
package jrun.ejb.beans;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/** Test bean: a message-driven bean that opens an account named by each text message. */
public class ListenerBean implements MessageDrivenBean, MessageListener {

    public void onMessage(Message message) {
        try {
            Object home = new InitialContext().lookup("Account");
            ((AccountHome) PortableRemoteObject.narrow(home, AccountHome.class))
                .create(((TextMessage) message).getText(), 1);
        } catch (Exception e) {
            // Any failure, such as a message that is not a TextMessage or a create refused because
            // the id exists, is rethrown as EJBException.
            throw new EJBException(e);
        }
    }

    public void ejbCreate() {}
    public void setMessageDrivenContext(MessageDrivenContext context) {}
    public void ejbRemove() {}
}
