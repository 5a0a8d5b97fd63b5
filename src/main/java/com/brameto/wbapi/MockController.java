/*
 * A Spring REST controller under /api that gives fixed replies for a sorting system's auth, item,
 * tare, chute and box endpoints. Most handlers bind the JSON body and return a constant
 * acknowledgement string without reading it. Login and the box label call build their reply partly
 * from the request. The item query is the only handler that reads shared state: the injected
 * SortConfig, which picks the single outbound chute.
 */
package com.brameto.wbapi;

import com.alibaba.fastjson.JSON;
import com.brameto.services.params.SortConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class MockController {
    /**
     * Request and response bodies. Jackson maps each JSON key to the Lombok accessors, so the
     * snake_case field names are the wire names, e.g. getEmployee_id gives "employee_id".
     */
    @Data
    static class LoginRequest {
        private int employee_id;
        private int in_feed_place_id;
        private int sort_place_id;
    }

    @Data
    static class LoginResponse {
        private int employee_id;
        private String employee_full_name;
    }

    @Data
    static class LogoutRequest {
        private int employee_id;
        private int in_feed_place_id;
        private int sort_place_id;
    }

    /**
     * Describes the item-sorting reply shape. The item query below builds the same keys in a map
     * rather than through this class.
     */
    @Data
    static class ItemSortingInfo {
        private String wb_scanned_barcode;
        private int[] outbound_chutes;
        private Integer error_code;
        private String message;
    }

    @Data
    static class ItemSortingResult {
        private String wb_scanned_barcode;
        private int sorted_chute_number;
        private String ts;
        private Integer sort_place_id;
        private Integer employee_id;
    }

    @Data
    static class TareAssignInformation {
        private int tare_barcode;
        private int chute_number;
        private int sort_place_id;
        private int employee_id;
    }

    @Data
    static class TareReleaseInformation {
        private int tare_barcode;
        private int chute_number;
        private int sort_place_id;
        private int employee_id;
        private String[] sorted_items_barcodes;
    }

    @Data
    static class ChuteInformation {
        private int chute_number;
        private int sort_place_id;
        private Integer tare_barcode;
    }

    @Data
    static class LastMileSortBoxInformation {
        private String qr_code;
        private int sort_place_id;
        private String[] sorted_items_barcodes;
    }

    @Data
    static class LastMileBoxLabelInformation {
        private String qr_code;
        private String label_information;
        private int gate_chute_number;
    }

    @Data
    static class TemporaryLastMileBoxInformation {
        private String qr_code;
        private int sort_place_id;
    }

    @Data
    static class LastMileBoxAssignInformation {
        private String qr_code;
        private int chute_number;
        private int sort_place_id;
    }

    @Data
    static class LastMileBoxRemoveInformation {
        private String temporary_qr_code;
        private int chute_number;
        private int sort_place_id;
    }

    @Data
    static class LastMileBoxGateSortingResult {
        private String qr_code;
        private String sorted_gate_number;
        private int sort_place_id;
    }


    /**
     * Read on every item query, so a changed test slot shows up in the next reply.
     */
    @Autowired
    private SortConfig sortConfig;
    /**
     * Does no credential check. The reply echoes employee_id from the body, so {"employee_id":42}
     * returns 42 with the fixed name.
     */
    @PostMapping("/v1/auth/login")
    public LoginResponse login(@RequestBody LoginRequest request) {
        LoginResponse response = new LoginResponse();
        response.setEmployee_id(request.getEmployee_id());
        response.setEmployee_full_name("Петров Пётр Петрович");
        return response;
    }

    /**
     * The body must still parse as LogoutRequest, but its values do not change the reply.
     */
    @PostMapping("/v1/auth/logout")
    public String logout(@RequestBody LogoutRequest request) {
        return "logout performed";
    }


    /**
     * wb_barcode may repeat in the query string, and all values bind into the array.
     * in_feed_place_id is required for the request to bind but does not affect the reply.
     */
    @GetMapping("/v1/sort/item")
    public ResponseEntity<String> getItemSortingInfo(@RequestParam("wb_barcode")String [] wb_barcode,
                                     @RequestParam("in_feed_place_id")Integer in_feed_place_id) {

        // Only the first barcode is kept, so wb_barcode=A&wb_barcode=B yields "A". An empty array
        // yields "".
        String actualBarcode = wb_barcode.length > 0 ? wb_barcode[0] : "";
        // A HashMap is used, so key order in the JSON output is not fixed. outbound_chutes always
        // holds exactly one chute: a test slot of 7 gives [7], and an unset slot gives [1].
        Map<String,Object> map = new HashMap<>();
        map.put("wb_scanned_barcode",actualBarcode);
        // chute 1 is used when no test slot is configured
        map.put("outbound_chutes", new ArrayList<Integer>(){{add( null==sortConfig.getTestSlot()?1 : Integer.valueOf(sortConfig.getTestSlot()));}});

        // The map is serialized by fastjson here, and the text goes back with status 200.
        return new ResponseEntity<>(JSON.toJSONString(map), HttpStatus.OK) ;
    }

    @PostMapping("/v1/sort/item")
    public String saveItemSortingResult(@RequestBody ItemSortingResult result) {
        return "Item sorting result received and saved by WCS";
    }


    @PostMapping("/v1/tare")
    public String notifyTareAssign(@RequestBody TareAssignInformation info) {
        return "WCS received tare assign information";
    }

    @DeleteMapping("/v1/tare")
    public String notifyTareRelease(@RequestBody TareReleaseInformation info) {
        return "WCS received tare release information";
    }


    @PostMapping("/v1/chute")
    public String notifyChuteOpen(@RequestBody ChuteInformation info) {
        return "WCS received chute and tare information";
    }

    /**
     * Returns the same text as the tare release handler, so callers cannot tell the two replies
     * apart by their content.
     */
    @DeleteMapping("/v1/chute")
    public String notifyChuteClose(@RequestBody ChuteInformation info) {
        return "WCS received tare release information";
    }


    /**
     * Only qr_code is taken from the request; the sorted barcodes and sort_place_id are not read.
     * Every box is sent to gate chute 1 with a constant label text.
     */
    @PostMapping("/v1/box/")
    public LastMileBoxLabelInformation getLastMileBoxLabelInfo(@RequestBody LastMileSortBoxInformation info) {
        LastMileBoxLabelInformation labelInfo = new LastMileBoxLabelInformation();

        labelInfo.setQr_code(info.getQr_code());
        labelInfo.setLabel_information("Final destination information");
        labelInfo.setGate_chute_number(1);

        return labelInfo;
    }


    @PostMapping("/v1/box/temp")
    public String notifyTempBoxCreation(@RequestBody TemporaryLastMileBoxInformation info) {
        return "WCS received the information about the box";
    }


    /**
     * Takes no parameters and always reports success.
     */
    @GetMapping("/v1/box/events")
    public String getBoxEvents() {
        return "The box is assigned or removed successfully";
    }


    /**
     * The gate number and qr_code in the body are accepted but not stored or checked.
     */
    @PostMapping("/v1/box/gate/sort")
    public String saveBoxSortingResult(@RequestBody LastMileBoxGateSortingResult result) {
        return "Box sorting result received and saved by WCS";
    }
}
