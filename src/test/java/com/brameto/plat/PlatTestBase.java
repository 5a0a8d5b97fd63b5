package com.brameto.plat;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.SorterTestBase;
import com.brameto.TestClient;
import com.brameto.common.net.NetTools;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jboss.netty.channel.Channel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The plat tests' rows and peers: sorter lines 61 and 62 (client ids T6C61, T6C62), slots 6101 and
 * 6102 (packed and uploaded), 6103 (not uploaded, so never packed) and 6104, barcodes T6*, car 6101,
 * users 961xx. The rows are written before and removed after each class, and the lines and slots
 * reloaded, so the program's memory holds them only while the class runs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class PlatTestBase extends SorterTestBase {

    /**
     * Line and slot ids are the strings the program keys its maps by. The SQL below repeats them
     * as literals, so a change here must be made there too.
     */
    static final String LINE_A = "61";
    static final String LINE_B = "62";
    static final String SLOT_A = "6101";
    static final String SLOT_B = "6102";
    static final String SLOT_NO_UPLOAD = "6103";
    static final String SLOT_D = "6104";

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected SorterService sorterService;
    @Autowired
    protected SlotService slotService;
    @Autowired
    protected SortInfoService sortInfoService;
    @Autowired
    protected SortConfig sortConfig;
    @Autowired
    protected RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private PacketEventLogService packetEventLogService;

    private final Map<TestClient, Integer> localPorts = new HashMap<>();

    @BeforeAll
    void writeRows() {
        // Clears rows left by a run that stopped before its cleanup, so they don't collide with
        // the inserts below.
        removeRows();
        jdbc.update("INSERT INTO tt_sorter_config(sorter_id, sorter_name, packet, upload, no_upload_error, auto_sj,"
                + " client_sorter_id, area) VALUES ('61', 'T6 line A', 1, 1, '', 0, 'T6C61', ?),"
                + " ('62', 'T6 line B', 1, 1, '', 0, 'T6C62', ?)", sortConfig.getArea(), sortConfig.getArea());
        // 6103 alone has slot_whether_upload 1. That is the slot the class comment calls not
        // uploaded.
        jdbc.update("INSERT INTO tt_slot_config(slot_id, slot_district, slot_whether_upload) VALUES"
                + " ('6101', 1, 0), ('6102', 1, 0), ('6103', 1, 1), ('6104', 1, 0)");
        // Reloaded only after the inserts, so the services read the new rows into memory.
        sorterService.init();
        slotService.init();
    }

    @AfterAll
    void removeRowsAndReload() {
        // Deletes the rows first, so the slotService.init below reloads slots without 6101-6104.
        removeRows();
        sorterService.getSorters().remove(LINE_A);
        sorterService.getSorters().remove(LINE_B);
        ((Map<?, ?>) ReflectionTestUtils.getField(sorterService, "sortersClients")).keySet().removeAll(
                List.of("T6C61", "T6C62"));
        // Drops the sort info the tests leave for car 6101.
        sortInfoService.removeSortInfo("6101");
        slotService.init();
    }

    private void removeRows() {
        jdbc.update("DELETE FROM tt_sorter_config WHERE sorter_id IN ('61', '62')");
        // '610_' matches four-character ids 6100 to 6109, which covers 6101-6104.
        jdbc.update("DELETE FROM tt_slot_config WHERE slot_id LIKE '610_'");
        jdbc.update("DELETE FROM tt_trash_slots WHERE slot_id BETWEEN 6100 AND 6199");
        jdbc.update("DELETE FROM tt_slot_pack_info WHERE slot_id LIKE '610_'");
        for (String table : List.of("tt_packet_off_info", "tt_packet_off_info_report", "tt_packet_off_info_sync",
                "tt_packet_on_info", "tt_packet_event_log", "tt_local_sort_info", "tt_packet_scan_info")) {
            jdbc.update("DELETE FROM " + table + " WHERE barcode LIKE 'T6%'");
        }
        // Drops queued events for T6 barcodes that are not yet saved. Otherwise a later save could
        // write rows back after the delete above.
        packetEventLogService.getEventQueue().removeIf(e -> e.getBarcode() != null && e.getBarcode().startsWith("T6"));
        redisTemplate.delete(List.of("platIdUser:96101", "platIdUser:96102", "platIdUser:96103", "platIdUser:96104"));
    }

    @AfterEach
    void closePeers() throws IOException {
        // Closes every peer opened through open() in the test. The map is cleared so the next test
        // matches no port left from this one.
        for (TestClient client : localPorts.keySet()) {
            client.close();
        }
        localPorts.clear();
    }

    TestClient plat() throws IOException {
        return open(PLAT_PORT);
    }

    /** A PLC on the frame port, returned once the frame server counts it among its clients. */
    TestClient plc() throws Exception {
        TestClient plc = open(FRAME_PORT);
        await("PLC client connected", () -> NetTools.getFrameServer().getClients().values().stream()
                .anyMatch(client -> isPeer(client.getChannel(), plc)));
        return plc;
    }

    private TestClient open(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        TestClient client = new TestClient(socket);
        // The program sees this local port as the peer's remote port, and isPeer matches on it.
        localPorts.put(client, socket.getLocalPort());
        return client;
    }

    /** Whether the program's channel is the open connection of that peer. */
    boolean isPeer(Object channel, TestClient peer) {
        // Anything that is not a connected Channel, null included, is no peer. A peer not opened
        // through open() has no port, and unboxing that null throws.
        return channel instanceof Channel ch && ch.isConnected()
                && ((InetSocketAddress) ch.getRemoteAddress()).getPort() == localPorts.get(peer);
    }

    /** Whether the field of the service holds the peer's channel (screen and monitor registration). */
    boolean registered(Object service, String field, TestClient peer) {
        return isPeer(ReflectionTestUtils.getField(service, field), peer);
    }

    /** A JSON message: the service name, then key and value pairs. */
    static String msg(String serviceName, Object... keysAndValues) {
        // An ordered object keeps ServiceName first and the pairs in the order given.
        JSONObject json = new JSONObject(true);
        json.put("ServiceName", serviceName);
        // Pairs are read two at a time. An odd count runs past the array end, and a key that is
        // not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json.toJSONString();
    }

    /** Sends the message and returns the first reply whose ServiceName is replyName. */
    static JSONObject ask(TestClient client, String message, String replyName) throws IOException {
        client.sendLine(message);
        return next(client, json -> replyName.equals(json.getString("ServiceName")));
    }

    /** The next JSON message the peer receives that matches, skipping others; fails after 5 s. */
    static JSONObject next(TestClient client, Predicate<JSONObject> match) throws IOException {
        // One deadline covers all reads. Each read waits only the time left, and at least 1 ms, so
        // the wait never reaches zero or goes below it.
        long end = System.currentTimeMillis() + 5000;
        String line;
        while (System.currentTimeMillis() < end
                && (line = client.readLine((int) Math.max(1, end - System.currentTimeMillis()))) != null) {
            // Every line must be a JSON object; any other line fails the parse.
            JSONObject json = JSON.parseObject(line);
            if (match.test(json)) {
                return json;
            }
        }
        // fail throws, so the return only satisfies the return type.
        return fail("No matching JSON message came");
    }

    /** Registers a slot screen and reads the message it gets for each slot. */
    List<JSONObject> registerSlotScreen(TestClient screen) throws IOException {
        // Expects one screenSlot message per slot. If fewer come, the 5 s wait in next fails.
        int count = slotService.getSlotInfoCount();
        screen.sendLine(msg("ScreenSlotInit"));
        List<JSONObject> all = new ArrayList<>();
        while (all.size() < count) {
            all.add(next(screen, json -> "screenSlot".equals(json.getString("ServiceName"))));
        }
        return all;
    }

    /** The next slot command frame (0x04) for the barcode. */
    static byte[] sortFrame(TestClient plc, String barcode) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        byte[] frame;
        while (System.currentTimeMillis() < end
                && (frame = plc.readFrame(0x04, (int) Math.max(1, end - System.currentTimeMillis()))) != null) {
            // Byte 5 holds the barcode length and the barcode follows from byte 6 in ASCII. Frames
            // for other barcodes are skipped.
            if (frame[5] == barcode.length()
                    && barcode.equals(new String(frame, 6, barcode.length(), StandardCharsets.US_ASCII))) {
                return frame;
            }
        }
        return fail("No slot command frame for " + barcode);
    }

    /** The slots of a slot command frame (after the barcode, the road slot value and the count). */
    static List<Integer> frameSlots(byte[] frame) {
        // For barcode "T6A1" (length 4), n = 6 + 4 + 2 = 12. frame[12] is the count, and each slot
        // is two big-endian bytes from byte 13 on: 0x17 0xD5 gives 6101.
        int n = 6 + frame[5] + 2;
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < frame[n]; i++) {
            slots.add(((frame[n + 1 + 2 * i] & 0xFF) << 8) | (frame[n + 2 + 2 * i] & 0xFF));
        }
        return slots;
    }

    static byte[] hex(String bytes) {
        // Takes space-separated hex pairs, for example "02 01 26".
        return HexFormat.ofDelimiter(" ").parseHex(bytes);
    }

    SorterInfo line(String sorterId) {
        return sorterService.getSorterById(sorterId);
    }

    SlotInfo slot(String slotId) {
        return slotService.getSlotInfo(slotId);
    }

    /** The slot's box code once the allocation task has given it one (and unlocked the slot). */
    String allocatedBoxCode(String slotId) throws InterruptedException {
        return newBoxCode(slotId, "");
    }

    /** The slot's next box code, once a pack or renew has replaced the old one and unlocked it. */
    String newBoxCode(String slotId, String oldBoxCode) throws InterruptedException {
        // A box code alone is not enough; the slot must also no longer need one and must be
        // unlocked (status 0). With oldBoxCode "" the empty check is what makes the wait hold off
        // until a code is given.
        await("new box code of slot " + slotId, () -> !slot(slotId).isNeedAllocBoxCode()
                && !slot(slotId).getBoxInfo().getBoxCode().isEmpty()
                && !oldBoxCode.equals(slot(slotId).getBoxInfo().getBoxCode()) && slot(slotId).getLockStatus() == 0);
        return slot(slotId).getBoxInfo().getBoxCode();
    }

    /** A dropped parcel in the box, as the packet-off table holds it. */
    void insertMail(String id, String boxCode) {
        // The id doubles as the barcode, so the T6% cleanup removes it. Road slot R61 is the value
        // assertPack expects.
        jdbc.update("INSERT INTO tt_packet_off_info(id, barcode, box_code, upload_flag, error_code_plc, road_slot,"
                + " record_time) VALUES (?, ?, ?, 0, 0, 'R61', NOW())", id, id, boxCode);
    }

    List<Map<String, Object>> packRows(String boxCode) {
        return jdbc.queryForList("SELECT * FROM tt_slot_pack_info WHERE box_code = ?", boxCode);
    }

    /** The box's pack row, once the pack has saved it and marked it uploaded. */
    void assertPack(String boxCode, String slotId, int mails) throws InterruptedException {
        // Waits for a success row, then requires it to be the only row for the box.
        await("pack row of " + boxCode,
                () -> packRows(boxCode).stream().anyMatch(row -> "success".equals(row.get("box_type"))));
        assertThat(packRows(boxCode)).singleElement().satisfies(row -> assertThat(row)
                .containsEntry("slot_id", slotId).containsEntry("mail_count", mails)
                .containsEntry("upload_flag", 1).containsEntry("road_slot", "R61"));
    }
}
