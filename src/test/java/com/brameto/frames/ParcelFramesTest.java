/*
 * Drives one parcel's frames (platform scan 0x05, packet on 0x03, OBR scan 0x06, packet off 0x08)
 * through the PLC test client. It checks the commands sent back (0x04 slots for the platform, 0x07
 * slots for a car), the in-memory scan queue, packet-on records and SortInfo, the database rows,
 * and the messages to monitor, PLAT and UDP listeners. A scan waits in the line's queue, moves to
 * the car at packet on or OBR scan, and leaves the car at packet off, so frames are sent in that
 * order. WB API calls are seen through a logback ListAppender on ApiClientExample, and changed
 * parameters and channels are reset in finally.
 */
package com.brameto.frames;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.TestClient;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.wbapi.ApiClientExample;

import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A parcel's frames: platform scan (0x05), packet on (0x03), OBR scan (0x06) and packet off
 * (0x08), and the rules of the OBR scan.
 */
class ParcelFramesTest extends FrameTestBase {

    @Test
    void parcelRunsFromPlatformScanToPacketOff() throws Exception {
        String barcode = "T5A" + STAMP;
        int car = 5711;
        // The chutes expected for this barcode; the same list must appear in the 0x04 and 0x07
        // commands and in the server_slots column.
        List<Integer> chutes = wbChutes(barcode);
        Logger apiLog = (Logger) LoggerFactory.getLogger(ApiClientExample.class);
        ListAppender<ILoggingEvent> apiCalls = new ListAppender<>();
        // The appender is started before it is attached, because logback's AppenderBase ignores
        // events while an appender is not started.
        apiCalls.start();
        apiLog.addAppender(apiCalls);
        try (TestClient plc = new TestClient(FRAME_PORT); TestClient monitor = new TestClient(PLAT_PORT);
             DatagramSocket udp = udpListener()) {
            // MonitorInit makes this socket the monitor channel, read here by reflection, so that
            // the PacketOffInfo JSON reaches it later.
            monitor.sendLine("{\"ServiceName\":\"MonitorInit\"}");
            await("monitor channel", 5000, () -> ReflectionTestUtils.getField(monitorService, "channel") != null);

            // 0x05: the scan is parked for the line and its slots go to the PLC
            plc.send(platScan(LINE, 1, barcode));
            // Bytes 3 and 4 must be 57 and 0x0A, and byte 5 holds the barcode length n. The
            // barcode fills bytes 6 to 5+n, and slots and error are read at 8+n; for example, a
            // 17-character barcode puts them at 25.
            byte[] platCmd = plc.readFrame(0x04, 8000);
            assertThat(platCmd).isNotNull();
            assertThat(new byte[] {platCmd[3], platCmd[4]}).containsExactly(57, 0x0A);
            assertThat(new String(platCmd, 6, platCmd[5], StandardCharsets.UTF_8)).isEqualTo(barcode);
            assertThat(slotsAt(platCmd, 8 + platCmd[5])).isEqualTo(chutes);
            assertThat(errorAt(platCmd, 8 + platCmd[5])).isZero();
            // In mode 1 the scan is still parked in the line's queue under its barcode after the
            // 0x04 command.
            assertThat(sorterService.getSorterById(LINE).getSortInfoQueue()).containsKey(barcode);

            // 0x03 in mode 1: the induction record is kept for the car, the frame is echoed
            byte[] on = packetOn(car, LINE, 1, barcode, 1234);
            plc.send(on);
            assertThat(plc.readFrame(0x03, 5000)).isEqualTo(reply(on));
            // Weight 1234 in the frame is kept on the car's packet-on record as "1234.00".
            assertThat(sorterService.getPacketOnInfo(String.valueOf(car)).getWeight()).isEqualTo("1234.00");

            // 0x06: a valid read on a car with no bound scan is requested, the slots go to the PLC
            plc.send(obrScan(car, 1, LINE, barcode));
            // In the 0x07 command the car is a u16 at byte 3, and slots and error are read from
            // byte 8.
            byte[] sortCmd = plc.readFrame(0x07, 8000);
            assertThat(sortCmd).isNotNull();
            assertThat(u16(sortCmd, 3)).isEqualTo(car);
            assertThat(slotsAt(sortCmd, 8)).isEqualTo(chutes);
            assertThat(errorAt(sortCmd, 8)).isZero();
            SortInfo sortInfo = sortInfoService.getSortInfo(String.valueOf(car));
            assertThat(sortInfo.getSorterId()).isEqualTo(LINE);
            assertThat(sortInfo.getWeight()).isEqualTo("1234.00");
            // The OBR scan consumes the car's packet-on record; the SortInfo takes over its line
            // and weight.
            assertThat(sorterService.getPacketOnInfo(String.valueOf(car))).isNull();
            await("packet on row", 5000, () -> count("tt_packet_on_info WHERE barcode = ? AND sorter_mode = '1'"
                    + " AND car_id = 5711", barcode) == 1);

            // 0x08: counts, rows, upload, UDP barcode, monitor JSON, acknowledgement
            SlotInfo slot = slotService.getSlotInfo("5701");
            // The box code is allocated asynchronously, and the drop row must carry it, so the
            // test waits until it is set.
            await("box code of slot 5701", 5000, () -> !slot.getBoxInfo().getBoxCode().isEmpty());
            String boxCode = slot.getBoxInfo().getBoxCode();
            byte[] off = packetOff(car, 5701, 0);
            plc.send(off);
            // The drop is acknowledged by echoing the frame. The slot's total and current counts
            // both become 1, and the car's SortInfo is removed asynchronously, hence the await.
            assertThat(plc.readFrame(0x08, 8000)).isEqualTo(reply(off));
            assertThat(slot.getTotalMailCount()).isEqualTo(1);
            assertThat(slot.getCurrentMailCount()).isEqualTo(1);
            await("car's SortInfo removed", 5000, () -> sortInfoService.getSortInfo(String.valueOf(car)) == null);
            Map<String, Object> row = jdbc.queryForMap("SELECT * FROM tt_packet_off_info WHERE barcode = ?", barcode);
            // server_slots joins the chutes with commas, so chutes 5701 and 5702 would read
            // "5701,5702".
            assertThat(row).containsEntry("car_id", car).containsEntry("dropped_slot", 5701)
                    .containsEntry("box_code", boxCode).containsEntry("upload_flag", 1)
                    .containsEntry("error_code_plc", 0).containsEntry("length", "12.5")
                    .containsEntry("server_slots", StrUtil.join(",", chutes));
            assertThat(count("tt_packet_off_info_report WHERE barcode = ? AND dropped_slot = 5701", barcode))
                    .isEqualTo(1);
            assertThat(count("tt_packet_off_info_sync WHERE barcode = ? AND car_id = 5711", barcode)).isEqualTo(1);
            JSONObject item = udpJson(udp, "b", barcode, 5000);
            assertThat(item.getString("a")).isEqualTo("itm");
            // p is the configured area string followed directly by LINE.
            assertThat(item.getString("p")).isEqualTo(sortConfig.getArea() + LINE);
            assertThat(apiCalls.list).anySatisfy(event -> assertThat(event.getFormattedMessage())
                    .contains("POST", "/v1/sort/item", barcode, "response 200"));
            JSONObject packetOffInfo = JSON.parseObject(monitor.readLineContaining("PacketOffInfo", 5000));
            assertThat(packetOffInfo.getString("barcode")).isEqualTo(barcode);
            assertThat(packetOffInfo.getIntValue("droppedSlot")).isEqualTo(5701);

            // the event log rows, saved by PacketEventLogSaveTask every 10 s
            Set<String> events = new HashSet<>();
            // Event types found in each poll are kept in the set, and the await ends once all four
            // have been seen.
            await("event log rows", 15000, () -> {
                events.addAll(jdbc.queryForList("SELECT event_type FROM tt_packet_event_log WHERE barcode = ?",
                        String.class, barcode));
                return events.containsAll(List.of("GET_SLOTS", "PLC_PACKET_ON", "OBR_SCAN", "PACKET_OFF"));
            });
        } finally {
            apiLog.detachAppender(apiCalls);
        }
    }

