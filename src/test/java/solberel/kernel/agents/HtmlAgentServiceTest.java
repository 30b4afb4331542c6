package solberel.kernel.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * The HTML agent of the started server shows its MBeans to its admin user, and to no one else.
 */
public class HtmlAgentServiceTest {

    private HttpURLConnection open(String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:8082/").openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        }
        return c;
    }

    @Test
    public void servesTheMBeansToItsAdminUser() throws Exception {
        TestServer.start();
        HttpURLConnection c = open("admin:admin");
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        String page = new String(in.readAllBytes(), "ISO-8859-1");
        assertTrue(page, page.indexOf("Agent View") >= 0);
        assertTrue(page, page.indexOf("service=JRunServer") >= 0);
        assertEquals(401, open("admin:wrong").getResponseCode());
        assertEquals(401, open(null).getResponseCode());
    }
}
