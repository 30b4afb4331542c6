/*
 * Starts the shared test server and requests the JMX page of the JRunServer MBean from its HTML
 * agent on port 8082. Without credentials the request must get 401; with basic authentication as
 * admin it must get 200 and a page naming solberel.kernel.JRunServer.
 */
package solberel.kernel.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * The started server's HTML agent serves the JMX view of its MBeans on port 8082 to its admin
 * user only.
 */
public class HtmlAgentServiceTest {

    @Test
    public void servesTheMBeansToTheAdminUser() throws Exception {
        TestServer.start();
        // %3A and %3D encode the ':' and '=' of the object name DefaultDomain:service=JRunServer.
        URL url = new URL("http://127.0.0.1:8082/ViewObjectRes//DefaultDomain%3Aservice%3DJRunServer");

        HttpURLConnection anonymous = (HttpURLConnection)url.openConnection();
        assertEquals(401, anonymous.getResponseCode());

        HttpURLConnection admin = (HttpURLConnection)url.openConnection();
        // Basic authentication sends "user:password" in Base64, here admin:admin.
        admin.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        assertEquals(200, admin.getResponseCode());
        InputStream in = admin.getInputStream();
        String page = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();
        assertTrue(page, page.indexOf("solberel.kernel.JRunServer") >= 0);
    }
}
