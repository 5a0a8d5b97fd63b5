/*
 * Tests the plat port's query and machine-wide messages by sending JSON lines and checking the
 * replies, the frames the PLC client receives, and the state of the services. Every test that
 * changes a shared setting (the test slot, the last packet-off time, the repeat-upload flag, a
 * line's queue) puts the old value back in a finally block, so later tests run against the same
 * state. The third argument of ask names the service of the reply being waited for.
 */
package com.brameto.plat;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.brameto.TestClient;
import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.services.params.MachineParams;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The queries and the machine-wide messages on the plat port: InfoCar, InfoSlot, InfoBarcode,
 * QuerySorterConfig, CheckTime, ResetPlat, BusyStatus and RepeatUpload.
 */
class PlatQueryTest extends PlatTestBase {

    @Autowired
    private MachineParams machineParams;

    @Test
    void queriesAnswerTheDataOfAKnownSlotAndFlagFalseForUnknownOnes() throws Exception {
        TestClient plat = plat();
        String box = allocatedBoxCode(SLOT_B);
        JSONObject known = ask(plat, msg("InfoSlot", "slotId", SLOT_B), "InfoSlot");
        // count must equal the service's own slot count at the time of the query.
        assertThat(known).containsEntry("flag", true).containsEntry("count", slotService.getSlotInfoCount());
        assertThat(known.getJSONObject("data")).containsEntry("id", SLOT_B).containsEntry("boxCode", box)
                .containsEntry("lock", 0).containsEntry("isPacking", false);

        // 6199 is taken as a slot the program does not know. The reply then has flag false and no
        // data key.
        assertThat(ask(plat, msg("InfoSlot", "slotId", "6199"), "InfoSlot")).containsEntry("flag", false)
                .doesNotContainKey("data");
        // Even for an unknown car, the reply carries back the carId that was asked for.
        assertThat(ask(plat, msg("InfoCar", "carId", "6199"), "InfoCar")).containsEntry("flag", false)
                .containsEntry("carId", "6199");
        assertThat(ask(plat, msg("InfoBarcode", "barcode", "T6NONE"), "InfoBarcode")).containsEntry("flag", false);
    }

    @Test
    void querySorterConfigAnswersTheConfiguredLines() throws Exception {
        TestClient plat = plat();
        plat.sendLine(msg("QuerySorterConfig"));
        // The reply is a JSON object with one key per line id. next reads lines until one contains
        // LINE_A.
        JSONObject lines = next(plat, json -> json.containsKey(LINE_A));
        assertThat(lines.getJSONObject(LINE_A)).containsEntry("sorterName", "T6 line A")
                .containsEntry("clientSorterId", "T6C61").containsEntry("upload", true);
        assertThat(lines.getJSONObject(LINE_B)).containsEntry("sorterName", "T6 line B");
    }

    @Test
    void checkTimeSendsTheTimeToThePlc() throws Exception {
        TestClient plc = plc();
        long before = System.currentTimeMillis();
        plat().sendLine(msg("CheckTime"));
        // The PLC client receives the same 14-byte 0x11 time frame that the frame-port clients
        // receive.
        byte[] frame = plc.readFrame(0x11, 5000);
        assertThat(frame).hasSize(14);
        // The time is in bytes 3 to 10. It must fall between the send and the read, with no slack.
        assertThat(FrameUtil.getLongBigEndian(3, frame)).isBetween(before, System.currentTimeMillis());
        // Byte 11 is the 01 that follows the 8 time bytes.
        assertThat(frame[11]).isEqualTo((byte) 1);
    }

    @Test
    void resetPlatEmptiesTheLineAndTellsThePlc() throws Exception {
        TestClient plc = plc();
        TestClient plat = plat();
        String testSlot = sortConfig.getTestSlot();
        // With the test slot set to SLOT_A, the scan below gets a slot and is parked in line B's
        // queue.
        sortConfig.setTestSlot(SLOT_A);
        try {
            ask(plat, msg("PlatScanned", "barcode", "T6R1", "workerNumber", "96102", "platId", LINE_B, "weight", "1",
                    "uuid", "u", "volume", "0"), "SortResult");
            assertThat(line(LINE_B).getSortInfoQueue()).containsKey("T6R1");

            plat.sendLine(msg("ResetPlat", "platId", LINE_B));
            // The 0x44 frame is 15 bytes, and byte 3 carries the line, 62.
            byte[] frame = plc.readFrame(0x44, 5000);
            assertThat(frame).hasSize(15);
            assertThat(frame[3]).isEqualTo((byte) 62);
            assertThat(line(LINE_B).getSortInfoQueue()).isEmpty();
            // Before the reset, a second scan on the same line would be refused. It succeeds here
            // only because ResetPlat emptied the queue.
            assertThat(ask(plat, msg("PlatScanned", "barcode", "T6R2", "workerNumber", "96102", "platId", LINE_B,
                    "weight", "1", "uuid", "u", "volume", "0"), "SortResult")).containsEntry("msg", "SmSuccess");
        } finally {
            sortConfig.setTestSlot(testSlot);
            // resetSelf runs in the finally block so that a failed assertion does not leave T6R1
            // parked in the line for later tests.
            line(LINE_B).resetSelf();
        }
    }

    @Test
    void busyStatusIsBusyWithinThreeMinutesOfTheLastDrop() throws Exception {
        long lastPacketOff = machineParams.getLastPacketOffTime();
        TestClient plat = plat();
        try {
            // 60 s ago is inside the three-minute window of 180_000 ms, so the reply is busy.
            machineParams.setLastPacketOffTime(System.currentTimeMillis() - 60_000);
            assertThat(ask(plat, msg("BusyStatus"), "BusyStatus")).containsEntry("Result", "busy");
            // 181_000 ms is one second past the window, so the reply is free.
            machineParams.setLastPacketOffTime(System.currentTimeMillis() - 181_000);
            assertThat(ask(plat, msg("BusyStatus"), "BusyStatus")).containsEntry("Result", "free");
        } finally {
            machineParams.setLastPacketOffTime(lastPacketOff);
        }
    }

    @Test
    void repeatUploadSwitchesTheSettingAndRefusesAMessageWithoutFlag() throws Exception {
        boolean repeatUpload = sortConfig.isRepeatUpload();
        TestClient plat = plat();
        try {
            // flag is sent once as the string "true" and once as the boolean false. Both are
            // accepted.
            assertThat(ask(plat, msg("RepeatUpload", "flag", "true"), "RepeatUpload")).containsEntry("Status", true);
            assertThat(sortConfig.isRepeatUpload()).isTrue();
            assertThat(ask(plat, msg("RepeatUpload", "flag", false), "RepeatUpload")).containsEntry("Status", true);
            assertThat(sortConfig.isRepeatUpload()).isFalse();
            // A message without flag gets Status false and leaves the setting at its last value,
            // false.
            assertThat(ask(plat, msg("RepeatUpload"), "RepeatUpload")).containsEntry("Status", false);
            assertThat(sortConfig.isRepeatUpload()).isFalse();
        } finally {
            sortConfig.setRepeatUpload(repeatUpload);
        }
    }
}
