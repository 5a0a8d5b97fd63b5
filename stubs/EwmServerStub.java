/*
 * Stand-in for the warehouse (EWM) server, which cannot be had here. It is not part of the program.
 * It listens on a port (9100 by default, or the first argument), prints each telegram it receives
 * from the sorter server, and sends each line typed on its standard input as a telegram, ended by
 * CR LF, to the connected sorter server.
 *
 * Run: java stubs/EwmServerStub.java [port]
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class EwmServerStub {
    private static volatile Socket client;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        ServerSocket server = new ServerSocket(port);
        System.out.println("EWM stand-in listening on port " + port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    client = socket;
                    System.out.println("connected: " + socket.getRemoteSocketAddress());
                    printTelegrams(socket.getInputStream());
                    System.out.println("disconnected: " + socket.getRemoteSocketAddress());
                } catch (Exception e) {
                    System.out.println("connection error: " + e.getMessage());
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            Socket socket = client;
            if (socket == null || socket.isClosed()) {
                System.out.println("no sorter server connected");
                continue;
            }
            OutputStream out = socket.getOutputStream();
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            System.out.println("sent: " + line);
        }
    }

    /** Prints each CR LF ended telegram until the connection closes. */
    private static void printTelegrams(InputStream input) throws Exception {
        StringBuilder telegram = new StringBuilder();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) > 0) {
            telegram.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            int end;
            while ((end = telegram.indexOf("\r\n")) >= 0) {
                System.out.println("received: " + telegram.substring(0, end));
                telegram.delete(0, end + 2);
            }
        }
    }
}
