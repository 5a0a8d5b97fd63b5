package com.brameto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A test's side of one TCP connection: a PLC or a platform connected to the program's servers, or
 * the program's EWM connection accepted by a test listener. Every message ends with CR LF.
 */
public class TestClient implements AutoCloseable {
    private final Socket socket;
    private final InputStream in;

    public TestClient(int port) throws IOException {
        this(new Socket("127.0.0.1", port));
    }

    public TestClient(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
    }

    /** Sends the bytes as they are (a frame given whole, CR LF included). */
    public void send(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    /** Sends the text and CR LF. */
    public void sendLine(String text) throws IOException {
        send((text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The next message, CR LF included, or null when none comes within the time. */
    public byte[] read(int timeoutMillis) throws IOException {
        // The timeout stays set on the socket after this call, so every read sets its own.
        socket.setSoTimeout(timeoutMillis);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int previous = -1;
        try {
            int b;
            // A message ends only at CR directly followed by LF. A lone LF, or CR followed by
            // another byte, stays inside the message.
            while ((b = in.read()) >= 0) {
                message.write(b);
                if (previous == 0x0D && b == 0x0A) {
                    return message.toByteArray();
                }
                previous = b;
            }
        } catch (SocketTimeoutException e) {
            // nothing more within the time
        }
        // Both end of stream and timeout give null; bytes read before then are discarded.
        return null;
    }

    /** The next message as text, without CR LF, or null when none comes within the time. */
    public String readLine(int timeoutMillis) throws IOException {
        byte[] message = read(timeoutMillis);
        // Every returned message ends with CR LF, so cutting two bytes removes exactly the
        // terminator.
        return message == null ? null : new String(message, 0, message.length - 2, StandardCharsets.UTF_8);
    }

    /** The next message whose text contains the part, skipping others; null when none comes. */
    public String readLineContaining(String part, int timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        String line;
        while (System.currentTimeMillis() < end
                && (line = readLine((int) Math.max(1, end - System.currentTimeMillis()))) != null) {
            if (line.contains(part)) {
                return line;
            }
        }
        return null;
    }

    /**
     * The next frame `02 01 cmd ...` with that command byte, skipping others (such as the frames
     * ConfigSyncTask sends every 3 s); null when none comes within the time.
     */
    public byte[] readFrame(int cmd, int timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        byte[] frame;
        while (System.currentTimeMillis() < end
                && (frame = read((int) Math.max(1, end - System.currentTimeMillis()))) != null) {
            // Byte 2 is the command. Masking with 0xFF turns the signed byte into 0-255, so
            // commands above 127 still match.
            if (frame.length > 2 && (frame[2] & 0xFF) == cmd) {
                return frame;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
