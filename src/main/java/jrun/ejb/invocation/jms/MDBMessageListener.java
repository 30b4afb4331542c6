/*
 * Forwards each JMS message to the MDBInvocationProxyJMSImpl that created it, passing itself
 * along, and keeps the ServerSession that proxy links it to and an ID made once per listener.
 */
package jrun.ejb.invocation.jms;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;

import jrun.ejb.ID;

public class MDBMessageListener implements MessageListener{

     private MDBInvocationProxyJMSImpl m_proxy;
     ID m_MessageListenerID = null;
     ServerSession m_session;

     public MDBMessageListener(MDBInvocationProxyJMSImpl proxy) {
         m_proxy = proxy;
         m_MessageListenerID = new ID();
     }

     public void setSession(ServerSession session) {
         m_session = session;
     }

     public ServerSession getSession() {
         return m_session;
     }

     public void onMessage(Message msg) {

         // With no proxy the message is silently dropped.
         if(null != m_proxy)
             m_proxy.invoke(msg, this);

     }

     public Object getObjectID() {
        return m_MessageListenerID;
    }

}
