/*
 * Gives the PLC frame tests their shared rows, byte helpers and cleanup. With one instance per
 * class, writeConfigRows writes the sorter, slot and trash slot rows, calls init on slotService
 * and sorterService afterwards, and snapshots MachineParams and SorterParams before changing two
 * settings. removeConfigRows deletes the rows; drops the events, sorters, client entries and cars
 * 5711 to 5799 held in memory; and refills both params from the snapshot. The static builders
 * produce the byte frames a test sends and, through reply, the acknowledgement it expects, while
 * u16, slotsAt and errorAt read fields out of frames the program sends. The instance helpers reach
 * the program through HTTP, its plat server's clients, the database and UDP.
 */
package com.brameto.frames;

import static org.junit.jupiter.api.Assertions.fail;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.SorterTestBase;
import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.net.base.NetChannel;
import com.brameto.services.MonitorService;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.ScreenService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rows and helpers of the PLC frame tests: sorter lines 57 and 58, slots 5701-5705, trash
 * slots (error 3 for "57,58", error 5 for 57, error 96 for any line), cars 5711-5799 and
 * barcodes starting with "T5". Frames are built from the decoders' offsets: 01 02 cmd, big-endian
 * fields, 0D 0A.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class FrameTestBase extends SorterTestBase {

    static final String LINE = "57";
    static final String LINE_B = "58";
    static final String PLC_ID = "T5PLC";
    /**
     * Milliseconds modulo 100000000 give a per-run text of at most eight digits.
     */
    static final String STAMP = String.valueOf(System.currentTimeMillis() % 100000000L);

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected SorterService sorterService;
    @Autowired
    protected SlotService slotService;
    @Autowired
    protected SortInfoService sortInfoService;
    @Autowired
    protected MachineParams machineParams;
    @Autowired
    protected SorterParams sorterParams;
    @Autowired
    protected SortConfig sortConfig;
    @Autowired
    protected MonitorService monitorService;
    @Autowired
    protected ScreenService screenService;
    @Autowired
    protected PacketEventLogService packetEventLogService;

    private Map<String, Object> machineValues;
    private Map<String, Object> sorterValues;

    @BeforeAll
    void writeConfigRows() {
        // Leftovers of an earlier run are removed first, so the inserts do not clash with them.
        deleteRows();
        // Both lines take their area from sortConfig, and the value is passed once for each row.
        jdbc.update("INSERT INTO tt_sorter_config(sorter_id, sorter_name, packet, upload, no_upload_error, auto_sj,"
                + " client_sorter_id, area) VALUES ('57', 'T5 line', 1, 1, '', 0, 'T5C57', ?),"
                + " ('58', 'T5 line', 1, 1, '', 0, 'T5C58', ?)", sortConfig.getArea(), sortConfig.getArea());
        jdbc.update("INSERT INTO tt_slot_config(slot_id, slot_district, slot_whether_upload) VALUES ('5701', 1, 0),"
                + " ('5702', 1, 0), ('5703', 1, 0), ('5704', 1, 0), ('5705', 1, 0)");
        jdbc.update("INSERT INTO tt_trash_slots(slot_id, type_id, sorter_id) VALUES (5705, 3, '57,58'),"
                + " (5704, 5, '57'), (5703, 96, NULL)");
        // The inits come after the inserts, and run again in removeConfigRows after the deletes,
        // so each load happens with the rows of that moment in place.
        slotService.init();
        sorterService.init();
        // The snapshot must come before the two setters; otherwise the restore in removeConfigRows
        // would keep maxLoopCircles 3 and multiCodeCheck false.
        machineValues = BeanUtil.beanToMap(machineParams);
        sorterValues = BeanUtil.beanToMap(sorterParams);
        machineParams.setMaxLoopCircles(3);
        sorterParams.setMultiCodeCheck(false);
    }

    @AfterAll
    @SuppressWarnings("unchecked")
    void removeConfigRows() {
        // String.valueOf turns a null barcode into "null" rather than failing. The null check on
        // carId comes before the range test, so unboxing never meets null.
        packetEventLogService.getEventQueue().removeIf(event -> String.valueOf(event.getBarcode()).startsWith("T5")
                || event.getCarId() != null && event.getCarId() >= 5711 && event.getCarId() < 5800);
        deleteRows();
        jdbc.update("DELETE FROM tt_packet_off_info WHERE barcode LIKE 'T5%'");
        jdbc.update("DELETE FROM tt_packet_off_info_report WHERE barcode LIKE 'T5%'");
        jdbc.update("DELETE FROM tt_packet_off_info_sync WHERE barcode LIKE 'T5%'");
        jdbc.update("DELETE FROM tt_packet_scan_info WHERE barcode LIKE 'T5%'");
        // Packet on rows are matched on sorter_id, not on barcode.
        jdbc.update("DELETE FROM tt_packet_on_info WHERE sorter_id IN (57, 58)");
        // '57__' matches 57 followed by exactly two characters, such as 5701.
        jdbc.update("DELETE FROM tt_slot_pack_info WHERE slot_id LIKE '57__'");
        slotService.init();
        Map<String, SorterInfo> clients = (ConcurrentHashMap<String, SorterInfo>) ReflectionTestUtils.getField(
                sorterService, "sortersClients");
        for (String line : List.of(LINE, LINE_B)) {
            sorterService.getSorters().remove(line);
            clients.values().removeIf(info -> line.equals(info.getSorterId()));
        }
        // Each car number is removed both as sort info and as packet on info.
        for (int car = 5711; car < 5800; car++) {
            sortInfoService.removeSortInfo(String.valueOf(car));
            sorterService.removePacketOnInfo(String.valueOf(car));
        }
        BeanUtil.fillBeanWithMap(machineValues, machineParams, false);
        BeanUtil.fillBeanWithMap(sorterValues, sorterParams, false);
        // Nulls the monitor channel and both screens, whatever a test set them to.
        monitorService.setChannel(null);
        screenService.setSlotScreen(null);
        screenService.setBigScreen(null);
    }

    private void deleteRows() {
        jdbc.update("DELETE FROM tt_sorter_config WHERE sorter_id IN ('57', '58')");
        jdbc.update("DELETE FROM tt_slot_config WHERE slot_id LIKE '57__'");
        jdbc.update("DELETE FROM tt_trash_slots WHERE slot_id BETWEEN 5700 AND 5799");
        jdbc.update("DELETE FROM tt_packet_event_log WHERE barcode LIKE 'T5%' OR car_id BETWEEN 5711 AND 5799");
    }

    // ---- frames ----

    static byte[] frame(int cmd, byte[]... parts) {
        // For example, frame(0x08, ...) starts 01 02 08, and every frame ends 0D 0A.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(1, 2, cmd));
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        out.writeBytes(bytes(0x0D, 0x0A));
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x164F becomes 0x4F; u16 depends on this.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static byte[] u16(int value) {
        // Big-endian: 5711 is 0x164F, which gives 16 4F.
        return bytes(value >> 8, value);
    }

    /** A length byte and the text. */
    static byte[] text(String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // The length byte counts UTF-8 bytes, so "T5A" becomes 03 54 35 41.
        return ByteBuffer.allocate(data.length + 1).put((byte) data.length).put(data).array();
    }

    static byte[] platScan(String line, int mode, String barcode) {
        // Command 0x05 takes the line number and mode as one byte each, then the barcode and PLC
        // id as length-prefixed texts.
        return frame(0x05, bytes(Integer.parseInt(line), mode), text(barcode), text(PLC_ID));
    }

    static byte[] packetOn(int car, String line, int mode, String barcode, int weight) {
        // Command 0x03 takes the car as two bytes, the line and mode, the barcode and PLC id, and
        // the weight as two bytes.
        return frame(0x03, u16(car), bytes(Integer.parseInt(line), mode), text(barcode), text(PLC_ID), u16(weight));
    }

    /** Car and trigger status 1, OBR 1, the barcodes, PLC-ID, turn, line, then 12.5/30/4/1500/12.3. */
    static byte[] obrScan(int car, int turn, String line, String... barcodes) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        for (String barcode : barcodes) {
            codes.writeBytes(text(barcode));
        }
        // Five fixed-width ASCII digit fields of 4, 4, 4, 8 and 4 characters, 24 bytes in all.
        byte[] sizes = ("0125" + "0300" + "0040" + "00001500" + "0123").getBytes(StandardCharsets.US_ASCII);
        // The barcode count is one byte and must match the number of texts that follow it.
        return frame(0x06, u16(car), bytes(1, 1, 1, barcodes.length), codes.toByteArray(), text(PLC_ID),
                bytes(turn, Integer.parseInt(line)), sizes);
    }

    static byte[] packetOff(int car, int slot, int error) {
        // Command 0x08 takes the car, three zero bytes, the slot as two bytes, the error code
        // byte, the PLC id and a final 1.
        return frame(0x08, u16(car), bytes(0, 0, 0), u16(slot), bytes(error), text(PLC_ID), bytes(1));
    }

    /** The acknowledgement the program sends: the frame itself starting 02 01. */
    static byte[] reply(byte[] frame) {
        // Cloning leaves the sent frame as it was. Only the first two bytes change, so the
        // expected reply carries the same command and body as the frame sent.
        byte[] result = frame.clone();
        result[0] = 2;
        result[1] = 1;
        return result;
    }

    static int u16(byte[] frame, int pos) {
        // Masking each byte with 0xFF undoes sign extension: 16 4F gives 5711, and a high byte of
        // 0x80 or more would otherwise make the result negative.
        return ((frame[pos] & 0xFF) << 8) | (frame[pos + 1] & 0xFF);
    }

    /** The slots of a slot command (0x04 or 0x07) whose slot count is at countPos. */
    static List<Integer> slotsAt(byte[] frame, int countPos) {
        List<Integer> slots = new ArrayList<>();
        // The count byte is read signed. Slots follow it at two bytes each, so with a count of 2
        // at p the slots sit at p+1 and p+3.
        for (int i = 0; i < frame[countPos]; i++) {
            slots.add(u16(frame, countPos + 1 + 2 * i));
        }
        return slots;
    }

    /** The error code of a slot command: after the slots and the sort mode byte. */
    static int errorAt(byte[] frame, int countPos) {
        // With a count of 2 at p, the slots end at p+4, the sort mode byte is at p+5 and the error
        // code at p+6; the byte is returned signed.
        return frame[countPos + 1 + 2 * frame[countPos] + 1];
    }

    // ---- the program's side ----

    /** The chutes the WB API (the program's MockController) gives a barcode. */
    List<Integer> wbChutes(String barcode) {
        // The in-feed place is fixed at 157, and the answer is read only for its outbound_chutes
        // array.
        String answer = http.getForObject("/api/v1/sort/item?wb_barcode={b}&in_feed_place_id=157", String.class,
                barcode);
        return JSON.parseObject(answer).getJSONArray("outbound_chutes").toJavaList(Integer.class);
    }

    /** The program's channel of a plat connection made by the test. */
    Channel platChannelOf(Socket socket) throws InterruptedException {
        Channel[] found = new Channel[1];
        // Polls for up to 5000 ms for the client whose remote port equals the test socket's local
        // port, which pairs the program's channel with that socket. The one-element array lets the
        // lambda hand the channel out.
        await("plat channel", 5000, () -> {
            for (NetChannel client : NetTools.getPlatServer().getClients().values()) {
                if (((InetSocketAddress) client.getChannel().getRemoteAddress()).getPort() == socket.getLocalPort()) {
                    found[0] = client.getChannel();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    int count(String tableAndWhere, Object... args) {
        // The args bind to the ? placeholders in the caller's where clause.
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + tableAndWhere, Integer.class, args);
    }

    static DatagramSocket udpListener() throws IOException {
        DatagramSocket socket = new DatagramSocket(UDP_PORT, InetAddress.getLoopbackAddress());
        // The short timeout lets udpJson check its deadline every 200 ms instead of blocking in
        // receive.
        socket.setSoTimeout(200);
        return socket;
    }

    /** The next datagram whose JSON holds the key and value, or fails after the time. */
    static JSONObject udpJson(DatagramSocket socket, String key, Object value, long timeoutMillis)
            throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // One buffer serves every receive, and getLength limits each parse to the current
        // datagram's bytes.
        byte[] buffer = new byte[4096];
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            JSONObject json = JSON.parseObject(
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            // Comparing as strings lets a value such as 5711 match either a JSON number or a text.
            // Other datagrams are skipped until the deadline.
            if (String.valueOf(value).equals(json.getString(key))) {
                return json;
            }
        }
        // fail throws, so the return only satisfies the declared type.
        return fail("No UDP datagram with " + key + "=" + value);
    }
}
