/*
 * Drives the plat port's login, scan and MES messages end to end, and checks the replies together
 * with Redis, the scan table, the lines' queues and the frames on the PLC connection. Two tests
 * also play the PLC by sending hex frames for packet on, packet off and platform status, then
 * follow their effects to the registered screen and monitor clients. Each test starts with the
 * test slot set to SLOT_A. Afterwards both lines are reset to mode 0 and weight ratio 1, and the
 * test slot and WB API URL get their saved values back, because the tests change all of these.
 */
package com.brameto.plat;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.brameto.TestClient;
import com.brameto.services.MonitorService;
import com.brameto.services.params.SorterParams;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Login, Logout, PlatScanned and the MES terminal's messages on the plat port: the WB API (the
 * program's own mock, which answers with the test slot 6101), Redis, the parked scan and the slot
 * command frames to the PLC.
 */
class PlatScanTest extends PlatTestBase {

    @Autowired
    private SorterParams sorterParams;
    @Autowired
    private MonitorService monitorService;

    private String testSlot;
    private String sapUrl;

    @BeforeEach
    void slotFromWb() {
        // The saved values are put back in restore after each test.
        testSlot = sortConfig.getTestSlot();
        sapUrl = sorterParams.getSapUrl();
        sortConfig.setTestSlot(SLOT_A);
    }

    @AfterEach
    void restore() {
        sortConfig.setTestSlot(testSlot);
        sorterParams.setSapUrl(sapUrl);
        // Both lines are reset after every test, since any test may leave a parked scan, a manual
        // mode or a changed weight ratio on either line.
        for (String id : new String[] {LINE_A, LINE_B}) {
            line(id).resetSelf();
            line(id).setSorterModel(0);
            line(id).setWeightRatio(1);
        }
    }

    @Test
    void loginKeepsThePlatformOfTheUserAndLogoutForgetsIt() throws Exception {
        TestClient plat = plat();
        JSONObject ack = ask(plat, msg("Login", "UserName", "96101", "PassWord", "pw", "platID", LINE_A,
                "WeightPercent", "0.5"), "AckLogin");
        assertThat(ack).containsEntry("Result", "success").containsEntry("username", "96101");
        // Login stores the user's platform in Redis under platIdUser: followed by the user name.
        assertThat(redisTemplate.opsForValue().get("platIdUser:96101")).isEqualTo(LINE_A);
        // WeightPercent 0.5 becomes the line's weight ratio.
        assertThat(line(LINE_A).getWeightRatio()).isEqualTo(0.5);

        // a negative ratio counts as 1; an empty user name is refused
        ask(plat, msg("Login", "UserName", "96101", "PassWord", "pw", "platID", LINE_A, "WeightPercent", -2),
                "AckLogin");
        assertThat(line(LINE_A).getWeightRatio()).isEqualTo(1.0);
        assertThat(ask(plat, msg("Login", "UserName", "", "PassWord", "pw", "platID", LINE_A), "AckLogin"))
                .containsEntry("Result", "username or password can't be null");

        assertThat(ask(plat, msg("Logout", "UserName", "96101", "platID", LINE_A), "AckLogin"))
                .containsEntry("Result", "success");
        // Logout deletes the Redis key.
        assertThat(redisTemplate.opsForValue().get("platIdUser:96101")).isNull();
        assertThat(ask(plat, msg("Logout", "UserName", "", "platID", LINE_A), "AckLogin"))
                .containsEntry("Result", "username or password can't be null");
        // With login on SAP switched on, Logout still answers success. The flag is set back in the
        // finally block.
        sortConfig.setLoginOnSap(true);
        try {
            assertThat(ask(plat, msg("Logout", "UserName", "96101", "platID", LINE_A), "AckLogin"))
                    .containsEntry("Result", "success");
        } finally {
            sortConfig.setLoginOnSap(false);
        }
    }

