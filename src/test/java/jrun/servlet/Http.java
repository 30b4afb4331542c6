/*
 * Opens a new loopback socket for each attempt and writes the request text, adding a Host header
 * and a Content-Length when needed. It reads until the server closes the connection, then splits
 * the response into status line, lower-cased headers and body. request retries the deploy-pending
 * answer for up to a minute, while exchange and parse also serve sockets the caller opens, TLS
 * ones included.
 */
package jrun.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import solberel.kernel.TestServer;

/**
 * Test helper: one HTTP/1.0 exchange with the server on loopback, read to the end.
 */
public class Http
{
    public static final int PORT = 8100;

    public int status;
    public String statusLine;
    /** Header values by lower-case name; repeated headers are joined with "\n". */
    public final Map headers = new HashMap();
    /**
     * Empty, not null, when no blank line ends the headers.
     */
    public String body;

    public static Http request(String method, String uri, String[] headers) throws Exception
    {
        return request(method, uri, headers, null);
    }

    /**
     * The server reports started before its deployer has deployed the applications; until then
     * every request gets the engine's no-web-application answer, and is sent again.
     */
    public static Http request(String method, String uri, String[] headers, String body) throws Exception
    {
        TestServer.start();
        // Sixty-second deadline; once it passes, the last answer is returned as it stands, even
        // the deploy-pending 500.
        long end = System.currentTimeMillis() + 60000;
        for (;;) {
            Socket socket = new Socket("127.0.0.1", PORT);
            Http h;
            try {
                h = exchange(socket, method, uri, headers, body);
            } finally {
                socket.close();
            }
            // Only a 500 carrying that exact body text is retried; any other answer, including
            // other 500s, is returned at once.
            if (h.status != 500 || h.body.indexOf("No web application is mapped") == -1
                || System.currentTimeMillis() > end)
                return h;
            Thread.sleep(200);
        }
    }

    public static Http get(String uri) throws Exception
    {
        return request("GET", uri, new String[0]);
    }

    public static Http exchange(Socket socket, String method, String uri, String[] headers, String body) throws IOException
    {
        StringBuffer req = new StringBuffer();
        req.append(method).append(' ').append(uri).append(" HTTP/1.0\r\n");
        boolean host = false;
        for (int i = 0; i < headers.length; i++) {
            req.append(headers[i]).append("\r\n");
            // A caller's own Host header, matched with exactly this capitalisation, suppresses the
            // default one.
            host |= headers[i].startsWith("Host:");
        }
        if (!host)
            req.append("Host: 127.0.0.1:").append(socket.getPort()).append("\r\n");
        // body.length() counts chars; this equals the byte count because the request is encoded as
        // ISO-8859-1, one byte per char.
        if (body != null)
            req.append("Content-Length: ").append(body.length()).append("\r\n");
        req.append("\r\n");
        if (body != null)
            req.append(body);
        OutputStream out = socket.getOutputStream();
        out.write(req.toString().getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Under HTTP/1.0 the server closes the connection after answering, so reading to end of
        // stream collects the whole response without relying on Content-Length.
        for (int n; (n = in.read(buf)) != -1; )
            all.write(buf, 0, n);
        return parse(all.toString("ISO-8859-1"));
    }

    public static Http parse(String response)
    {
        Http h = new Http();
        int end = response.indexOf("\r\n\r\n");
        String head = (end == -1) ? response : response.substring(0, end);
        h.body = (end == -1) ? "" : response.substring(end + 4);
        String[] lines = head.split("\r\n");
        h.statusLine = lines[0];
        // The status is the second space-separated token, for example 404 from "HTTP/1.0 404 Not
        // Found".
        h.status = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Splitting at the first colon keeps values that contain colons, such as dates, whole.
            String name = lines[i].substring(0, colon).trim().toLowerCase();
            String value = lines[i].substring(colon + 1).trim();
            String old = (String) h.headers.get(name);
            h.headers.put(name, old == null ? value : old + "\n" + value);
        }
        return h;
    }

    public String header(String name)
    {
        return (String) headers.get(name.toLowerCase());
    }
}
