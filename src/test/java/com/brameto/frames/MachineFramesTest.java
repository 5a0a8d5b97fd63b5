/*
 * Drives the machine-level frames through a PLC test client on FRAME_PORT and checks their effects
 * on shared in-memory state (machineParams, the line's SorterInfo, SlotInfo), on database rows, on
 * UDP reports and on screen sockets. Each test opens its own clients in try-with-resources.
 * Results are polled with await, since the frames are handled asynchronously. Tests that change
 * shared rows or objects take a snapshot first and put it back in finally, so later tests start
 * from the same data.
 */
package com.brameto.frames;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.TestClient;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SorterInfo;

import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The machine's frames: 0x01 machine status, 0x02 machine error, 0x15 platform status, 0xF0
 * trash-slot sync, 0x09 slot pack, 0x0A slot unlock, 0x11 echo time, and a frame not starting
 * 01 02.
 */
class MachineFramesTest extends FrameTestBase {

    @Test
    void frameNotStartingWith0102GetsTheErrorFrame() throws Exception {
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            plc.send(bytes(5, 6, 1, 0x0D, 0x0A));
            // The leading bytes 5 6 are not the 01 02 header, so the server must answer with an
            // 0xEE frame made of exactly the listed bytes; a timeout gives null and fails.
            assertThat(plc.readFrame(0xEE, 5000)).containsExactly(2, 1, 0xEE, 1, 0x0D, 0x0A);
        }
    }

    @Test
    void machineStatusSetsTheStatusRecordsStartAndStopAndReportsByUdp() throws Exception {
        // The row of machine 1 and the runStatus value are saved before any frame so that finally
        // can restore them; an empty list means the row or key did not exist.
        List<Map<String, Object>> machineRow = jdbc.queryForList("SELECT * FROM tt_machine_info WHERE id = 1");
        List<String> runStatus = jdbc.queryForList(
                "SELECT basic_value FROM tt_basic_config WHERE basic_key = 'runStatus'", String.class);
        // A missing runStatus key is created as 'none' so that runStatus() has a row to read;
        // finally deletes it again in that case.
        if (runStatus.isEmpty()) {
            jdbc.update("INSERT INTO tt_basic_config(basic_key, basic_value) VALUES ('runStatus', 'none')");
        }
        // COALESCE turns an empty table into 0, so "id > lastOps" covers every row the test adds,
        // and cleanup removes only those rows.
        long lastOps = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM tt_machine_ops_info", Long.class);
        long lastLocal = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM tt_machine_status_local", Long.class);
        try (TestClient plc = new TestClient(FRAME_PORT); DatagramSocket udp = udpListener()) {
            // Status byte 1 must give "started", a UDP report with st 1 and action sts, one ops
            // row of type 1, and a begin_time with status "1" on machine 1.
            plc.send(frame(0x01, bytes(1)));
            await("started", 5000, () -> "started".equals(machineParams.getMachineStatus()));
            assertThat(udpJson(udp, "st", 1, 5000).getString("a")).isEqualTo("sts");
            assertThat(runStatus()).isEqualTo("started");
            assertThat(opsTypesAfter(lastOps)).containsExactly(1);
            Map<String, Object> turnedOn = jdbc.queryForMap("SELECT * FROM tt_machine_info WHERE id = 1");
            assertThat(turnedOn.get("begin_time")).isNotNull();
            assertThat(turnedOn.get("status")).isEqualTo("1");

            // Status byte 2 gives "stopped" and st 2. containsExactly(1, 2) also checks order, so
            // the stop row must come after the start row. The local status row closed here carries
            // status 1 and both times.
            plc.send(frame(0x01, bytes(2)));
            await("stopped", 5000, () -> "stopped".equals(machineParams.getMachineStatus()));
            udpJson(udp, "st", 2, 5000);
            assertThat(runStatus()).isEqualTo("stopped");
            assertThat(opsTypesAfter(lastOps)).containsExactly(1, 2);
            assertThat(jdbc.queryForMap("SELECT * FROM tt_machine_info WHERE id = 1").get("end_time")).isNotNull();
            assertThat(jdbc.queryForList("SELECT status FROM tt_machine_status_local WHERE id > ?"
                    + " AND begin_time IS NOT NULL AND end_time IS NOT NULL", Integer.class, lastLocal))
                    .containsExactly(1);

            // Status byte 5 maps to "running" but is reported as st 0 over UDP, so the UDP code is
            // not the frame byte.
            plc.send(frame(0x01, bytes(5)));
            await("running", 5000, () -> "running".equals(machineParams.getMachineStatus()));
            udpJson(udp, "st", 0, 5000);
            assertThat(runStatus()).isEqualTo("running");
        } finally {
            // Cleanup runs even after a failed assertion. Rows newer than the saved ids are
            // deleted, and machine 1 is re-inserted from the snapshot of zero or one row.
            // runStatus is then deleted or reset, depending on whether it existed before.
            jdbc.update("DELETE FROM tt_machine_ops_info WHERE id > ?", lastOps);
            jdbc.update("DELETE FROM tt_machine_status_local WHERE id > ?", lastLocal);
            jdbc.update("DELETE FROM tt_machine_info WHERE id = 1");
            for (Map<String, Object> row : machineRow) {
                jdbc.update("INSERT INTO tt_machine_info(id, begin_time, end_time, status) VALUES (1, ?, ?, ?)",
                        row.get("begin_time"), row.get("end_time"), row.get("status"));
            }
            if (runStatus.isEmpty()) {
                jdbc.update("DELETE FROM tt_basic_config WHERE basic_key = 'runStatus'");
            } else {
                jdbc.update("UPDATE tt_basic_config SET basic_value = ? WHERE basic_key = 'runStatus'",
                        runStatus.get(0));
            }
        }
    }

    @Test
    void machineErrorAndPlatformStatusChangeTheirStatus() throws Exception {
        // The SorterInfo is read once, and the await polls this same object, so the 0x15 handling
        // must update the instance the service holds.
        SorterInfo line = sorterService.getSorterById(LINE);
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            // Error bytes 4 and 9 go out one at a time; each await must see its status before the
            // next frame is sent, so the two transitions stay distinct.
            plc.send(frame(0x02, bytes(4)));
            await("waiting", 5000, () -> "waiting".equals(machineParams.getMachineStatus()));
            plc.send(frame(0x02, bytes(9)));
            await("none", 5000, () -> "none".equals(machineParams.getMachineStatus()));

            // The 0x15 frame carries 3 and 2, which the await expects as the line's model and
            // status.
            plc.send(frame(0x15, bytes(57, 3, 2)));
            await("platform mode and status", 5000, () -> line.getSorterModel() == 3 && line.getSorterStatus() == 2);
        } finally {
            // Model and status go back to 0 because this SorterInfo object is shared with later
            // tests.
            line.setSorterModel(0);
            line.setSorterStatus(0);
        }
    }

    @Test
    void trashSyncSendsTheTrashSlotsOfEachErrorCode() throws Exception {
        try (TestClient plc = new TestClient(FRAME_PORT)) {
            // An empty 0xF0 frame asks for the sync. The server answers with 0xF0 frames, and the
            // loop reads until it gets the one whose byte 3 is 96. It fails at once if any read
            // times out.
            plc.send(frame(0xF0));
            byte[] frame;
            do {
                frame = plc.readFrame(0xF0, 5000);
                assertThat(frame).isNotNull();
            } while (frame[3] != 96);
            // slotsAt reads from byte 4 of that frame, and the only slot there must be 5703.
            assertThat(slotsAt(frame, 4)).containsExactly(5703);
        }
    }

    @Test
    void slotPackStoresTheBoxAndTellsTheScreensAndUnlockFreesTheSlot() throws Exception {
        // Slot 5702 gets its box code asynchronously, so the test waits for a non-empty code
        // before copying it into the inserted drop row.
        SlotInfo slot = slotService.getSlotInfo("5702");
        await("box code of slot 5702", 5000, () -> !slot.getBoxInfo().getBoxCode().isEmpty());
        String boxCode = slot.getBoxInfo().getBoxCode();
        jdbc.update("INSERT INTO tt_packet_off_info(id, barcode, car_id, dropped_slot, box_code, upload_flag,"
                + " record_time) VALUES (?, ?, 5720, 5702, ?, 1, NOW())", "T5P" + STAMP, "T5P" + STAMP, boxCode);
        try (TestClient plc = new TestClient(FRAME_PORT); TestClient screen = new TestClient(PLAT_PORT)) {
            // Each init message registers this socket as one screen; the await reads the service's
            // private fields through ReflectionTestUtils until both are set.
            screen.sendLine("{\"ServiceName\":\"ScreenSlotInit\"}");
            screen.sendLine("{\"ServiceName\":\"ScreenBigInit\"}");
            await("screens", 5000, () -> ReflectionTestUtils.getField(screenService, "slotScreen") != null
                    && ReflectionTestUtils.getField(screenService, "bigScreen") != null);
            // The first line for slot 5702 is the screen's initial state; it is consumed here so
            // that later reads see only what the pack triggers.
            assertThat(screen.readLineContaining("\"slot\":\"5702\"", 5000)).contains("screenSlot");
            // A current count of 1 gives the pack one mail to record, matched later by mail_count
            // 1 and by the SlotLock message.
            slot.setCurrentMailCount(1);

            // The frame for slot 5799 goes first. The next 0x09 read must equal the reply to 5702,
            // so any 0x09 answer to 5799 arriving first would fail the test.
            plc.send(frame(0x09, u16(5799)));
            byte[] pack = frame(0x09, u16(5702));
            plc.send(pack);
            assertThat(plc.readFrame(0x09, 5000)).isEqualTo(reply(pack));
            JSONObject lock = JSON.parseObject(screen.readLineContaining("SlotLock", 5000));
            assertThat(lock.getString("slot")).isEqualTo("5702");
            assertThat(lock.getIntValue("mailCount")).isEqualTo(1);
            JSONObject slotScreen = JSON.parseObject(screen.readLineContaining("\"slot\":\"5702\"", 5000));
            assertThat(slotScreen.getString("ServiceName")).isEqualTo("screenSlot");
            // After packing, the screen shows currentCount 0, while the stored pack row keeps
            // mail_count 1 and box_type success, and the slot type becomes "3".
            assertThat(slotScreen.getIntValue("currentCount")).isZero();
            assertThat(jdbc.queryForMap("SELECT * FROM tt_slot_pack_info WHERE slot_id = '5702'"))
                    .containsEntry("box_code", boxCode).containsEntry("mail_count", 1)
                    .containsEntry("box_type", "success");
            assertThat(slot.getSlotType()).isEqualTo("3");

            // Unlock waits until the slot has a new box. slot.lock() sets the lock beforehand, so
            // a zero lock status after 0x0A shows that the frame cleared it.
            await("a new box for slot 5702", 5000, () -> !slot.isNeedAllocBoxCode());
            slot.lock();
            byte[] unlock = frame(0x0A, u16(5702));
            plc.send(unlock);
            assertThat(plc.readFrame(0x0A, 5000)).isEqualTo(reply(unlock));
            assertThat(screen.readLineContaining("SlotUnLock", 5000)).contains("\"slot\":\"5702\"");
            assertThat(slot.getLockStatus()).isZero();
        }
    }

    @Test
    void echoTimeGoesToThePlatClients() throws Exception {
        // A fixed millisecond time, sent as 8 big-endian bytes because big-endian is ByteBuffer's
        // default order.
        long plcTime = 1_700_000_000_000L;
        try (TestClient plc = new TestClient(FRAME_PORT); Socket socket = new Socket("127.0.0.1", PLAT_PORT);
             TestClient plat = new TestClient(socket)) {
            // platChannelOf is called before the 0x11 frame is sent, so this socket is already a
            // PLAT client when EchoTime goes out.
            platChannelOf(socket);
            plc.send(frame(0x11, ByteBuffer.allocate(8).putLong(plcTime).array()));
            JSONObject echo = JSON.parseObject(plat.readLineContaining("EchoTime", 5000));
            assertThat(echo.getLongValue("plcTime")).isEqualTo(plcTime);
            // delta is serverTime minus plcTime with "ms" appended; a serverTime of
            // 1_700_000_000_250 gives "250ms".
            assertThat(echo.getString("delta")).isEqualTo((echo.getLongValue("serverTime") - plcTime) + "ms");
        }
    }

    /**
     * Returns the ops types of rows added after lastId; with no new rows the list is empty.
     */
    private List<Integer> opsTypesAfter(long lastId) {
        return jdbc.queryForList("SELECT ops_type FROM tt_machine_ops_info WHERE id > ?", Integer.class, lastId);
    }

    /**
     * LIMIT 1 keeps queryForObject to a single row; with no row it throws, which setup prevents by
     * inserting 'none'.
     */
    private String runStatus() {
        return jdbc.queryForObject("SELECT basic_value FROM tt_basic_config WHERE basic_key = 'runStatus' LIMIT 1",
                String.class);
    }
}
