/*
 * These tests write rows into tt_basic_config, tt_slot_config, tt_trash_slots and
 * tt_sorter_config, run the start-up loading, and then check what the config beans and the slot
 * and sorter services hold. Before each test the MachineParams and SorterParams values are
 * snapshotted. After each test, cleanUp deletes the rows this class added, puts the bean values
 * back, runs slotService.init again and removes sorters 80-82 from SorterService memory. config()
 * records the id of each row it inserts so that cleanUp deletes exactly those rows. The second
 * test skips itself when other rows already hold keys it expects to be absent.
 */
package com.brameto.tasks;

import static org.assertj.core.api.Assertions.assertThat;

import com.brameto.ServerInitRunner;
import com.brameto.SorterTestBase;
import com.brameto.services.ConfigService;
import com.brameto.services.SlotService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Start-up: ServerInitRunner loads tt_basic_config into MachineParams/SorterParams, the slots and
 * trash slots into SlotService and the sorter lines of the configured area into SorterService.
 * Slots 8801-8809, sorters 81/82 and the config keys below belong to this class.
 */
class StartupConfigTest extends SorterTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ServerInitRunner serverInitRunner;
    @Autowired
    private ConfigService configService;
    @Autowired
    private SlotService slotService;
    @Autowired
    private SorterService sorterService;
    @Autowired
    private MachineParams machineParams;
    @Autowired
    private SorterParams sorterParams;
    @Autowired
    private SortConfig sortConfig;

    private Map<String, Object> savedMachine;
    private Map<String, Object> savedSorter;
    /**
     * Ids of the tt_basic_config rows inserted by config(); cleanUp deletes each one by id, so
     * rows with the same key that were there before stay.
     */
    private final List<Integer> configIds = new ArrayList<>();

    @BeforeEach
    void saveParams() {
        // Taken before the test because the start-up run and loadBasicConfig overwrite fields of
        // these beans.
        savedMachine = TaskTestSupport.snapshot(machineParams);
        savedSorter = TaskTestSupport.snapshot(sorterParams);
    }

    @AfterEach
    void cleanUp() {
        // Deletes only the rows this test inserted, never other rows with the same key.
        configIds.forEach(id -> jdbc.update("DELETE FROM tt_basic_config WHERE id = ?", id));
        // '88__' matches any four-character id starting with 88, so every slot row from 8800 to
        // 8899 goes, including 8801, 8802 and 8809.
        jdbc.update("DELETE FROM tt_slot_config WHERE slot_id LIKE '88__'");
        jdbc.update("DELETE FROM tt_trash_slots WHERE slot_id BETWEEN 8800 AND 8899");
        // Includes 80, the row whose optional columns are all NULL.
        jdbc.update("DELETE FROM tt_sorter_config WHERE sorter_id IN ('80', '81', '82')");
        TaskTestSupport.restore(savedMachine, machineParams);
        TaskTestSupport.restore(savedSorter, sorterParams);
        // Called after the deletes, so the slot data the service holds is taken again from tables
        // that no longer have the 88xx slots.
        slotService.init();
        // Needed because SorterService.init only adds lines; this removes 80-82 both by sorter id
        // and from the client-id map, so lookups such as "T8C81" fail again.
        TaskTestSupport.forgetSorters(sorterService, "80", "81", "82");
    }

    private void config(String key, String value) {
        jdbc.update("INSERT INTO tt_basic_config(basic_key, basic_value) VALUES (?, ?)", key, value);
        // Takes the highest id with this key as the id of the row just inserted.
        configIds.add(jdbc.queryForObject("SELECT MAX(id) FROM tt_basic_config WHERE basic_key = ?",
                Integer.class, key));
    }

    @Test
    void runnerLoadsConfigSlotsTrashSlotsAndSortersOfTheArea() {
        // The key maxTurnNumber lands in maxLoopCircles, checked below.
        config("maxTurnNumber", "6");
        config("sorterSpeed", "21");
        config("workshopCode", "T8WS");
        config("uploadNum", "4");
        config("deleteDataTime", "7");
        // 8801 is district 1 without upload; 8802 is district 3 with upload.
        jdbc.update("INSERT INTO tt_slot_config(slot_id, slot_district, slot_whether_upload) VALUES"
                + " ('8801', 1, 0), ('8802', 3, 1), ('8809', 1, 0)");
        // 8809 is the lost-parcel slot of sorter 81; 8808 a type-7 trash slot of both 81 and 82
        jdbc.update("INSERT INTO tt_trash_slots(slot_id, type_id, sorter_id) VALUES (8809, 6, '81'), (8808, 7, '81,82')");
        // 80 and 81 carry the configured area, so both are loaded; 82 carries area T8X and must
        // not be loaded. For 81, no_upload_error "7:0.5,8" should become two entries and client id
        // T8C81 a second lookup key.
        jdbc.update("INSERT INTO tt_sorter_config(sorter_id, sorter_name, packet, upload, no_upload_error, auto_sj,"
                + " client_sorter_id, area) VALUES ('80', 'T8 bare line', NULL, NULL, NULL, NULL, NULL, ?),"
                + " ('81', 'T8 line', 1, 0, '7:0.5,8', 1, 'T8C81', ?), ('82', 'T8 other area', 1, 1, '', 0, 'T8C82', 'T8X')",
                sortConfig.getArea(), sortConfig.getArea());

        // Runs the whole start-up load: basic config, slots, trash slots and sorters.
        serverInitRunner.run(null);

        assertThat(machineParams.getMaxLoopCircles()).isEqualTo(6);
        assertThat(machineParams.getSorterSpeed()).isEqualTo(21);
        assertThat(machineParams.getWorkshopCode()).isEqualTo("T8WS");
        assertThat(sorterParams.getUploadNum()).isEqualTo(4);
        assertThat(sorterParams.getDeleteDataTime()).isEqualTo(7);

        SlotInfo slot = slotService.getSlotInfo("8802");
        assertThat(slot.getSlotDistrict()).isEqualTo(3);
        assertThat(slot.getSlotWhetherUpload()).isEqualTo(1);
        assertThat(slotService.checkSlotIsTrash("8809")).isTrue();
        assertThat(slotService.checkSlotIsTrash("8801")).isFalse();
        // Type 6 is given only to sorter 81, so 8809 is the one slot.
        assertThat(slotService.getTrashSlots(6, "81")).containsExactly(8809);
        // a trash row naming several sorters gives the slot to each of them
        assertThat(slotService.getTrashSlots(7, "81")).containsExactly(8808);
        assertThat(slotService.getTrashSlots(7, "82")).containsExactly(8808);

        SorterInfo line = sorterService.getSorterById("81");
        assertThat(line.getSorterName()).isEqualTo("T8 line");
        // upload column 0 gives false, auto_sj 1 gives true.
        assertThat(line.isUpload()).isFalse();
        assertThat(line.isAutoSj()).isTrue();
        // The column is split on commas: "7:0.5,8" gives "7:0.5" and "8".
        assertThat(line.getNoUploadError()).containsExactly("7:0.5", "8");
        // The same SorterInfo object is found under its client_sorter_id.
        assertThat(sorterService.getSorterById("T8C81")).isSameAs(line);
        // Sorter 82 is in area T8X, not the configured area, so it is not loaded.
        assertThat(sorterService.getSorterById("82")).isNull();
        // a row with empty columns is loaded too, and so are the rows after it
        assertThat(sorterService.getSorterById("80").isUpload()).isFalse();
    }

    @Test
    void missingAndBadBasicValuesFallBackToDefaults() {
        // These five keys are checked for their defaults below, which only works when no row holds
        // them.
        Integer others = jdbc.queryForObject("SELECT COUNT(*) FROM tt_basic_config WHERE basic_key IN"
                + " ('clearMode', 'pidaiCheckTime', 'serverId', 'restoreSlotPackDays', 'multiCodeCheck')", Integer.class);
        Assumptions.assumeTrue(others == 0, "another class keeps keys of this test in tt_basic_config");
        // "abc" is not a number, so maxScanNumber keeps its default 3.
        config("maxScanNumber", "abc");
        // An empty value also falls back: sorterSpeed becomes 15.
        config("sorterSpeed", "");
        config("startWarnTime", "8");
        config("checkBarcode", "yes");
        // "2.5" is not an integer, so logSaveDays falls back to 30.
        config("logSaveDays", "2.5");

        // Reloads only the basic config, not slots or sorters.
        configService.loadBasicConfig();

        assertThat(machineParams.getMaxScanNumber()).isEqualTo(3);
        assertThat(machineParams.getSorterSpeed()).isEqualTo(15);
        assertThat(machineParams.getStartWarnTime()).isEqualTo(8);
        assertThat(sorterParams.getLogSaveDays()).isEqualTo(30);
        // any text but "true" is false, not the default
        assertThat(sorterParams.isCheckBarcode()).isFalse();
        // keys not in the table
        assertThat(machineParams.getClearMode()).isEqualTo(1);
        assertThat(machineParams.getPidaiCheckTime()).isEqualTo(12);
        assertThat(machineParams.getServerId()).isEqualTo("1");
        assertThat(sorterParams.getRestoreSlotPackDays()).isEqualTo(5);
        assertThat(sorterParams.isMultiCodeCheck()).isFalse();
    }
}
