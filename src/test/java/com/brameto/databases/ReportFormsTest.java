/*
 * Checks the /form report endpoints against six fixed rows of tt_packet_off_info_report, all on
 * 2001-02-03, and one tt_trash_type row for error code 93. With one test instance per class,
 * insertRows runs once before all tests and removeRows once after them; insertRows also calls
 * removeRows first, to clear rows left by an earlier run. figures flattens each report row into
 * the listed columns joined with "/", so every expected figure can be traced back to the row table
 * in insertRows. maps, text and range build the filter bodies and are static so that DataPagesTest
 * shares them.
 */
package com.brameto.databases;

import static org.assertj.core.api.Assertions.assertThat;

import com.brameto.SorterTestBase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The reports under /form on six report rows of 2001-02-03 (sorters T3A and T3B, barcodes T3R*),
 * and /form/execute.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReportFormsTest extends SorterTestBase {
    /**
     * The trailing blank lets DAY + "08:00:10" form a full timestamp.
     */
    private static final String DAY = "2001-02-03 ";

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    void insertRows() {
        removeRows();
        // barcode, sorter, slot, box, PLC error code, packet off (= record) time, road slot, expired
        Object[][] rows = {
                {"T3R01", "T3A", 301, "T3BOX1", 0, "08:00:10", "D31", 0},
                {"T3R02", "T3A", 301, "T3BOX1", 0, "08:05:10", "D31", 0},
                {"T3R03", "T3A", 302, "T3BOX2", 3, "09:00:10", "D32", 0},
                {"T3R04", "T3B", 302, "none", 0, "09:10:10", "D32", 0},
                {"T3R05", "T3B", 399, "none", 93, "10:00:10", "D31", 0},
                {"T3R06", "T3B", 399, "none", 93, "10:20:10", "D31", 1}};
        // Each row is one insert. The slot number goes into both server_slots, as text, and
        // dropped_slot, and the one time serves as scanned, packet off and record time.
        // road_slot_name is "Dest" plus the road slot, such as DestD31.
        for (Object[] r : rows) {
            jdbc.update("INSERT INTO tt_packet_off_info_report (barcode, sorter_id, server_slots, dropped_slot, box_code,"
                            + " obr_no, error_code_svr, error_code_plc, scanned_time, packet_off_time, road_slot, road_slot_name,"
                            + " expired_flag, record_time, area) VALUES (?, ?, ?, ?, ?, 1, 0, ?, ?, ?, ?, ?, ?, ?, '1')",
                    r[0], r[1], String.valueOf(r[2]), r[2], r[3], r[4], DAY + r[5], DAY + r[5], r[6], "Dest" + r[6], r[7], DAY + r[5]);
        }
        // Code 93 with description T3Over shows up as exceptionDesc in rate/general and as a
        // column of plat.
        jdbc.update("INSERT INTO tt_trash_type (exception_code, exception_desc) VALUES (93, 'T3Over')");
    }

    @AfterAll
    void removeRows() {
        jdbc.update("DELETE FROM tt_packet_off_info_report WHERE barcode LIKE 'T3R%'");
        jdbc.update("DELETE FROM tt_trash_type WHERE exception_desc = 'T3Over'");
    }

    /** The body {"maps": {...}} of the given key/ParamDTO pairs. */
    static Map<String, Object> maps(Object... keyAndParams) {
        // The LinkedHashMap keeps the keys in the order given, and a repeated key replaces the
        // earlier value. An odd number of arguments fails on the last key's missing value.
        Map<String, Object> maps = new LinkedHashMap<>();
        for (int i = 0; i < keyAndParams.length; i += 2) {
            maps.put((String) keyAndParams[i], keyAndParams[i + 1]);
        }
        return Map.of("maps", maps);
    }

    static Map<String, Object> text(String value) {
        return Map.of("type", 0, "value", value);
    }

    static Map<String, Object> range(String begin, String end) {
        // Type 2 is a date range. Map.of takes no null, so a range without an end has to be built
        // by hand.
        return Map.of("type", 2, "value", Map.of("beginDate", begin, "endDate", end));
    }

    /** The whole day of the rows, on the packet off time. */
    static Map<String, Object> theDay() {
        return maps("packetOffTime", range(DAY + "00:00:00", "2001-02-04 00:00:00"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path, Object body) {
        // There is no code check here, so tests can assert on refusals that answer code 500.
        return http.postForObject(path, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String form, Object body) {
        Map<String, Object> answer = post("/form/" + form, body);
        assertThat(answer.get("code")).as(form + " " + answer).isEqualTo(200);
        // A report with no result gives null for "data", as max/sort shows below.
        return (List<Map<String, Object>>) answer.get("data");
    }

    /** Each row as the listed columns joined with "/", e.g. "301/2". */
    private List<String> figures(String form, Object body, String... columns) {
        return rows(form, body).stream()
                .map(row -> java.util.Arrays.stream(columns).map(c -> String.valueOf(row.get(c))).collect(Collectors.joining("/")))
                .collect(Collectors.toList());
    }

    @Test
    void slotPackCountsBoxesAndPacketsPerSlot() {
        // Boxes named none are not counted. Slot 301 has T3BOX1 twice, giving 1 box and 2 packets;
        // 302 has T3BOX2 and none, giving 1; and 399 has only none, giving 0.
        assertThat(figures("slot/pack", theDay(), "slotId", "packCount", "total")).containsExactly("301/1/2", "302/1/2", "399/0/2");
    }

    @Test
    void slotOffCountsPacketsPerSlot() {
        assertThat(figures("slot/off", theDay(), "slotId", "total")).containsExactly("301/2", "302/2", "399/2");
    }

    @Test
    void aListFilterGivesAnInClause() {
        // Type 3 is a list. T3X has no rows, so only T3A's slots remain: 301 twice and 302 once.
        Object body = maps("packetOffTime", range(DAY + "00:00:00", "2001-02-04 00:00:00"),
                "sorterId", Map.of("type", 3, "value", List.of("T3A", "T3X")));
        assertThat(figures("slot/off", body, "slotId", "total")).containsExactly("301/2", "302/1");
    }

    @Test
    void aBodyWithoutMapsCountsTodayOnly() {
        // Without maps the reports count today only, so the 2001 rows stay out. plat still answers
        // 200, while execute answers with the message 无有效参数.
        assertThat(figures("efficiency/plat", Map.of(), "title")).doesNotContain("T3A", "T3B");
        assertThat(post("/form/plat", Map.of())).containsEntry("code", 200);
        assertThat(post("/form/execute", Map.of())).containsEntry("msg", "无有效参数");
    }

    @Test
    void slotOffLineCountsPerSorterAndSlot() {
        assertThat(figures("slot/off/line", theDay(), "lineId", "slotId", "total"))
                .containsExactly("T3A/301/2", "T3A/302/1", "T3B/302/1", "T3B/399/2");
    }

    @Test
    void readRateCountsNoReadsPerPlatform() {
        // Only error code 3 counts as a no-read here. T3A's codes 0, 0 and 3 give 2 of 3 read,
        // 66.67, and T3B's codes 0, 93 and 93 give 3 of 3.
        assertThat(figures("rate/read", theDay(), "platId", "total", "readNum", "noReadNum", "readRate"))
                .containsExactly("T3A/3/2/1/66.67", "T3B/3/3/0/100.0");
    }

    @Test
    void sortGeneralGivesTotalsAndRates() {
        // All six rows count, the expired one too. The three rows with code 0 are normal and the
        // rows with codes 3, 93 and 93 are unusual, 50 percent each.
        assertThat(figures("sort/general", theDay(), "total", "normal", "unusual", "normalRate", "unusualRate"))
                .containsExactly("6/3/3/50.0/50.0");
    }

    @Test
    void efficiencyPlatCountsPerHour() {
        // Hours come from the packet off time. T3A has 08:00 and 08:05 in hour 08 and 09:00 in 09;
        // T3B has 09:10 in 09 and both 10:00 and 10:20 in 10.
        assertThat(figures("efficiency/plat", theDay(), "title", "08", "09", "10", "11", "total"))
                .containsExactly("T3A/2/1/0/0/3", "T3B/0/1/2/0/3");
    }

    @Test
    void generalRateLeavesOutExpiredRowsAndSumsTheErrors() {
        // Expired T3R06 is left out, which leaves five rows. Code 0 three times gives 60.0, codes
        // 3 and 93 once each give 20.0, and the last row sums the two error rows as 40.00.
        assertThat(figures("rate/general", theDay(), "errorCodePLC", "count", "percent"))
                .containsExactly("0/3/60.0", "3/1/20.0", "93/1/20.0", "异常总量/2/40.00");
        // Index 2 is the code 93 row, whose description comes from the tt_trash_type row.
        assertThat(rows("rate/general", theDay()).get(2)).containsEntry("exceptionDesc", "T3Over");
    }

    @Test
    void maxSortCountsEachPeriodStartingEveryMinute() {
        Object body = maps("period", text("5"), "packetOffTime", range(DAY + "08:00:00", DAY + "08:10:00"));
        List<Map<String, Object>> windows = rows("max/sort", body);
        // A 5 minute window starts at each minute from 08:00 to 08:09, giving ten. The row at
        // 08:00:10 falls only in the first window, and the row at 08:05:10 falls in the windows
        // starting 08:01 to 08:05, so the first six hold one barcode and the last four none.
        assertThat(windows).hasSize(10);
        assertThat(windows.get(0)).containsEntry("timeBegin", DAY + "08:00:00").containsEntry("timeEnd", DAY + "08:05:00");
        assertThat(windows.stream().map(w -> w.get("barcodeNum"))).containsExactly("1", "1", "1", "1", "1", "1", "0", "0", "0", "0");
        // more than a day answers no data
        assertThat(rows("max/sort", maps("packetOffTime", range(DAY + "00:00:00", "2001-02-05 00:00:00")))).isNull();
    }

    @Test
    void readRateTimeGivesTheReadShareOfEachHour() {
        // T3A reads 2 of 2 at 08, 0 of 1 at 09 and 2 of 3 overall, and T3B reads all its rows. An
        // hour without rows shows -.
        assertThat(figures("time/rate/read", theDay(), "title", "08", "09", "10", "11", "total"))
                .containsExactly("T3A/100.00%/0.00%/-/-/66.67%", "T3B/-/100.00%/100.00%/-/100.00%");
    }

    @Test
    void desCodeGivesEachDestinationsShare() {
        // D31 holds T3R01, T3R02, T3R05 and T3R06, 4 of 6, and D32 holds the other 2; the expired
        // row is counted.
        assertThat(figures("des", theDay(), "desCode", "desName", "total", "rate"))
                .containsExactly("D31/DestD31/4/66.67%", "D32/DestD32/2/33.33%");
    }

    @Test
    void errorCodeTimeCountsPerCodeAndHour() {
        // Code 0 falls twice at 08 and once at 09, code 3 once at 09, and code 93 twice at 10.
        assertThat(figures("time/error", theDay(), "title", "08", "09", "10", "total"))
                .containsExactly("0/2/1/0/3", "3/0/1/0/1", "93/0/0/2/2");
    }

    @Test
    void slotTimeCountsPerSlotAndHour() {
        assertThat(figures("time/slot", theDay(), "title", "08", "09", "10", "total"))
                .containsExactly("301/2/0/0/2", "302/0/2/0/2", "399/0/0/2/2");
    }

    @Test
    void platGivesRatesTrashColumnsAndEfficiencyWithATotalRow() {
        // The range 08:00 to 10:30 covers all six rows and spans two and a half hours, which
        // rounds to 3. Each line's 3 rows give 1 per hour, and the 6 rows of the last row give 2.
        // T3Over counts the code 93 rows, and the last row's read rate is 5 of 6, 83.33.
        Object body = maps("recordTime", range(DAY + "08:00:00", DAY + "10:30:00"));
        assertThat(figures("plat", body, "platId", "total", "unusual", "readRate", "trashRate", "T3Over", "efficiency"))
                .containsExactly("T3A/3/1/66.67/33.33/0/1/小时", "T3B/3/2/100.0/66.67/2/1/小时", "合计/6/3/83.33/50.0/2/2/小时");
    }

    /**
     * The 08:00 to 08:20 range holds only T3A's two rows, so no T3B row appears. Without a record
     * time range, the unit column changes from 小时 to h.
     */
    @Test
    void platEfficiencyDividesByTheRangesRoundedHours() {
        // 2 h 29 min: 2 hours, 3/2 rounds to 2, 6/2 = 3
        assertThat(figures("plat", maps("recordTime", range(DAY + "08:00:00", DAY + "10:29:00")), "platId", "efficiency"))
                .containsExactly("T3A/2/小时", "T3B/2/小时", "合计/3/小时");
        // under half an hour counts as one hour
        assertThat(figures("plat", maps("recordTime", range(DAY + "08:00:00", DAY + "08:20:00")), "platId", "efficiency"))
                .containsExactly("T3A/2/小时", "合计/2/小时");
        // 24 hours: 3/24 and 6/24 round to 0 and are given as 1
        assertThat(figures("plat", maps("recordTime", range(DAY + "00:00:00", "2001-02-04 00:00:00")), "platId", "efficiency"))
                .containsExactly("T3A/1/小时", "T3B/1/小时", "合计/1/小时");
        // no record time range: no efficiency
        assertThat(figures("plat", theDay(), "platId", "efficiency")).containsExactly("T3A/0/h", "T3B/0/h", "合计/0/h");
    }

    @Test
    void executeAnswersTheRowsOfASelect() {
        Object body = maps("sql", text("SELECT barcode, sorter_id FROM tt_packet_off_info_report"
                + " WHERE barcode LIKE 'T3R%' AND box_code = 'T3BOX1' ORDER BY barcode"));
        // Columns come back under their SQL names, such as sorter_id, not in camel case.
        assertThat(figures("execute", body, "barcode", "sorter_id")).containsExactly("T3R01/T3A", "T3R02/T3A");
    }

    @Test
    void executeRefusesWritingStatementsAndABodyWithoutSql() {
        // Writing statements, schema statements, declare, a query on master.sys and a select whose
        // string literal holds the word update are all expected to answer code 500 with the
        // message 无数据.
        String[] refused = {
                "insert into tt_packet_off_info_report (barcode) values ('T3RX')",
                "UPDATE tt_packet_off_info_report SET sorter_id = 'X' WHERE barcode LIKE 'T3R%'",
                "Delete FROM tt_packet_off_info_report WHERE barcode LIKE 'T3R%'",
                "drop table t3_no_such_table",
                "truncate table t3_no_such_table",
                "alter table t3_no_such_table add column x int",
                "declare x int",
                "create table t3_made_by_execute (x int)",
                "select * from master.sys",
                "select barcode from tt_packet_off_info_report where barcode = 'update'"};
        for (String sql : refused) {
            assertThat(post("/form/execute", maps("sql", text(sql)))).as(sql)
                    .containsEntry("code", 500).containsEntry("msg", "无数据");
        }
        // The six rows still carry their sorter ids, so none of the update or delete statements
        // changed them.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM tt_packet_off_info_report WHERE barcode LIKE 'T3R%'"
                + " AND sorter_id IN ('T3A', 'T3B')", Integer.class)).isEqualTo(6);
        // A body with maps but without a sql key gets 无有效参数 instead.
        assertThat(post("/form/execute", maps("query", text("select 1"))))
                .containsEntry("code", 500).containsEntry("msg", "无有效参数");
    }
}
