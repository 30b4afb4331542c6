/*
 * Finds a free port by connecting to this host at each port from min to max in turn and stopping
 * at the first refused connection. The port is returned as text, which main prints, and can also
 * be written to a file. "-1" means the argument count was wrong or an exception occurred, such as
 * a non-numeric bound.
 */
package cydarex.jrun.install;

import java.io.PrintWriter;

public class GetControlPort {

    public static void main(String[] argv) {
        System.out.print(scan(argv));
    }

    public static String scan(String[] argv) {
        try {
            if (argv.length >= 2 && argv.length <= 3) {
                int min = Integer.parseInt(argv[0]);
                int max = Integer.parseInt(argv[1]);
                String host;
                java.net.Socket scanner = null;
                int num;
                int port = min;

                //default to loop back address
                host = "127.0.0.1";
                // The local host address replaces the loopback default only if it resolves.
                try {
                    host = java.net.InetAddress.getLocalHost().getHostAddress();
                } catch (java.net.UnknownHostException uhe) {
                }

                boolean good = true;

                // Example: with min 8000 and max 8002, where 8000 accepts the connection and 8001
                // refuses it, the result is 8001. If every port connects, port ends at max; if min
                // exceeds max, the loop never runs and port stays min.
                for (num = min; num <= max; num++) {
                    if (good) {
                        port = num;
                        try {
                            scanner = new java.net.Socket(host, port);
                            good = true;
                        } catch (Exception e) {
                            // if you got in the catch() it means you couldn't
                            // connect to the port and it's available
                            good = false;
                            break;
                        } finally {
                            // The catch absorbs close failures, including the case where no socket
                            // was ever assigned.
                            try {
                                scanner.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                if (argv.length == 3) {
                    PrintWriter pw =
                            new PrintWriter(new java.io.FileWriter(argv[2]));
                    pw.print(port + "");
                    pw.flush();
                    pw.close();
                }
                return port + "";
            } else {
                System.err.println("Usage: java cydarex.jrun.install.GetControlPort <min> <max> [output file]");
            }
        } catch (Exception e) {
             System.err.println("Error getting control port number: " + e.getMessage());
        }
        return "-1";
    }
}
