package jrun.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.naming.InitialContext;

import jrun.naming.NamingServiceTest;

import org.junit.Test;

import solberel.kernel.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A mail session built as the mail service binds it, rebuilt from its naming reference, sends
 * to an SMTP server on loopback.
 */
public class MailSessionTest {

    /**
     * The session of jrun-resources.xml, looked up from another JVM, sends to the SMTP server
     * on the port of the shipped defaults.
     */
    @Test
    public void sendsThroughTheShippedSession() throws Exception {
        TestServer.start();
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            Session session = (Session) new InitialContext(NamingServiceTest.serverEnvironment())
                .lookup("jrun:mail/default");
            MimeMessage message = new MimeMessage(session);
            message.setFrom();
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("dev@localhost"));
            message.setSubject("Deployed");
            message.setText("The server sends mail.");
            Transport.send(message);

            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            jakarta.mail.internet.MimeMessage received = smtp.getReceivedMessages()[0];
            assertEquals("Deployed", received.getSubject());
            assertEquals("jrun@localhost", received.getFrom()[0].toString());
            assertEquals("dev@localhost", received.getAllRecipients()[0].toString());
            assertEquals("The server sends mail.", GreenMailUtil.getBody(received).trim());
        } finally {
            smtp.stop();
        }
    }

    /** Empty attributes are left out, and a session's own values win over the defaults. */
    @Test
    public void sendsThroughASessionRebuiltFromItsReference() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            DefaultSessionInfo defaults = new DefaultSessionInfo();
            defaults.set("mail.smtp.port", "" + smtp.getSmtp().getPort());
            defaults.set("from", "nobody@localhost");
            Properties resource = new Properties();
            resource.setProperty("jndiName", "mail/default");
            resource.setProperty("smtpHost", "127.0.0.1");
            resource.setProperty("from", "jrun@localhost");
            resource.setProperty("imapHost", "");

            // as MailService.createMailSession builds and binds it
            Properties props = new Properties(defaults.getProperties());
            props.putAll(DefaultSessionInfo.convertJrunXmlAttribsToJavaMailProps(resource));
            assertNull(props.getProperty("mail.imap.host"));
            Session bound = Session.getInstance(props, null);
            // as a lookup rebuilds it from the reference
            Session session = (Session) new MailSessionFactory().getObjectInstance(
                new ReferenceableMailSession(bound).getReference(), null, null, null);
            assertEquals("jrun@localhost", session.getProperty("mail.from"));

            MimeMessage message = new MimeMessage(session);
            message.setFrom();
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("dev@localhost"));
            message.setSubject("Pool report");
            message.setText("All connections returned.");
            Transport.send(message);

            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            jakarta.mail.internet.MimeMessage received = smtp.getReceivedMessages()[0];
            assertEquals("Pool report", received.getSubject());
            assertEquals("jrun@localhost", received.getFrom()[0].toString());
            assertEquals("All connections returned.", GreenMailUtil.getBody(received).trim());
        } finally {
            smtp.stop();
        }
    }
}
