/*
 * Drives the running program's three socket endpoints from outside over real loopback sockets and
 * checks what comes back on each. The frame port takes binary frames, the plat port takes JSON
 * text lines, and the wtco endpoint is a client the program opens to a listener the test binds on
 * EWM_PORT. Several tests pass data across ports: a CheckTime line on the plat port produces a
 * time frame on the frame port, and an echo frame on the frame port produces an EchoTime line on
 * the plat port. awaitRegistered must run before any message whose answer goes to every client of
 * a server, or a client that has not been listed yet misses that answer.
 */
package com.brameto.net;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.SorterTestBase;
import com.brameto.TestClient;
import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.net.base.NetChannel;
import com.brameto.common.socket.common.net.server.factory.NetServer;
import com.brameto.web.service.config.EwmNetTools;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The socket framework as the program runs it: frames on the frame server, JSON messages on the
 * plat server, telegrams on the wtco client connection, all CR LF framed.
 */
class SocketFrameworkTest extends SorterTestBase {

    /** PLC times of this class's echo frames: their bytes hold no 0D 0A. */
    private static final long PLC_TIME = 1_700_000_000_000L;

    @Test
    void checkTimeFromPlatGoesToEveryFrameClient() throws Exception {
        // The raw sockets are created before the try so that their local ports are known;
        // awaitRegistered matches the server's clients by those ports.
        List<Socket> frames = List.of(new Socket("127.0.0.1", FRAME_PORT), new Socket("127.0.0.1", FRAME_PORT));
        try (TestClient frame1 = new TestClient(frames.get(0)); TestClient frame2 = new TestClient(frames.get(1));
             TestClient plat = new TestClient(PLAT_PORT)) {
            // Both frame clients must be listed before CheckTime is sent, or one of them could
            // miss its reply.
            frames.forEach(s -> awaitRegistered(NetTools.getFrameServer(), s, true));
            long before = System.currentTimeMillis();
            plat.sendLine("{\"ServiceName\":\"CheckTime\"}");
            for (TestClient frame : List.of(frame1, frame2)) {
                // The 14-byte reply is 02 01 11, an 8-byte time, 01 and 0D 0A. The time sits in
                // bytes 3 to 10.
                byte[] reply = frame.readFrame(0x11, 5000);
                assertThat(reply).hasSize(14).startsWith(2, 1, 0x11).endsWith(1, 0x0D, 0x0A);
                // ByteBuffer reads big-endian by default. The one-second slack on each side allows
                // for time passing between the send and the read.
                assertThat(ByteBuffer.wrap(reply, 3, 8).getLong())
                        .isBetween(before - 1000, System.currentTimeMillis() + 1000);
            }
            // CheckTime answers the frame clients only, so nothing comes back on the plat
            // connection within 300 ms.
            assertThat(plat.readLine(300)).isNull();
            // A closed client leaves the list the replies are sent to.
            frame2.close();
            // Frame 2's entry must go while frame 1's stays, which shows the server removes only
            // the connection that was closed.
            awaitRegistered(NetTools.getFrameServer(), frames.get(1), false);
            awaitRegistered(NetTools.getFrameServer(), frames.get(0), true);
        }
    }

    @Test
    void echoTimeFrameGoesToPlatClients() throws Exception {
        Socket platSocket = new Socket("127.0.0.1", PLAT_PORT);
        try (TestClient frame = new TestClient(FRAME_PORT); TestClient plat = new TestClient(platSocket)) {
            // The EchoTime line goes to every plat client, so this plat client must be listed
            // before the frame is sent.
            awaitRegistered(NetTools.getPlatServer(), platSocket, true);
            long before = System.currentTimeMillis();
            frame.send(echoFrame(PLC_TIME + 1));
            // Each test uses its own PLC time, PLC_TIME plus 1 to 4, so a line left over from
            // another test cannot match here.
            JSONObject echo = JSON.parseObject(plat.readLineContaining("\"plcTime\":" + (PLC_TIME + 1), 5000));
            assertThat(echo.getString("ServiceName")).isEqualTo("EchoTime");
            long serverTime = echo.getLongValue("serverTime");
            assertThat(serverTime).isBetween(before, System.currentTimeMillis());
            // delta is serverTime minus the PLC time, written with an ms suffix. For example, a
            // serverTime of 1_700_000_000_501 gives "500ms".
            assertThat(echo.getString("delta")).isEqualTo((serverTime - PLC_TIME - 1) + "ms");
        }
    }

    @Test
    void badFramesAreAnsweredOrDroppedAndTheConnectionStaysUsable() throws Exception {
        Socket platSocket = new Socket("127.0.0.1", PLAT_PORT);
        try (TestClient frame = new TestClient(FRAME_PORT); TestClient plat = new TestClient(platSocket)) {
            awaitRegistered(NetTools.getPlatServer(), platSocket, true);
            // Without the 01 02 head: the error frame.
            frame.send(new byte[]{9, 9, 0x11, 0x0D, 0x0A});
            // The error frame is 02 01 EE 01 0D 0A, six bytes.
            assertThat(frame.readFrame(0xEE, 5000)).containsExactly(2, 1, 0xEE, 1, 0x0D, 0x0A);
            // With the head but no decoder for the command: nothing.
            frame.send(new byte[]{1, 2, 0x7E, 0x0D, 0x0A});
            // A null here means no EE frame arrived within 800 ms.
            assertThat(frame.readFrame(0xEE, 800)).isNull();
            // A valid echo frame after the two bad ones still reaches the plat client, which shows
            // the bad frames did not break the connection.
            frame.send(echoFrame(PLC_TIME + 2));
            assertThat(plat.readLineContaining("\"plcTime\":" + (PLC_TIME + 2), 5000)).contains("EchoTime");
        }
    }

