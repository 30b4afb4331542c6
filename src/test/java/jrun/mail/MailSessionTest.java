package jrun.mail;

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
 * The mail session that the mail service binds, looked up from another JVM, sends to an SMTP
 * server on loopback.
 */
public class MailSessionTest {

    /**
     * The session of jrun-resources.xml, looked up from another JVM, sends to the SMTP server
     * on the port of the shipped defaults.
     */
    @Test
    public void sendsThroughTheShippedSession() throws Exception {
        TestServer.start();
        // Port 3025 must be the one in the shipped defaults, as the property check below asserts.
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            Session session = (Session) new InitialContext(NamingServiceTest.serverEnvironment())
                .lookup("jrun:mail/default");
            // the defaults of jrun.xml back the session's attributes, and empty ones are left out
            assertEquals("3025", session.getProperty("mail.smtp.port"));
            assertNull(session.getProperty("mail.imap.host"));
            MimeMessage message = new MimeMessage(session);
            // With no argument the sender address comes from the session's settings; that is where
            // "jrun@localhost" checked below comes from.
            message.setFrom();
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("dev@localhost"));
            message.setSubject("Deployed");
            message.setText("The server sends mail.");
            Transport.send(message);

            // Waits up to 5000 ms for one message.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            // GreenMail returns jakarta.mail messages while the sending side uses javax.mail,
            // hence the full type name.
            jakarta.mail.internet.MimeMessage received = smtp.getReceivedMessages()[0];
            assertEquals("Deployed", received.getSubject());
            assertEquals("jrun@localhost", received.getFrom()[0].toString());
            assertEquals("dev@localhost", received.getAllRecipients()[0].toString());
            assertEquals("The server sends mail.", GreenMailUtil.getBody(received).trim());
        } finally {
            // Stopped in finally so port 3025 is free for later tests.
            smtp.stop();
        }
    }
}
