/*
 * Each periodic task of the sorting service is run by a direct call, through reflection where the
 * method is not public, against rows and in-memory slot, sorter and parcel state set up here, and
 * the test then checks the resulting database rows, PLC frames or UDP datagrams. The class-wide
 * setup snapshots the machine and sorter params, caps upload attempts at 3, inserts slots
 * 8801-8804 and trash slot 8809 on sorter 81, and reloads the slot and sorter services. cleanUp
 * undoes all of this. The real schedules run too, so results that arrive asynchronously are polled
 * with await and a timeout. PLC and plat peers are real sockets, matched to server channels by
 * local port through channelOf. UDP tests bind a DatagramSocket on the UDP port and filter what
 * arrives with datagram.
 */
package com.brameto.tasks;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brameto.SorterTestBase;
import com.brameto.TestClient;
import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.net.base.NetChannel;
import com.brameto.common.socket.common.net.server.factory.NetServer;
import com.brameto.services.ChannelsService;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.KeepAliveInfo;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;
import com.brameto.task.BoxInfoAllocTask;
import com.brameto.task.BoxPackOfferTask;
import com.brameto.task.ClearOverTimeTask;
import com.brameto.task.ConfigReloadTask;
import com.brameto.task.ConfigSyncTask;
import com.brameto.task.DataClearTask;
import com.brameto.task.KeepAliveTask;
import com.brameto.task.PacketEventLogSaveTask;
import com.brameto.task.UploadTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The periodic tasks, each called on rows and state set up here (their schedules may get there
 * first), and the UDP monitor. Slots 8801-8809, sorter 81, car ids 8800xx and barcodes, box codes
 * and row ids starting T8K / t8k belong to this class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PeriodicTasksTest extends SorterTestBase {

    /**
     * A fixed record time decades in the past, so rows stamped with it fall outside the 9000-day
     * keep periods of the data clear test, and the clean test expects cleanExpiredLogs to delete
     * them.
     */
    private static final String OLD = "1990-03-08 08:08:08";

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private SlotService slotService;
    @Autowired
    private SorterService sorterService;
    @Autowired
    private SortInfoService sortInfoService;
    @Autowired
    private PacketEventLogService packetEventLogService;
    @Autowired
    private ChannelsService channelsService;
    @Autowired
    private MachineParams machineParams;
    @Autowired
    private SorterParams sorterParams;
    @Autowired
    private SortConfig sortConfig;
    @Autowired
    private BoxInfoAllocTask boxInfoAllocTask;
    @Autowired
    private BoxPackOfferTask boxPackOfferTask;
    @Autowired
    private ClearOverTimeTask clearOverTimeTask;
    @Autowired
    private ConfigReloadTask configReloadTask;
    @Autowired
    private ConfigSyncTask configSyncTask;
    @Autowired
    private DataClearTask dataClearTask;
    @Autowired
    private KeepAliveTask keepAliveTask;
    @Autowired
    private PacketEventLogSaveTask packetEventLogSaveTask;
    @Autowired
    private UploadTask uploadTask;

    /**
     * Copies of the machine and sorter params, taken before any test changes them; cleanUp writes
     * them back so later test classes see the original values.
     */
    private Map<String, Object> savedMachine;
    private Map<String, Object> savedSorter;

    /**
     * Runs once for the class because of PER_CLASS; the init calls come after the inserts so the
     * reloaded slot and sorter lists include the new rows.
     */
    @BeforeAll
    void rows() {
        savedMachine = TaskTestSupport.snapshot(machineParams);
        savedSorter = TaskTestSupport.snapshot(sorterParams);
        // With 3 upload attempts allowed, the upload test expects row t8k-u4 (upload_num 3) to be
        // left alone while t8k-u3 (upload_num 1) is still sent.
        sorterParams.setUploadNum(3);
        jdbc.update("INSERT INTO tt_slot_config(slot_id, slot_district, slot_whether_upload) VALUES"
                + " ('8801', 1, 0), ('8802', 1, 0), ('8803', 2, 0), ('8804', 2, 0), ('8809', 1, 0)");
        // 8809 becomes sorter 81's trash slot of type 6; the box allocation test expects it to get
        // no box code, and the stale parcel test expects sorter 81's error-6 parcels to land in
        // it.
        jdbc.update("INSERT INTO tt_trash_slots(slot_id, type_id, sorter_id) VALUES (8809, 6, '81')");
        jdbc.update("INSERT INTO tt_sorter_config(sorter_id, sorter_name, packet, upload, no_upload_error, auto_sj,"
                + " client_sorter_id, area) VALUES ('81', 'T8 line', 1, 1, '', 0, 'T8C81', ?)", sortConfig.getArea());
        slotService.init();
        sorterService.init();
    }

    @AfterAll
    void cleanUp() {
        // '88__' matches any four-character id starting with 88, which covers all five inserted
        // slots.
        jdbc.update("DELETE FROM tt_slot_config WHERE slot_id LIKE '88__'");
        jdbc.update("DELETE FROM tt_trash_slots WHERE slot_id = 8809");
        jdbc.update("DELETE FROM tt_sorter_config WHERE sorter_id = '81'");
        for (String table : List.of("tt_packet_off_info", "tt_packet_off_info_report", "tt_packet_off_info_sync",
                "tt_packet_event_log")) {
            jdbc.update("DELETE FROM " + table + " WHERE barcode LIKE 'T8K%'");
        }
        jdbc.update("DELETE FROM tt_slot_pack_info WHERE id LIKE 't8k%' OR box_code LIKE 'T8K%'");
        // The stale-parcel and save tests add sort infos with car ids starting 8800; any still in
        // the live map are dropped here.
        sortInfoService.getSortInfos().keySet().removeIf(carId -> carId.startsWith("8800"));
        TaskTestSupport.restore(savedMachine, machineParams);
        TaskTestSupport.restore(savedSorter, sorterParams);
        // Reloading after the rows are deleted removes the test slots from memory; forgetSorters
        // does the same for sorter 81.
        slotService.init();
        TaskTestSupport.forgetSorters(sorterService, "81");
    }

    /**
     * Inserts a packet-off row for sorter 81 and car 1 with expired_flag 0; COALESCE turns a null
     * recordTime into NOW(), so only callers that pass OLD get an aged row.
     */
    private void packetOff(String id, String barcode, int droppedSlot, int errorPlc, int uploadFlag, int uploadNum,
                           String boxCode, String recordTime) {
        jdbc.update("INSERT INTO tt_packet_off_info(id, barcode, sorter_id, car_id, dropped_slot, error_code_plc,"
                + " upload_flag, upload_num, box_code, expired_flag, record_time) VALUES (?, ?, '81', 1, ?, ?, ?, ?, ?, 0,"
                + " COALESCE(?, NOW()))", id, barcode, droppedSlot, errorPlc, uploadFlag, uploadNum, boxCode, recordTime);
    }

    /**
     * queryForMap throws unless exactly one row matches, so a missing or duplicate row also fails
     * the test; the where text is pasted into the SQL, so callers quote their own literals.
     */
    private Map<String, Object> row(String table, String where) {
        return jdbc.queryForMap("SELECT * FROM " + table + " WHERE " + where);
    }

    private int rows(String table, String where) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where, Integer.class);
    }

    /**
     * Builds an in-memory parcel on sorter 81 whose timestamp lies age milliseconds in the past,
     * so an age of 21 minutes makes it 1,260,000 ms old; nothing is queued until the caller adds
     * it.
     */
    private SortInfo sortInfo(String carId, String barcode, long age) {
        SortInfo info = sortInfoService.createSortInfo();
        info.setCarId(carId);
        info.setBarcode(barcode);
        info.setSorterId("81");
        info.setCurrentTime(System.currentTimeMillis() - age);
        return info;
    }

    @Test
    void boxInfoAllocTaskGivesBoxCodesToSlotsButNotToTrashSlots() {
        // The workshop code appears inside generated box codes, so the regex below looks for T8W
        // after two leading digits, followed by FJ and a number.
        machineParams.setWorkshopCode("T8W");
        // Resetting both slots' box info leaves them needing a code, which gives the task work;
        // 8801 must then get a code while trash slot 8809 must stay empty.
        slotService.getSlotInfo("8801").resetBoxInfo();
        slotService.getSlotInfo("8809").resetBoxInfo();

        // doTask is not public, so it is invoked through reflection instead of waiting for the
        // schedule.
        ReflectionTestUtils.invokeMethod(boxInfoAllocTask, "doTask");

        assertThat(slotService.getSlotInfo("8801").isNeedAllocBoxCode()).isFalse();
        assertThat(slotService.getSlotInfo("8801").getBoxInfo().getBoxCode()).matches("\\d{2}T8WFJ\\d+");
        assertThat(slotService.getSlotInfo("8809").isNeedAllocBoxCode()).isTrue();
        assertThat(slotService.getSlotInfo("8809").getBoxInfo().getBoxCode()).isEmpty();
    }

    @Test
    void boxPackOfferTaskUploadsPackedBoxesAndFlagsThem() {
        packetOff("t8k-po-b1", "T8KB1", 8801, 0, 1, 1, "T8KBOX1", null);
        // Box T8KBOX1 of t8k-p1 has one packet-off row, the box of t8k-p2 has none, and t8k-p3 has
        // no box code, so each row covers one outcome.
        jdbc.update("INSERT INTO tt_slot_pack_info(id, slot_id, box_code, upload_flag, upload_num, record_time) VALUES"
                + " ('t8k-p1', '8801', 'T8KBOX1', 0, 0, NOW()), ('t8k-p2', '8802', 'T8KBOX2', 0, 0, NOW()),"
                + " ('t8k-p3', '8803', NULL, 0, 0, NOW())");

        ReflectionTestUtils.invokeMethod(boxPackOfferTask, "doTask");

        // upload_num 1 shows exactly one send attempt for the box that holds parcels.
        assertThat(row("tt_slot_pack_info", "id = 't8k-p1'")).containsEntry("upload_flag", 1)
                .containsEntry("upload_num", 1).containsEntry("slot_id", "8801");
        // a box without parcels and a row without box code are finished, never uploaded
        assertThat(row("tt_slot_pack_info", "id = 't8k-p2'")).containsEntry("upload_flag", -1);
        assertThat(row("tt_slot_pack_info", "id = 't8k-p3'")).containsEntry("upload_flag", -1);
    }

    @Test
    void clearOverTimeTaskDropsStaleParcelsAndRecordsThem() throws Exception {
        // 21 minutes in milliseconds; the fresh parcel below is only 1 minute old, so the
        // staleness cut-off under test lies between the two.
        long stale = 21 * 60 * 1000L;
        SortInfo refused = sortInfo("880002", "T8KOLD2", stale);
        // A server error of 3 with planned slot 8803 is expected to be recorded with that error
        // and that slot, not with the lost-parcel defaults.
        refused.setErrorCodeSVR(3);
        refused.getSlotsList().add(8803);
        SortInfo noTrashSlot = sortInfo("880004", "T8KOLD4", stale);
        // Sorter 83 has no trash slot row, so this parcel checks that a stale parcel is recorded
        // even with no trash slot to drop to.
        noTrashSlot.setSorterId("83");
        List.of(sortInfo("880001", "T8KOLD1", stale), refused, sortInfo("880003", "T8KNEW3", 60 * 1000L), noTrashSlot)
                .forEach(sortInfoService::addSortInfo);

        clearOverTimeTask.handlerOverTimePacketOnInfo();

        // The rows are written asynchronously, so the test polls for up to 5 s; the count includes
        // only the three stale barcodes.
        await("stale parcels recorded", 5000,
                () -> rows("tt_packet_off_info", "barcode IN ('T8KOLD1', 'T8KOLD2', 'T8KOLD4')") >= 3);
        // no news: PLC error 6, dropped to the sorter's lost-parcel trash slot
        assertThat(row("tt_packet_off_info", "barcode = 'T8KOLD1'")).containsEntry("error_code_plc", 6)
                .containsEntry("dropped_slot", 8809);
        // a server error: that error, dropped to its first planned slot
        assertThat(row("tt_packet_off_info", "barcode = 'T8KOLD2'")).containsEntry("error_code_plc", 3)
                .containsEntry("dropped_slot", 8803);
        // no trash slot for error 6 on the sorter: recorded all the same
        assertThat(row("tt_packet_off_info", "barcode = 'T8KOLD4'")).containsEntry("error_code_plc", 6);
        // Stale parcels leave the live map, while the 1-minute-old parcel stays and writes no row.
        assertThat(sortInfoService.getSortInfos()).doesNotContainKeys("880001", "880002", "880004")
                .containsKey("880003");
        assertThat(rows("tt_packet_off_info", "barcode = 'T8KNEW3'")).isZero();
    }

    @Test
    void configReloadTaskAppliesChangedBasicAndSlotRows() {
        // The basic row is deleted in finally whatever doTask does, and the delete matches only
        // the value inserted here.
        jdbc.update("INSERT INTO tt_basic_config(basic_key, basic_value) VALUES ('sorterSpeed', '44')");
        // 8803 starts in district 2 with upload 0, so both new values can only come from the
        // reload.
        jdbc.update("UPDATE tt_slot_config SET slot_district = 5, slot_whether_upload = 1 WHERE slot_id = '8803'");
        try {
            configReloadTask.doTask();
        } finally {
            jdbc.update("DELETE FROM tt_basic_config WHERE basic_key = 'sorterSpeed' AND basic_value = '44'");
        }
        assertThat(machineParams.getSorterSpeed()).isEqualTo(44);
        assertThat(slotService.getSlotInfo("8803").getSlotDistrict()).isEqualTo(5);
        assertThat(slotService.getSlotInfo("8803").getSlotWhetherUpload()).isEqualTo(1);
    }

    @Test
    void configSyncTaskSendsMachineParamsAndSlotLockStatusToPlcClients() throws Exception {
        // restore is used here as a bulk setter; every value is distinct, so the expected frame
        // bytes pin each param to its position.
        TaskTestSupport.restore(Map.of("maxLoopCircles", 7, "maxScanNumber", 2, "clearMode", 1, "sorterSpeed", 300,
                "startWarnTime", 9, "clearStopTime", 4, "clearStopCircles", 3, "noreadWarn", 98, "saveElecTime", 11,
                "pidaiInterval", 12), machineParams);
        machineParams.setPidaiCheckTime(13);
        // 8801 unlocked and 8802 locked give one known value of each kind in the lock frame; 8802
        // is unlocked again in finally so other tests get a usable slot.
        slotService.getSlotInfo("8801").unlock();
        slotService.getSlotInfo("8802").lock();
        try (Socket socket = new Socket("127.0.0.1", FRAME_PORT); TestClient plc = new TestClient(socket)) {
            // The task sends to clients the frame server knows, so the test waits until the server
            // lists this socket's channel.
            await("PLC client registered", 3000, () -> channelOf(NetTools.getFrameServer(), socket) != null);
            configSyncTask.doTask();

            // The 0x26 frame is 26 bytes long: after the leading 2, 1, 0x26 come the values in the
            // order they were set, with sorterSpeed 300 split big-endian into 0x01, 0x2C (1 × 256
            // + 44), and the frame ends with 1, CR, LF.
            assertThat(plc.readFrame(0x26, 4000)).hasSize(26).endsWith(1, 0x0D, 0x0A)
                    .startsWith(2, 1, 0x26, 7, 2, 1, 0x01, 0x2C, 9, 4, 3, 98, 11, 12, 13);
            // Slot ids sorted as numbers give the order the lock frame is expected to use, so a
            // slot's lock byte sits at offset 3 plus its index.
            List<String> ids = slotService.getSlotInfoList().stream().map(SlotInfo::getSlotId)
                    .sorted(Comparator.comparingInt(Integer::parseInt)).collect(Collectors.toList());
            byte[] locks = plc.readFrame(0x14, 4000);
            // One lock byte per slot, plus 5 and 9 further bytes around them.
            assertThat(locks).hasSize(5 + ids.size() + 9);
            assertThat(locks[3 + ids.indexOf("8801")]).isEqualTo((byte) 0);
            assertThat(locks[3 + ids.indexOf("8802")]).isEqualTo((byte) 1);
        } finally {
            slotService.getSlotInfo("8802").unlock();
        }
    }

    @Test
    void dataClearTaskDeletesOldRowsOnlyAtTheConfiguredHour() {
        // T8KCLR1 is aged by OLD while T8KCLR2 gets NOW(); only the aged rows in the three tables
        // should be deleted.
        packetOff("t8k-clr-old", "T8KCLR1", 8801, 0, 1, 1, "none", OLD);
        packetOff("t8k-clr-new", "T8KCLR2", 8801, 0, 1, 1, "none", null);
        jdbc.update("INSERT INTO tt_packet_off_info_report(barcode, record_time) VALUES ('T8KCLR1', ?)", OLD);
        jdbc.update("INSERT INTO tt_slot_pack_info(id, box_code, record_time) VALUES ('t8k-clr-pack', 'T8KCLR', ?)", OLD);
        // keep days reaching back to about 2002: only rows older than that go
        sorterParams.setRestorePacketOffDays(9000);
        sorterParams.setRestoreSlotPackDays(9000);
        sorterParams.setRestorePacketReportDays(9000);
        String where = "barcode = 'T8KCLR1'";
        Runnable atHour = () -> ReflectionTestUtils.invokeMethod(dataClearTask, "doTask");

        // The clear hour is set to the next hour, so 23 becomes 0 through % 24, which makes the
        // first run fall outside the clear hour and delete nothing.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        sorterParams.setDeleteDataTime((hour + 1) % 24);
        atHour.run();
        // The check holds only if the hour did not roll over during the run; otherwise the set
        // hour may already be the current one and the row already gone.
        if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            assertThat(rows("tt_packet_off_info", where)).isEqualTo(1);
        }
        // Runs at most twice at the current hour: if the hour changes between reading it and
        // running doTask, the second run uses the new hour.
        for (int tries = 0; tries < 2 && rows("tt_packet_off_info", where) > 0; tries++) {
            sorterParams.setDeleteDataTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            atHour.run();
        }
        // The aged rows must be gone from all three tables, while the fresh row survives.
        assertThat(rows("tt_packet_off_info", where) + rows("tt_packet_off_info_report", where)
                + rows("tt_slot_pack_info", "id = 't8k-clr-pack'")).isZero();
        assertThat(rows("tt_packet_off_info", "barcode = 'T8KCLR2'")).isEqualTo(1);
    }

    @Test
    void dataSaveTaskRetriesAFailedPacketOffAndSlotPack() throws Exception {
        // Has an age of 0 and dropped slot 8801; offering it to the save queue should write one
        // packet-off row whose car id is the number 880011.
        SortInfo failed = sortInfo("880011", "T8KSAVE1", 0);
        failed.setDroppedSlotId(8801);
        sortInfoService.offerSortInfoDataToQueue(failed);

        // This packet-off row gives box T8KBOX4 one parcel, which the saved pack row must count as
        // mail_count 1.
        packetOff("t8k-save2", "T8KSAVE2", 8804, 0, 1, 1, "T8KBOX4", null);
        SlotInfo slot = slotService.getSlotInfo("8804");
        // The slot is given a filled box before it is offered, so the queued slot carries box code
        // T8KBOX4.
        slot.setNeedAllocBoxCode(false);
        slot.getBoxInfo().setBoxCode("T8KBOX4");
        slotService.offerSlotInfoDataToQueue(slot);
        // as after a failed pack: the live slot starts a new box while the copy waits
        slot.resetBoxInfo();

        // Both saves run from the services' own queues, so each one is polled for up to 5 s.
        await("packet off saved", 5000, () -> rows("tt_packet_off_info", "barcode = 'T8KSAVE1'") == 1);
        assertThat(row("tt_packet_off_info", "barcode = 'T8KSAVE1'")).containsEntry("car_id", 880011)
                .containsEntry("dropped_slot", 8801);
        await("slot pack saved", 5000, () -> rows("tt_slot_pack_info", "box_code = 'T8KBOX4' AND upload_flag = 1") == 1);
        assertThat(row("tt_slot_pack_info", "box_code = 'T8KBOX4'")).containsEntry("slot_id", "8804")
                .containsEntry("mail_count", 1).containsEntry("box_type", "success");
    }

    @Test
    void expiredTaskFlagsTheRowsOfARescannedBarcode() throws Exception {
        // The config flag is saved here and restored in finally so later tests see its original
        // value.
        boolean repeatUpload = sortConfig.isRepeatUpload();
        packetOff("t8k-exp1", "T8KEXP1", 8801, 0, 1, 1, "none", null);
        // One packet-off row and one report row share the barcode and are not yet expired;
        // rescanning the barcode must flag both.
        jdbc.update("INSERT INTO tt_packet_off_info_report(barcode, expired_flag, record_time) VALUES ('T8KEXP1', 0, NOW())");
        SortInfo rescanned = sortInfo("880031", "T8KEXP1", 0);
        try {
            sortConfig.setRepeatUpload(false);
            sortInfoService.doSetUploadFlag(rescanned);
        } finally {
            sortConfig.setRepeatUpload(repeatUpload);
        }
        String where = "barcode = 'T8KEXP1' AND expired_flag = 1";
        await("rows flagged expired", 5000,
                () -> rows("tt_packet_off_info", where) == 1 && rows("tt_packet_off_info_report", where) == 1);
        // dropped before without a box: not uploaded again
        assertThat(rescanned.getUploadFlag()).isEqualTo(-3);
    }

    @Test
    void keepAliveTaskDropsLinksSilentForMoreThanTenSeconds() throws Exception {
        // Opens two real connections to the plat port; only the one whose keep-alive time is
        // pushed past the limit should be closed.
        try (Socket silent = new Socket("127.0.0.1", PLAT_PORT); Socket heard = new Socket("127.0.0.1", PLAT_PORT)) {
            NetServer plat = NetTools.getPlatServer();
            await("clients registered", 3000, () -> channelOf(plat, silent) != null && channelOf(plat, heard) != null);
            // updateClient puts each channel into the service's channels map, keyed by the channel
            // id as text, and the test then reads that map by reflection.
            channelsService.updateClient(channelOf(plat, silent).getChannel());
            channelsService.updateClient(channelOf(plat, heard).getChannel());
            @SuppressWarnings("unchecked")
            Map<String, KeepAliveInfo> links = (Map<String, KeepAliveInfo>) ReflectionTestUtils.getField(
                    channelsService, "channels");
            String silentKey = String.valueOf(channelOf(plat, silent).getChannel().getId());
            String heardKey = String.valueOf(channelOf(plat, heard).getChannel().getId());
            try {
                // 10.5 s of silence is just over the ten-second limit in the test name, and 5 s is
                // well under it.
                links.get(silentKey).setKeepAliveTime(System.currentTimeMillis() - 10500);
                links.get(heardKey).setKeepAliveTime(System.currentTimeMillis() - 5000);

                keepAliveTask.run();

                silent.setSoTimeout(3000);
                // A read of -1 means the server closed the silent connection; the 3 s timeout
                // keeps the test from hanging.
                assertThat(silent.getInputStream().read()).isEqualTo(-1);
                assertThat(links).doesNotContainKey(silentKey).containsKey(heardKey);
                assertThat(channelOf(plat, heard).getChannel().isConnected()).isTrue();
            } finally {
                // The entries are removed in finally so the scheduled keep-alive task does not act
                // on them after the test.
                links.remove(silentKey);
                links.remove(heardKey);
            }
        }
    }

    /**
     * Matches a server client to a test socket by comparing the client's remote port with the
     * socket's local port; returns null while the server has not yet registered the connection.
     */
    private static NetChannel channelOf(NetServer server, Socket socket) {
        return server.getClients().values().stream()
                .filter(c -> ((InetSocketAddress) c.getChannel().getRemoteAddress()).getPort() == socket.getLocalPort())
                .findFirst().orElse(null);
    }

    @Test
    void packetEventLogSaveTaskStoresQueuedEventsAndCleansExpiredOnes() throws Exception {
        // Queues one event; the wait below allows up to 12 s for its row to appear.
        packetEventLogService.logEvent("T8KEVT1", "T8_EVENT", "t8 event", "81", 880041, "P1");
        packetEventLogSaveTask.saveEventLogs();
        await("event saved", 12000, () -> rows("tt_packet_event_log", "barcode = 'T8KEVT1'") == 1);
        Map<String, Object> event = row("tt_packet_event_log", "barcode = 'T8KEVT1'");
        assertThat(event).containsEntry("event_type", "T8_EVENT").containsEntry("car_id", 880041)
                .containsEntry("sorter_id", "81").containsEntry("plc_id", "P1");
        // extra_info is stored as JSON text and is expected to hold the barcode under
        // methodParam_barcode.
        assertThat(JSON.parseObject((String) event.get("extra_info"))).containsEntry("methodParam_barcode", "T8KEVT1");

        // An event row stamped OLD must be deleted while the new T8KEVT1 row stays.
        jdbc.update("INSERT INTO tt_packet_event_log(barcode, record_time) VALUES ('T8KEVTOLD', ?)", OLD);
        long start = System.currentTimeMillis();
        packetEventLogSaveTask.cleanExpiredLogs();
        // stops at the first batch that deletes nothing instead of running all 100 batches
        assertThat(System.currentTimeMillis() - start).isLessThan(5000);
        assertThat(rows("tt_packet_event_log", "barcode = 'T8KEVTOLD'")).isZero();
        assertThat(rows("tt_packet_event_log", "barcode = 'T8KEVT1'")).isEqualTo(1);
    }

    @Test
    void uploadTaskUploadsUnsentPacketOffRowsAndReportsTheBarcodeOverUdp() throws Exception {
        // Binding the monitor on UDP_PORT before the task runs lets the test catch the report
        // datagram, and try-with-resources frees the port afterwards.
        try (DatagramSocket monitor = new DatagramSocket(UDP_PORT, InetAddress.getByName("127.0.0.1"))) {
            // Covers four cases: u1 is a fresh row on a known slot, u2 is on slot 8899, which is
            // not configured, u3 has PLC error 7 and one attempt already made, and u4 has reached
            // the 3-attempt limit.
            packetOff("t8k-u1", "T8KUP1", 8801, 0, 0, 0, "none", null);
            packetOff("t8k-u2", "T8KUP2", 8899, 0, 0, 0, "none", null);
            packetOff("t8k-u3", "T8KUP3", 8802, 7, 0, 1, "none", null);
            packetOff("t8k-u4", "T8KUP4", 8801, 0, 0, 3, "none", null);

            uploadTask.doTask();

            assertThat(row("tt_packet_off_info", "id = 't8k-u1'")).containsEntry("upload_flag", 1)
                    .containsEntry("upload_num", 1);
            // unknown slot: finished without a send
            assertThat(row("tt_packet_off_info", "id = 't8k-u2'")).containsEntry("upload_flag", -1)
                    .containsEntry("upload_num", 0);
            // a PLC error goes up as a recycle-slot result
            assertThat(row("tt_packet_off_info", "id = 't8k-u3'")).containsEntry("upload_flag", 1)
                    .containsEntry("upload_num", 2);
            // tried uploadNum times already: left alone
            assertThat(row("tt_packet_off_info", "id = 't8k-u4'")).containsEntry("upload_flag", 0)
                    .containsEntry("upload_num", 3);
            // Other datagrams may arrive first, so the helper waits for the one carrying barcode
            // T8KUP1, and its fields are then checked against the configured area and sorter 81.
            assertThat(datagram(monitor, "\"b\":\"T8KUP1\"")).containsEntry("a", "itm").containsKey("ts")
                    .containsEntry("s", "layer" + sortConfig.getArea()).containsEntry("p", sortConfig.getArea() + "81")
                    .containsEntry("i", 2);
        }
    }

    @Test
    void machineStatusFrameReportsTheStatusOverUdp() throws Exception {
        // The current status is saved and put back in finally, because the frame changes it to
        // starting.
        String status = machineParams.getMachineStatus();
        try (DatagramSocket monitor = new DatagramSocket(UDP_PORT, InetAddress.getByName("127.0.0.1"));
             TestClient plc = new TestClient(FRAME_PORT)) {
            // 0x06 "starting": no rows written, a status report with operation 0
            plc.send(new byte[] {1, 2, 1, 6, 0x0D, 0x0A});
            assertThat(datagram(monitor, "\"a\":\"sts\"")).containsEntry("s", "layer" + sortConfig.getArea())
                    .containsEntry("st", 0).containsKey("ts");
            assertThat(machineParams.getMachineStatus()).isEqualTo("starting");
        } finally {
            machineParams.setMachineStatus(status);
        }
    }

    /** The next datagram at the monitor whose JSON text holds the part. */
    private static JSONObject datagram(DatagramSocket monitor, String part) throws Exception {
        // Each receive waits at most 3 s, so a missing datagram ends in a SocketTimeoutException
        // instead of a hang; datagrams that don't match are skipped.
        monitor.setSoTimeout(3000);
        while (true) {
            // Each round uses a fresh 2048-byte buffer, so a longer datagram is cut to 2048 bytes.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            monitor.receive(packet);
            String json = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (json.contains(part)) {
                return JSON.parseObject(json);
            }
        }
    }
}
