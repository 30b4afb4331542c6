/*
 * main reads options until the first argument that does not start with a dash, then passes the
 * body bytes to request, which fills the public status, reason, headers and content fields that
 * main writes to standard output. request packs the query string (split off the URI), the other
 * request values, a Host header, a Content-Length header when the body is not empty, and each
 * extra header into a buffer. It sends that buffer after a leading command and its byte count. It
 * then answers commands in a loop until finish or busy, handing out the body in chunks as
 * bodyOffset advances. Strings travel as an int length followed by ISO-8859-1 bytes, and a length
 * of zero or less reads as null.
 */
package jrpp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jrun.servlet.jrpp.JRunProxyProtocol;

/**
 * Stand-in for the native web server module that forwards requests to the engine's connector
 * proxy service (JRPP). It sends one request over the protocol, answers the engine's questions
 * (headers, real paths, body data) and prints the response: the status line, the headers and the
 * body.
 *
 * <pre>java jrpp.JrppClient [-host h] [-port p] [-header "Name: value"]... METHOD URI [BODY]</pre>
 */
public class JrppClient implements JRunProxyProtocol
{
    private final DataInputStream in;
    private final DataOutputStream out;
    private final byte[] body;
    private int bodyOffset;

    public int status;
    public String reason;
    public final StringBuffer headers = new StringBuffer();
    public final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public JrppClient(Socket socket, byte[] body) throws IOException
    {
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        this.body = body;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        byte[] b = s.getBytes("ISO-8859-1");
        out.writeInt(b.length);
        out.write(b);
    }

    private String readString() throws IOException
    {
        int len = in.readInt();
        if (len <= 0)
            return null;
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    private static void item(DataOutputStream block, int code, String value) throws IOException
    {
        block.writeInt(code);
        writeString(block, value);
    }

    /**
     * Sends the request as one block of values (command 39) and reads the answer up to the end
     * of the request (command 9).
     *
     * @return false if the engine was busy or not ready
     */
    public boolean request(String method, String uri, String host, int port, String[] extraHeaders)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream block = new DataOutputStream(bytes);
        int q = uri.indexOf('?');
        if (q != -1) {
            item(block, PROXY_SET_QUERY_STRING, uri.substring(q + 1));
            uri = uri.substring(0, q);
        }
        item(block, PROXY_SET_REQUEST_METHOD, method);
        item(block, PROXY_SET_REQUEST_URI, uri);
        item(block, PROXY_SET_SERVER_NAME, host);
        item(block, PROXY_SET_SERVER_PORT, String.valueOf(port));
        item(block, PROXY_SET_SERVER_PROTOCOL, "HTTP/1.1");
        item(block, PROXY_SET_REMOTE_ADDRESS, "127.0.0.1");
        item(block, PROXY_SET_REMOTE_HOST, "localhost");
        block.writeInt(PROXY_SET_HEADER);
        writeString(block, "Host");
        writeString(block, host + ":" + port);
        if (body.length > 0) {
            block.writeInt(PROXY_SET_HEADER);
            writeString(block, "Content-Length");
            writeString(block, String.valueOf(body.length));
        }
        for (int i = 0; i < extraHeaders.length; i++) {
            int colon = extraHeaders[i].indexOf(':');
            block.writeInt(PROXY_SET_HEADER);
            writeString(block, extraHeaders[i].substring(0, colon).trim());
            writeString(block, extraHeaders[i].substring(colon + 1).trim());
        }
        block.writeInt(PROXY_SERVICE_30);
        out.writeInt(PROXY_SERVICE_40);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();

        for (;;) {
            int command = in.readInt();
            switch (command) {
                case PROXY_GET_HEADER:    // a header not sent with the request
                case PROXY_GET_REALPATH:  // the real path of a URI, unknown here
                    readString();
                    out.writeInt(0);
                    out.flush();
                    break;
                case PROXY_GET_DATA: {    // up to max bytes of the body
                    int max = in.readInt();
                    int n = Math.min(max, body.length - bodyOffset);
                    out.writeInt(PROXY_PUT_DATA);
                    out.writeInt(n);
                    out.write(body, bodyOffset, n);
                    out.flush();
                    bodyOffset += n;
                    break;
                }
                case PROXY_PUT_STATUS:
                    status = in.readInt();
                    reason = readString();
                    break;
                case PROXY_PUT_HEADER: {
                    String all = readString();
                    if (all != null)
                        headers.append(all);
                    break;
                }
                case PROXY_PUT_HEADER_VALUE:
                    headers.append(readString()).append(": ").append(readString()).append("\r\n");
                    break;
                case PROXY_PUT_CLIENT: {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    content.write(b);
                    break;
                }
                case PROXY_SET_ATTRIBUTE:
                    readString();
                    readString();
                    break;
                case PROXY_PUT_CLUSTER_SEQ:
                case PROXY_PUT_LOAD_VALUE:
                    in.readInt();
                    break;
                case PROXY_FINISH:
                    return true;
                case PROXY_BUSY:
                    return false;
                default:
                    throw new IOException("unknown command " + command);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        String host = "127.0.0.1";
        int port = 51000;
        java.util.Vector extra = new java.util.Vector();
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i += 2) {
            if (args[i].equals("-host"))
                host = args[i + 1];
            else if (args[i].equals("-port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-header"))
                extra.addElement(args[i + 1]);
        }
        if (args.length - i < 2) {
            System.err.println("usage: jrpp.JrppClient [-host h] [-port p] [-header \"Name: value\"]... METHOD URI [BODY]");
            System.exit(2);
        }
        byte[] body = (args.length - i > 2) ? args[i + 2].getBytes("ISO-8859-1") : new byte[0];
        Socket socket = new Socket(host, port);
        try {
            JrppClient client = new JrppClient(socket, body);
            String[] headers = new String[extra.size()];
            extra.copyInto(headers);
            if (!client.request(args[i], args[i + 1], host, port, headers)) {
                System.err.println("The engine is busy or still deploying");
                System.exit(1);
            }
            OutputStream o = System.out;
            o.write(("HTTP/1.1 " + client.status + " " + client.reason + "\r\n" + client.headers + "\r\n").getBytes("ISO-8859-1"));
            client.content.writeTo(o);
            o.flush();
        } finally {
            socket.close();
        }
    }
}