    @Test
    void packetOnInMode3BindsTheScanAndAnOtherObrReadIsRequested() throws Exception {
        String barcode = "T5B" + STAMP;
        String obrBarcode = "T5C" + STAMP;
        int car = 5712;
        try (TestClient plc = new TestClient(FRAME_PORT); Socket socket = new Socket("127.0.0.1", PLAT_PORT);
             TestClient plat = new TestClient(socket)) {
            // The line's channel is set to this socket's server-side channel so that GetWeight and
            // PlatBinding reach it; finally sets it back to null.
            sorterService.getSorterById(LINE).setChannel(platChannelOf(socket));
            plc.send(platScan(LINE, 3, barcode));
            assertThat(plc.readFrame(0x04, 8000)).isNotNull();

            // In mode 3, packet on binds the parked scan to the car. The SortInfo therefore exists
            // before any OBR read, and the barcode leaves the line's queue.
            byte[] on = packetOn(car, LINE, 3, barcode, 1234);
            plc.send(on);
            assertThat(plc.readFrame(0x03, 5000)).isEqualTo(reply(on));
            // GetWeight (from PacketOnController) comes before PlatBinding (from the decoder)
            JSONObject weight = JSON.parseObject(plat.readLineContaining("GetWeight", 5000));
            assertThat(plat.readLineContaining("PlatBinding", 5000)).contains("\"result\":\"true\"");
            assertThat(weight.getString("barcode")).isEqualTo(barcode);
            // The same frame weight 1234 is sent to PLAT as "12.34" but stored on the packet-on
            // row as "1234.00".
            assertThat(weight.getString("weight")).isEqualTo("12.34");
            SortInfo bound = sortInfoService.getSortInfo(String.valueOf(car));
            assertThat(bound.getBarcode()).isEqualTo(barcode);
            assertThat(bound.getPlcId()).isEqualTo(PLC_ID);
            assertThat(sorterService.getSorterById(LINE).getSortInfoQueue()).doesNotContainKey(barcode);
            await("packet on row", 5000, () -> count("tt_packet_on_info WHERE barcode = ? AND sorter_mode = '3'"
                    + " AND car_id = 5712 AND weight = '1234.00'", barcode) == 1);

            // the OBR reads the platform's barcode: nothing to request
            plc.send(obrScan(car, 1, LINE, barcode));
            // No 0x07 within 1500 ms shows that an OBR read equal to the bound barcode draws no
            // command.
            assertThat(plc.readFrame(0x07, 1500)).isNull();
            // the OBR reads another barcode: requested again, the slots go to the PLC
            plc.send(obrScan(car, 1, LINE, obrBarcode));
            byte[] sortCmd = plc.readFrame(0x07, 8000);
            assertThat(sortCmd).isNotNull();
            assertThat(u16(sortCmd, 3)).isEqualTo(car);
            assertThat(slotsAt(sortCmd, 8)).isEqualTo(wbChutes(obrBarcode));
            assertThat(sortInfoService.getSortInfo(String.valueOf(car)).getBarcode()).isEqualTo(obrBarcode);
        } finally {
            sorterService.getSorterById(LINE).setChannel(null);
        }
    }