    @Test
    void platScannedParksTheScanAndSendsItsSlotsToThePlc() throws Exception {
        TestClient plc = plc();
        TestClient plat = plat();
        JSONObject result = ask(plat, scan("T6S1", LINE_A, "96102"), "SortResult");
        assertThat(result).containsEntry("msg", "SmSuccess").containsEntry("factualSlot", SLOT_A)
                .containsEntry("exceptionCode", 0).containsEntry("barcode", "T6S1");
        byte[] frame = sortFrame(plc, "T6S1");
        // Byte 3 of the sort frame is the line, 61 for LINE_A, and the slot list holds the WB
        // API's test slot 6101.
        assertThat(frame[3]).isEqualTo((byte) 61);
        assertThat(frameSlots(frame)).containsExactly(6101);
        assertThat(line(LINE_A).getSortInfoQueue()).containsKey("T6S1");

        // a second scan before packet on, an unknown platform, a user logged in elsewhere
        assertThat(ask(plat, scan("T6S2", LINE_A, "96102"), "SortResult"))
                .containsEntry("msg", "SmPlatBindingError").containsEntry("exceptionCode", -1);
        assertThat(ask(plat, scan("T6S3", "69", "96102"), "SortResult")).containsEntry("msg", "SmPlatNotFindError");
        ask(plat, msg("Login", "UserName", "96103", "PassWord", "pw", "platID", LINE_A), "AckLogin");
        // 96103 is logged in on LINE_A but scans on LINE_B. The refusal message ends with 61, and
        // LINE_B's queue stays empty.
        assertThat(ask(plat, scan("T6S4", LINE_B, "96103"), "SortResult").getString("msg")).endsWith("заново61");
        assertThat(line(LINE_B).getSortInfoQueue()).isEmpty();
        // one scan record, of the scan taken
        assertThat(jdbc.queryForList("SELECT CONCAT_WS('/', barcode, sorter_id, plc_id, scan_mode, worker_no,"
                + " scan_time IS NOT NULL) FROM tt_packet_scan_info WHERE barcode LIKE 'T6S%'", String.class))
                .containsExactly("T6S1/61/PLAT-SCANNED/PLAT/96102/1");
    }

    @Test
    void aScanTheWbApiHasNoSlotsForIsRefusedAndFreesThePlatform() throws Exception {
        // Pointing the WB API at a path that does not exist leaves the scan without slots. restore
        // puts the URL back afterwards.
        sorterParams.setSapUrl("http://localhost:" + HTTP_PORT + "/nowhere");
        TestClient plc = plc();
        TestClient plat = plat();
        JSONObject result = ask(plat, scan("T6E1", LINE_B, "96102"), "SortResult");
        assertThat(result).containsEntry("exceptionCode", -1).containsEntry("sortModel", "Аномалия:T6E1")
                .containsEntry("msg", "Продолжение \n не разрешено");
        // The line is reset after the refusal, so the test waits for the queue to empty rather
        // than checking it once.
        await("line 62 reset", () -> line(LINE_B).getSortInfoQueue().isEmpty());
        // No frame with command 04 reaches the PLC within 1 s for the refused scan.
        assertThat(plc.readFrame(0x04, 1000)).isNull();
    }

    @Test
    void aScriptedPlatformScansQueriesItsCarAndSlotAndTheScreensSeeTheDrop() throws Exception {
        TestClient plc = plc();
        TestClient plat = plat();
        ask(plat, msg("Login", "UserName", "96104", "PassWord", "pw", "platID", LINE_A), "AckLogin");
        assertThat(ask(plat, scan("T6D1", LINE_A, "96104"), "SortResult")).containsEntry("factualSlot", SLOT_A);

        // packet on: car 6101 (17 D5) at line 61 (3D) in mode 3 with T6D1, PLC id "P", weight 100
        plc.send(hex("01 02 03 17 D5 3D 03 04 54 36 44 31 01 50 00 64 0D 0A"));
        // The packet on frame binds the parked scan to car 6101, and the plat client is told
        // PlatBinding with result true.
        assertThat(next(plat, json -> "PlatBinding".equals(json.getString("ServiceName"))))
                .containsEntry("result", "true");
        JSONObject car = ask(plat, msg("InfoCar", "carId", "6101"), "InfoCar");
        assertThat(car).containsEntry("flag", true);
        assertThat(car.getJSONObject("data")).containsEntry("barcode", "T6D1").containsEntry("platId", LINE_A);
        // After binding, car 6101 carries the barcode, the platform and the slot from the scan.
        assertThat(car.getJSONObject("data").getJSONArray("slotsList")).containsExactly(6101);
        JSONObject barcode = ask(plat, msg("InfoBarcode", "barcode", "T6D1"), "InfoBarcode");
        assertThat(barcode.getJSONObject("data")).containsEntry("carId", "6101");

        TestClient screen = plat();
        assertThat(registerSlotScreen(screen)).anyMatch(json -> SLOT_A.equals(json.getString("slot")));
        TestClient monitor = plat();
        monitor.sendLine(msg("MonitorInit"));
        // The monitor must be registered before the packet off frame, or it would miss
        // PacketOffInfo.
        await("monitor registered", () -> registered(monitorService, "channel", monitor));

        // packet off: car 6101 into slot 6101, no PLC error, PLC id "P", turn 1
        plc.send(hex("01 02 08 17 D5 00 00 00 17 D5 00 01 50 01 0D 0A"));
        // The drop raises both of slot 6101's counts from 0 to 1, and the slot screen receives the
        // new counts.
        assertThat(next(screen, json -> SLOT_A.equals(json.getString("slot"))))
                .containsEntry("currentCount", 1).containsEntry("totalCount", 1);
        assertThat(next(monitor, json -> "PacketOffInfo".equals(json.getString("ServiceName"))))
                .containsEntry("barcode", "T6D1").containsEntry("droppedSlot", 6101);
        // InfoSlot reports the same counts, 1 and 1, that the screen was sent.
        assertThat(ask(plat, msg("InfoSlot", "slotId", SLOT_A), "InfoSlot").getJSONObject("data"))
                .containsEntry("current", 1).containsEntry("total", 1);
    }