    @Test
    void twoFramesInOneWriteAreBothHandled() throws Exception {
        Socket platSocket = new Socket("127.0.0.1", PLAT_PORT);
        try (TestClient frame = new TestClient(FRAME_PORT); TestClient plat = new TestClient(platSocket)) {
            awaitRegistered(NetTools.getPlatServer(), platSocket, true);
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(echoFrame(PLC_TIME + 3));
            both.write(echoFrame(PLC_TIME + 4));
            // Both 14-byte frames go out in a single write of 28 bytes, so the server has to split
            // them at the 0D 0A that ends each frame.
            frame.send(both.toByteArray());
            List<Long> seen = new ArrayList<>();
            long end = System.currentTimeMillis() + 5000;
            // Lines are read until both PLC times have been seen or the shared 5 s deadline
            // passes. Any other line is skipped.
            while (seen.size() < 2 && System.currentTimeMillis() < end) {
                // The remaining time is kept at 1 or more so the timeout passed in is never zero
                // or negative.
                String line = plat.readLineContaining("EchoTime", (int) Math.max(1, end - System.currentTimeMillis()));
                if (line != null) {
                    seen.add(JSON.parseObject(line).getLongValue("plcTime"));
                }
            }
            assertThat(seen).containsExactlyInAnyOrder(PLC_TIME + 3, PLC_TIME + 4);
        }
    }

    @Test
    void unknownOrMalformedJsonGetsNothingAndThePlatConnectionStaysUsable() throws Exception {
        Socket frameSocket = new Socket("127.0.0.1", FRAME_PORT);
        try (TestClient frame = new TestClient(frameSocket); TestClient plat = new TestClient(PLAT_PORT)) {
            awaitRegistered(NetTools.getFrameServer(), frameSocket, true);
            // Three messages in one write: an unknown ServiceName, no ServiceName, not JSON.
            plat.send(("{\"ServiceName\":\"T4NoSuchService\"}\r\n{\"platId\":\"T4\"}\r\nnot json\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // None of the three messages gets a reply within 800 ms.
            assertThat(plat.readLine(800)).isNull();
            // A CheckTime that then reaches the frame client shows the plat connection still works
            // after the bad input.
            plat.sendLine("{\"ServiceName\":\"CheckTime\"}");
            assertThat(frame.readFrame(0x11, 5000)).hasSize(14);
        }
    }

    @Test
    void telegramOnTheWtcoConnectionIsAnsweredOnIt() throws Exception {
        // The fields are concatenated to a fixed width: 8 + 8 + 18 + 2 + 10 + 4 + 4 = 54
        // characters.
        String life = "T4EWM001" + "WCS_M_01" + " ".repeat(18) + "  " + "0000000041" + "    " + "LIFE";
        try (ServerSocket listener = new ServerSocket()) {
            // Address reuse is set before bind so the port can be bound again soon after an
            // earlier run has closed it.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress("127.0.0.1", EWM_PORT));
            // The program's client retries every 5 s.
            listener.setSoTimeout(15000);
            // accept waits until the program's client connects. It throws if no connection comes
            // within the 15 s timeout.
            try (TestClient ewm = new TestClient(listener.accept())) {
                ewm.sendLine(life);
                assertThat(ewm.readLineContaining("LIFE", 5000)).startsWith("WCS_M_").endsWith("LIFE");
                // The program sends on the same connection (EwmNetTools, as WebPacketOffCmd does).
                NetChannel wtco = EwmNetTools.getClient(EwmNetTools.CLIENT_WTCO);
                // isConnected shows the program's channel to this listener is open before a
                // telegram is sent over it.
                assertThat(wtco.getChannel().isConnected()).isTrue();
                wtco.sendJsonContent("T4-TELEGRAM");
                assertThat(ewm.readLineContaining("T4-TELEGRAM", 5000)).isEqualTo("T4-TELEGRAM");
            }
            // The connection closed by the server is opened again.
            try (TestClient again = new TestClient(listener.accept())) {
                // A LIFE reply on the new accepted connection shows the program has reconnected
                // and answers as before.
                again.sendLine(life);
                assertThat(again.readLineContaining("LIFE", 5000)).startsWith("WCS_M_");
            }
        }
    }

    /** 01 02 11, the PLC time (8 bytes), 01, 0D 0A. */
    private static byte[] echoFrame(long plcTime) {
        // 3 + 8 + 3 = 14 bytes. putLong writes big-endian, so the time fills bytes 3 to 10.
        return ByteBuffer.allocate(14).put(new byte[]{1, 2, 0x11}).putLong(plcTime)
                .put(new byte[]{1, 0x0D, 0x0A}).array();
    }

    /** Waits until the server lists (or no longer lists) the connection of that test socket. */
    private static void awaitRegistered(NetServer server, Socket socket, boolean registered) {
        // Polls every 20 ms for up to 5 s. The assertion fails the test once the deadline passes
        // with the state still wrong.
        long end = System.currentTimeMillis() + 5000;
        while (isRegistered(server, socket.getLocalPort()) != registered) {
            assertThat(System.currentTimeMillis()).as("client registered = " + registered).isLessThan(end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the wait ends without checking the state.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean isRegistered(NetServer server, int port) {
        // The server sees the test socket's local port as its client's remote port. A client whose
        // remote address is not an InetSocketAddress never matches.
        return server.getClients().values().stream().anyMatch(client ->
                client.getChannel().getRemoteAddress() instanceof InetSocketAddress address && address.getPort() == port);
    }
}