    @Test
    void obrNoReadGetsTheTrashSlotsOfError3OfEachNamedLine() throws Exception {
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            for (String line : List.of(LINE, LINE_B)) {
                // Each line uses its own car, because readSortCommand picks commands by car.
                int car = line.equals(LINE) ? 5713 : 5714;
                // With no barcode argument the OBR frame is a no-read. Each line must answer error
                // 3 with trash slot 5705 and store "NoRead" as the barcode.
                plc.send(obrScan(car, 1, line));
                byte[] sortCmd = readSortCommand(plc, car);
                assertThat(errorAt(sortCmd, 8)).isEqualTo(3);
                assertThat(slotsAt(sortCmd, 8)).containsExactly(5705);
                assertThat(sortInfoService.getSortInfo(String.valueOf(car)).getBarcode()).isEqualTo("NoRead");
            }
        }
    }

    @Test
    void obrNoReadOnACarWithNoLineGetsTheFallbackSlots() throws Exception {
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            // Line "0" names no line, so the no-read gets error 3 with an empty slot list.
            plc.send(obrScan(5719, 1, "0"));
            byte[] sortCmd = readSortCommand(plc, 5719);
            assertThat(errorAt(sortCmd, 8)).isEqualTo(3);
            assertThat(slotsAt(sortCmd, 8)).isEmpty();
        }
    }

    @Test
    void aBoundPlatformScanIsUploadedOnPacketOffAndOnARecycle() throws Exception {
        Logger apiLog = (Logger) LoggerFactory.getLogger(ApiClientExample.class);
        ListAppender<ILoggingEvent> apiCalls = new ListAppender<>();
        apiCalls.start();
        apiLog.addAppender(apiCalls);
        try (TestClient plc = new TestClient(FRAME_PORT); DatagramSocket udp = udpListener()) {
            // Errors 0 and 3 use cars 5720 and 5723, both dropped at 5702, and each drop must lead
            // to a POST naming its barcode.
            for (int error : new int[] {0, 3}) {
                String barcode = "T5H" + error + STAMP;
                plc.send(platScan(LINE, 3, barcode));
                assertThat(plc.readFrame(0x04, 8000)).isNotNull();
                plc.send(packetOn(5720 + error, LINE, 3, barcode, 100));
                assertThat(plc.readFrame(0x03, 5000)).isNotNull();
                plc.send(packetOff(5720 + error, 5702, error));
                assertThat(plc.readFrame(0x08, 8000)).isNotNull();
                await("upload of " + barcode, () -> {
                    // AppenderBase.doAppend synchronizes on the appender, so holding its lock
                    // keeps logging threads from adding to the list while it is streamed.
                    synchronized (apiCalls) {
                        return apiCalls.list.stream().anyMatch(e -> e.getFormattedMessage().contains("POST")
                                && e.getFormattedMessage().contains(barcode));
                    }
                });
            }
            // Only the UDP message for the error-0 barcode is checked, and its "i" field must be
            // 2.
            assertThat(udpJson(udp, "b", "T5H0" + STAMP, 5000).getIntValue("i")).isEqualTo(2);
        } finally {
            apiLog.detachAppender(apiCalls);
        }
    }

    @Test
    void aDropTheWbApiFailsToSaveStaysToBeUploaded() throws Exception {
        String sapUrl = sorterParams.getSapUrl();
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            for (int error : new int[] {0, 3}) {
                String barcode = "T5U" + error + STAMP;
                plc.send(platScan(LINE, 3, barcode));
                assertThat(plc.readFrame(0x04, 8000)).isNotNull();
                plc.send(packetOn(5740 + error, LINE, 3, barcode, 100));
                assertThat(plc.readFrame(0x03, 5000)).isNotNull();
                // The URL is changed after packet on, so only the upload made at the drop hits the
                // missing path and the row keeps upload_flag 0. It is restored each round so that
                // the next round's earlier frames use the real URL.
                sorterParams.setSapUrl("http://localhost:" + HTTP_PORT + "/nowhere");
                plc.send(packetOff(5740 + error, 5702, error));
                assertThat(plc.readFrame(0x08, 8000)).isNotNull();
                await("row of " + barcode, () -> count("tt_packet_off_info WHERE barcode = ?", barcode) == 1);
                assertThat(count("tt_packet_off_info WHERE barcode = ? AND upload_flag = 0", barcode)).isEqualTo(1);
                sorterParams.setSapUrl(sapUrl);
            }
        } finally {
            sorterParams.setSapUrl(sapUrl);
        }
    }

    @Test
    void obrNoreadKeepsTheInductionBarcode() throws Exception {
        String barcode = "T5N" + STAMP;
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            plc.send(platScan(LINE, 3, barcode));
            assertThat(plc.readFrame(0x04, 8000)).isNotNull();
            plc.send(packetOn(5730, LINE, 3, barcode, 100));
            assertThat(plc.readFrame(0x03, 5000)).isNotNull();
            // The OBR frame is built by hand, with the text noread in place of a barcode.
            plc.send(frame(0x06, u16(5730), bytes(1, 1, 1, 0), text("noread"), bytes(1, 57)));
            // The event counts whether it is still in the in-memory queue or already in the table,
            // since the save task may have flushed the queue.
            await("noread event", () -> packetEventLogService.getEventQueue().stream().anyMatch(event ->
                    Integer.valueOf(5730).equals(event.getCarId()) && "OBR_SCAN".equals(event.getEventType()))
                    || count("tt_packet_event_log WHERE car_id = 5730 AND event_type = 'OBR_SCAN'") > 0);
            // The barcode list must stay exactly the one bound at induction; a noread adds nothing
            // to it.
            await("barcode kept", 1000, () -> List.of(barcode).equals(sortInfoService.getSortInfo("5730").getBarcodeList()));
        }
    }

    @Test
    void differentSlotSetsGetDifferentRoadSlotSerials() {
        // Joined without separators, [1, 23] and [1, 2, 3] both read "123", yet their road slot
        // values must differ.
        SortInfo first = sortInfoService.createSortInfo();
        first.getSlotsList().addAll(List.of(1, 23));
        SortInfo second = sortInfoService.createSortInfo();
        second.getSlotsList().addAll(List.of(1, 2, 3));
        sortInfoService.handleSortInfoResult(first);
        sortInfoService.handleSortInfoResult(second);
        assertThat(first.getRoadSlotValue()).isNotEqualTo(second.getRoadSlotValue());
    }

    @Test
    void obrTurnPastMaxTurnNumberGetsError5AndInvalidCodeListsError4() throws Exception {
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            // Turn 4 is past the maximum turn number, so the car gets error 5 and slot 5704.
            plc.send(obrScan(5715, 4, LINE, "T5D" + STAMP));
            byte[] turned = readSortCommand(plc, 5715);
            assertThat(errorAt(turned, 8)).isEqualTo(5);
            assertThat(slotsAt(turned, 8)).containsExactly(5704);

            // With the multi-code check on, two barcodes give error 4 and the first barcode's
            // chutes, and the SortInfo stores both barcodes joined by a comma; finally turns the
            // check off.
            sorterParams.setMultiCodeCheck(true);
            plc.send(obrScan(5716, 1, LINE, "T5E" + STAMP, "T5F" + STAMP));
            byte[] invalid = readSortCommand(plc, 5716);
            assertThat(errorAt(invalid, 8)).isEqualTo(4);
            assertThat(slotsAt(invalid, 8)).isEqualTo(wbChutes("T5E" + STAMP));
            assertThat(sortInfoService.getSortInfo("5716").getBarcode()).isEqualTo("T5E" + STAMP + ",T5F" + STAMP);
        } finally {
            sorterParams.setMultiCodeCheck(false);
        }
    }

    @Test
    void unknownPlatformOrCarIsIgnoredWithoutReply() throws Exception {
        // Platform "59" has no sorter, so frames naming it are dropped; car 5718 has no packet-on
        // record.
        assertThat(sorterService.getSorterById("59")).isNull();
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            plc.send(platScan("59", 1, "T5G" + STAMP));
            plc.send(packetOn(5717, "59", 1, "T5G" + STAMP, 100));
            plc.send(packetOff(5718, 5701, 0));
            // Every message within 2 s is read, and none may be a 0x03, 0x04 or 0x08 reply;
            // Math.max keeps each timeout at 1 ms or more.
            long end = System.currentTimeMillis() + 2000;
            byte[] message;
            while ((message = plc.read((int) Math.max(1, end - System.currentTimeMillis()))) != null) {
                assertThat(message[2]).isNotIn((byte) 0x03, (byte) 0x04, (byte) 0x08);
            }
        }
        assertThat(sorterService.getPacketOnInfo("5717")).isNull();
    }

    /** The slot command 0x07 of the car. */
    private static byte[] readSortCommand(TestClient plc, int car) throws Exception {
        // One deadline covers the whole loop, and 0x07 frames for other cars are skipped. If no
        // matching frame comes in time, the error names the car.
        long end = System.currentTimeMillis() + 8000;
        byte[] frame;
        while ((frame = plc.readFrame(0x07, (int) Math.max(1, end - System.currentTimeMillis()))) != null) {
            if (u16(frame, 3) == car) {
                return frame;
            }
        }
        throw new AssertionError("No slot command for car " + car);
    }
}