    @Test
    void theMesTerminalGetsSlotsAndSetsThemByHandInManualModeOnly() throws Exception {
        TestClient plc = plc();
        TestClient mes = plat();
        JSONObject info = ask(mes, msg("MesSortInfo", "platId", LINE_B, "barcode", "T6M1"), "ToMes");
        // MesSortInfo asks the WB API for slots, so its reply carries the test slot SLOT_A and
        // leaves T6M1 as line B's current sort.
        assertThat(info).containsEntry("type", "mesSortInfo").containsEntry("result", true)
                .containsEntry("slots", SLOT_A).containsEntry("errorCode", 0);
        assertThat(line(LINE_B).getCurrentSortInfo().getBarcode()).isEqualTo("T6M1");

        // Line B is in mode 0 at this point, so a manual MesInfo is refused with platModeAuto.
        assertThat(ask(mes, msg("MesInfo", "platId", LINE_B, "barcode", "T6M2", "type", "manual", "slots", "2,3"),
                "ToMes")).containsEntry("type", "platModeAuto");
        // platform status: line 62 (3E) in mode 3 (manual)
        plc.send(hex("01 02 15 3E 03 01 0D 0A"));
        // The platform status frame is handled asynchronously, so the test polls until line B
        // reports mode 3.
        await("manual mode", () -> line(LINE_B).getSorterModel() == 3);
        assertThat(ask(mes, msg("MesHeartBeat", "platId", LINE_B), "ToMes"))
                .containsEntry("type", "heartbeat").containsEntry("platMode", 3);
        // In manual mode, MesInfo's slots go to the PLC as given. The string "2,3" arrives in the
        // frame as slots 2 and 3.
        assertThat(ask(mes, msg("MesInfo", "platId", LINE_B, "barcode", "T6M2", "type", "manual", "slots", "2,3"),
                "ToMes")).containsEntry("type", "success").containsEntry("slots", "2,3");
        byte[] frame = sortFrame(plc, "T6M2");
        assertThat(frameSlots(frame)).containsExactly(2, 3);
        assertThat(ask(mes, msg("MesInfo", "platId", "69", "barcode", "T6M3", "type", "manual", "slots", "2"),
                "ToMes")).containsEntry("type", "noPlat");

        assertThat(ask(mes, msg("MailSortInfo", "barcode", "T6M4"), "MailSortInfo")).containsEntry("result", true);
        // MailSortInfo without a barcode answers result false.
        assertThat(ask(mes, msg("MailSortInfo"), "MailSortInfo")).containsEntry("result", false);
    }

    private static String scan(String barcode, String platId, String worker) {
        // The uuid is derived from the barcode, so every scan carries its own uuid.
        return msg("PlatScanned", "barcode", barcode, "workerNumber", worker, "platId", platId, "weight", "1.2",
                "uuid", "u-" + barcode, "volume", "0");
    }
}
