/*
 * SMTP stand-in for the vendor's mail server, which can't be reached here. It lets the program's
 * "Contact us" and "Error log" windows send their mail somewhere: it listens on 127.0.0.1, speaks
 * just enough SMTP for javax.mail (EHLO/HELO, MAIL, RCPT, DATA, RSET, NOOP, QUIT), prints every
 * mail it receives to stdout and delivers nothing.
 *
 * Run:  java stubs/SmtpStandIn.java <port>
 * and start the program with -Dmail.smtp.host=localhost -Dmail.smtp.port=<port>.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SmtpStandIn {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SMTP stand-in listening on 127.0.0.1:" + port);
            // Clients are served one at a time, and others wait in the backlog of 50. A usual SMTP
            // server would take them at once.
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    System.out.println("Connection failed: " + e);
                }
            }
        }
    }

    /** Answers one client until QUIT or until it hangs up. */
    private static void serve(Socket socket) throws IOException {
        // ISO-8859-1 passes every byte through unchanged
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
        String from = "";
        StringBuilder to = new StringBuilder();
        reply(out, "220 localhost SMTP stand-in");
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
            switch (command) {
                case "EHLO", "HELO" -> reply(out, "250 localhost");
                case "MAIL" -> {
                    from = argument(line);
                    to.setLength(0);
                    reply(out, "250 OK");
                }
                case "RCPT" -> {
                    // Recipients are never refused.
                    to.append(to.length() == 0 ? "" : ", ").append(argument(line));
                    reply(out, "250 OK");
                }
                case "DATA" -> {
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    System.out.println("=== Mail from " + from + " to " + to + " ===");
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        // a leading dot was doubled by the sender
                        System.out.println(line.startsWith(".") ? line.substring(1) : line);
                    }
                    System.out.println("=== End of mail ===");
                    reply(out, "250 OK: received");
                }
                case "RSET", "NOOP" -> reply(out, "250 OK");
                case "QUIT" -> {
                    reply(out, "221 Bye");
                    return;
                }
                default -> reply(out, "502 Command not implemented");
            }
        }
    }

    /** The address in "MAIL FROM:<a>" or "RCPT TO:<a>". */
    private static String argument(String line) {
        int colon = line.indexOf(':');
        return colon < 0 ? "" : line.substring(colon + 1).trim();
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }
}
