/*
 * Drives the /data page, save_or_update and delete_by_id endpoints over HTTP and checks their
 * answers against rows written and read directly through JdbcTemplate. Each test inserts its own
 * rows, with keys starting T3P for paging, T3F for filters or T3E for edits, and removeRows
 * deletes them from every table after each test. post asserts that the answer's code is 200, page
 * unwraps the page object from "data", and keys turns a page's records into the list of one field,
 * so each assertion compares plain key lists. The filter bodies come from the maps, text and range
 * builders of ReportFormsTest.
 */
package com.brameto.databases;

import static com.brameto.databases.ReportFormsTest.maps;
import static com.brameto.databases.ReportFormsTest.range;
import static com.brameto.databases.ReportFormsTest.text;
import static org.assertj.core.api.Assertions.assertThat;

import com.brameto.SorterTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data pages POST /data/.../page with DataUtil's filters and paging, and the data edits
 * save_or_update and delete_by_id, on rows with keys starting "T3".
 */
class DataPagesTest extends SorterTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @AfterEach
    void removeRows() {
        // The pattern ^T3[PFE] covers the three key prefixes the tests insert. Each table is
        // matched on the column that holds those keys, which for tt_trash_slots is sorter_id
        // rather than slot_id.
        jdbc.update("DELETE FROM tt_basic_config WHERE basic_key REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_packet_off_info WHERE barcode REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_packet_off_info_report WHERE barcode REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_packet_on_info WHERE barcode REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_slot_pack_info WHERE box_code REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_slot_config WHERE slot_id REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_sorter_config WHERE sorter_id REGEXP '^T3[PFE]'");
        jdbc.update("DELETE FROM tt_trash_slots WHERE sorter_id REGEXP '^T3[PFE]'");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path, Object body) {
        // The path and the whole answer go into the assertion description, so a failing call shows
        // which endpoint answered what.
        Map<String, Object> answer = http.postForObject(path, body, Map.class);
        assertThat(answer.get("code")).as(path + " " + answer).isEqualTo(200);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> page(String page, Object body) {
        // The "data" of a page answer is the page object itself, with records, total, size,
        // current and pages as checked below.
        return (Map<String, Object>) post("/data/" + page + "/page", body).get("data");
    }

    @SuppressWarnings("unchecked")
    private List<Object> keys(Map<String, Object> page, String field) {
        // Keys come in record order, and a record without the field adds a null.
        List<Object> keys = new ArrayList<>();
        ((List<Map<String, Object>>) page.get("records")).forEach(r -> keys.add(r.get(field)));
        return keys;
    }

    /**
     * Each row gives the page path, the record field holding the key as the JSON names it, and the
     * rest of an INSERT that adds T3P1 to T3P3 to that page's table. The delimiter is | because
     * the SQL itself holds commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "basic/config|basicKey|tt_basic_config (basic_key, basic_value) VALUES ('T3P1', 'a'), ('T3P2', 'b'), ('T3P3', 'c')",
            "packet/off|barcode|tt_packet_off_info (id, barcode, dropped_slot) VALUES ('t3p1', 'T3P1', 1), ('t3p2', 'T3P2', 2), ('t3p3', 'T3P3', 3)",
            "packet/off/report|barcode|tt_packet_off_info_report (barcode, dropped_slot) VALUES ('T3P1', 1), ('T3P2', 2), ('T3P3', 3)",
            "packet/on|barcode|tt_packet_on_info (barcode, car_id) VALUES ('T3P1', 1), ('T3P2', 2), ('T3P3', 3)",
            "slot/pack|boxCode|tt_slot_pack_info (id, box_code, mail_count) VALUES ('t3p1', 'T3P1', 1), ('t3p2', 'T3P2', 2), ('t3p3', 'T3P3', 3)",
            "slot/config|slotId|tt_slot_config (slot_id, slot_district, slot_whether_upload) VALUES ('T3P1', 1, 0), ('T3P2', 1, 0), ('T3P3', 1, 0)",
            "sorter/config|sorterId|tt_sorter_config (sorter_id, packet, upload, no_upload_error, auto_sj, area)"
                    + " VALUES ('T3P1', 0, 0, '', 0, 't3'), ('T3P2', 0, 0, '', 0, 't3'), ('T3P3', 0, 0, '', 0, 't3')",
            "trash/slots|sorterId|tt_trash_slots (slot_id, type_id, sorter_id) VALUES (3901, 93, 'T3P1'), (3902, 93, 'T3P2'), (3903, 93, 'T3P3')"})
    void pageAnswersTheFilteredRowsPageByPage(String page, String field, String insert) {
        jdbc.update("INSERT INTO " + insert);
        // The wildcard T3P* matches all three rows. Only the inner "maps" entry is taken, so it
        // can sit beside the paging fields in one body.
        Map<String, Object> filter = maps(field, text("T3P*"));
        Map<String, Object> first = page(page, Map.of("pageNo", 1, "pageSize", 2, "maps", filter.get("maps")));
        // Three rows at two per page give pages 2, and size reports the requested page size of 2,
        // not the number of records.
        assertThat(first).containsEntry("total", 3).containsEntry("size", 2).containsEntry("current", 1).containsEntry("pages", 2);
        Map<String, Object> second = page(page, Map.of("pageNo", 2, "pageSize", 2, "maps", filter.get("maps")));
        List<Object> all = keys(first, field);
        // The second page holds the one row left. Joining both pages must give each key once, so
        // no row is lost or repeated across the page boundary.
        all.addAll(keys(second, field));
        assertThat(all).containsExactlyInAnyOrder("T3P1", "T3P2", "T3P3");
        // without paging fields: page 1 of 10 rows
        Map<String, Object> exact = page(page, maps(field, text("T3P2")));
        // A value without * matches one key exactly, so T3P2 alone comes back.
        assertThat(exact).containsEntry("size", 10).containsEntry("current", 1);
        assertThat(keys(exact, field)).containsExactly("T3P2");
    }

    private List<Object> barcodesOn(Object... keyAndParams) {
        // Every filter gets a packetOnTime range for the whole of 2001-02-03, put first, so only
        // the test's rows of that day are seen. A packetOnTime pair among keyAndParams comes later
        // and, because maps puts into one map, replaces it.
        Object[] withDay = new Object[keyAndParams.length + 2];
        withDay[0] = "packetOnTime";
        withDay[1] = range("2001-02-03 00:00:00", "2001-02-04 00:00:00");
        System.arraycopy(keyAndParams, 0, withDay, 2, keyAndParams.length);
        // The map from maps cannot be changed, so it is copied to add pageSize; 50 keeps all three
        // rows on one page.
        Map<String, Object> body = new HashMap<>(maps(withDay));
        body.put("pageSize", 50);
        return keys(page("packet/on", body), "barcode");
    }

    @Test
    void dataUtilFilterKindsAndItsRefusalOfAKeyThatIsNoColumn() {
        // Sorter 931 holds T3FAX and T3FCY, the cars are 1 to 3, and the times fall at 08, 09 and
        // 10 o'clock of the filtered day.
        jdbc.update("INSERT INTO tt_packet_on_info (barcode, sorter_id, car_id, packet_on_time) VALUES"
                + " ('T3FAX', 931, 1, '2001-02-03 08:00:00'), ('T3FBX', 932, 2, '2001-02-03 09:00:00'),"
                + " ('T3FCY', 931, 3, '2001-02-03 10:00:00')");
        assertThat(barcodesOn()).containsExactlyInAnyOrder("T3FAX", "T3FBX", "T3FCY");
        assertThat(barcodesOn("barcode", text("T3FAX"))).containsExactly("T3FAX");
        assertThat(barcodesOn("sorterId", text("931"))).containsExactlyInAnyOrder("T3FAX", "T3FCY");
        // A comma splits the text into several exact values. Without a comma, runs of blanks do
        // the same, and leading or trailing blanks are ignored.
        assertThat(barcodesOn("barcode", text("T3FAX,T3FCY"))).containsExactlyInAnyOrder("T3FAX", "T3FCY");
        assertThat(barcodesOn("barcode", text(" T3FBX  T3FCY "))).containsExactlyInAnyOrder("T3FBX", "T3FCY");
        // a comma wins over the blanks: "T3FAX T3FBX" is one value
        assertThat(barcodesOn("barcode", text("T3FAX T3FBX,T3FCY"))).containsExactly("T3FCY");
        // A trailing * matches a prefix, a leading * a suffix, a * at both ends a substring, and a
        // lone * every row.
        assertThat(barcodesOn("barcode", text("T3FB*"))).containsExactly("T3FBX");
        assertThat(barcodesOn("barcode", text("*X"))).containsExactlyInAnyOrder("T3FAX", "T3FBX");
        assertThat(barcodesOn("barcode", text("*FC*"))).containsExactly("T3FCY");
        assertThat(barcodesOn("barcode", text("*"))).containsExactlyInAnyOrder("T3FAX", "T3FBX", "T3FCY");
        // Type 1 takes one value or a list of values: car 2 gives T3FBX, and cars 1 and 3 give the
        // other two.
        assertThat(barcodesOn("carId", Map.of("type", 1, "value", "2"))).containsExactly("T3FBX");
        assertThat(barcodesOn("carId", Map.of("type", 1, "value", List.of("1", "3")))).containsExactlyInAnyOrder("T3FAX", "T3FCY");
        // a date range takes its begin and leaves out its end; a missing end is no bound
        assertThat(barcodesOn("packetOnTime", range("2001-02-03 09:00:00", "2001-02-03 10:00:00"))).containsExactly("T3FBX");
        // A begin of 09:00 without endDate keeps the rows at 09:00 and 10:00, and the T3F* filter
        // on barcode applies alongside it.
        assertThat(barcodesOn("barcode", text("T3F*"), "packetOnTime", Map.of("type", 2, "value", Map.of("beginDate",
                "2001-02-03 09:00:00")))).containsExactlyInAnyOrder("T3FBX", "T3FCY");
        // a key that is not a column name, and a blank value, are left out
        assertThat(barcodesOn("barcode", text("T3FAX"), "barcode) or (1", text("1"), "sorter_id = 931 or barcode", text("x"),
                "carId", text(" "))).containsExactly("T3FAX");
    }

    @Test
    void saveOrUpdateAddsAndChangesRowsAndDeleteByIdRemovesThem() {
        String[][] cases = {
                // page, table, key column, new row, changed field and value, column of it
                {"slot/config", "tt_slot_config", "slot_id", "{\"slotId\":\"T3E1\",\"slotDistrict\":3,\"slotWhetherUpload\":0}",
                        "slotDistrict", "4", "slot_district"},
                {"sorter/config", "tt_sorter_config", "sorter_id", "{\"sorterId\":\"T3E1\",\"sorterName\":\"t3\",\"packet\":0,"
                        + "\"upload\":0,\"noUploadError\":\"\",\"autoSj\":0,\"area\":\"t3\"}", "sorterName", "t3 line", "sorter_name"},
                {"trash/slots", "tt_trash_slots", "sorter_id", "{\"slotId\":3911,\"typeId\":93,\"sorterId\":\"T3E1\"}",
                        "typeId", "94", "type_id"},
                {"basic/config", "tt_basic_config", "basic_key", "{\"basicKey\":\"T3E1\",\"basicValue\":\"a\"}",
                        "basicValue", "b", "basic_value"}};
        // Each case adds row T3E1 without an id, reads the id the table gave it, changes one field
        // by that id and checks the stored value. Where the case allows, it then deletes the row
        // by id.
        for (String[] c : cases) {
            String path = "/data/" + c[0] + "/";
            assertThat(post(path + "save_or_update", json(c[3]))).containsEntry("data", true);
            // queryForObject fails unless exactly one row matches, so the first call must have
            // added a single T3E1 row.
            Integer id = jdbc.queryForObject("SELECT id FROM " + c[1] + " WHERE " + c[2] + " = 'T3E1'", Integer.class);
            // The second body has only the id and one field. It sends the value as a JSON string
            // even for numeric columns, such as slotDistrict "4".
            assertThat(post(path + "save_or_update", json("{\"id\":" + id + ",\"" + c[4] + "\":\"" + c[5] + "\"}")))
                    .containsEntry("data", true);
            Map<String, Object> row = jdbc.queryForMap("SELECT * FROM " + c[1] + " WHERE id = ?", id);
            // String.valueOf lets numeric and text columns be compared alike; for example,
            // slot_district 4 becomes "4".
            assertThat(String.valueOf(row.get(c[6]))).as(c[0]).isEqualTo(c[5]);
            assertThat(row.get(c[2])).as("fields not sent stay").isEqualTo("T3E1");
            // The basic/config row is not deleted here; removeRows deletes it after the test.
            if (!c[0].equals("basic/config")) {
                assertThat(post(path + "delete_by_id", Map.of("id", String.valueOf(id)))).containsEntry("data", true);
                assertThat(jdbc.queryForObject("SELECT count(*) FROM " + c[1] + " WHERE id = ?", Integer.class, id)).isZero();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        try {
            // Parses a case's JSON text into a map, so it is posted as a JSON object. A parse
            // error becomes an IllegalArgumentException carrying the text.
            return new com.fasterxml.jackson.databind.ObjectMapper().readValue(text, Map.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
