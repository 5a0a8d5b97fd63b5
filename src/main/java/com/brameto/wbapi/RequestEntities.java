/*
 * Request bodies for a sorting service's JSON calls, held as static nested classes inside a Spring
 * bean. Each class maps snake_case JSON keys to fields of the same name through fastjson's
 * JSONField. Lombok's Data generates the accessors, equals, hashCode and toString. A primitive int
 * field stays 0 when its key is absent, while an Integer field stays null, so only the Integer
 * fields show that a key was not sent.
 */
package com.brameto.wbapi;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

import org.springframework.stereotype.Service;

@Service
public class RequestEntities {

    @Data
    public static class LoginRequest {
        @JSONField(name = "employee_id")
        private int employee_id;
        @JSONField(name = "in_feed_place_id")
        private int in_feed_place_id;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
    }

    @Data
    public static class LogoutRequest {
        @JSONField(name = "employee_id")
        private int employee_id;
        @JSONField(name = "in_feed_place_id")
        private int in_feed_place_id;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
    }

    @Data
    public static class SaveItemSortingResultRequest {
        @JSONField(name = "wb_scanned_barcode")
        private String wb_scanned_barcode;
        @JSONField(name = "sorted_chute_number")
        private int sorted_chute_number;
        @JSONField(name = "ts")
        private String ts;
        @JSONField(name = "sort_place_id")
        private Integer sort_place_id;
        @JSONField(name = "employee_id")
        private Integer employee_id;
    }

    @Data
    public static class NotifyTareAssignRequest {
        @JSONField(name = "tare_barcode")
        private int tare_barcode;
        @JSONField(name = "chute_number")
        private int chute_number;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
        @JSONField(name = "employee_id")
        private int employee_id;
    }

    @Data
    public static class NotifyChuteOpenRequest {
        @JSONField(name = "chute_number")
        private int chute_number;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
        @JSONField(name = "tare_barcode")
        private Integer tare_barcode;
    }

    @Data
    public static class GetLastMileBoxLabelInfoRequest {
        @JSONField(name = "qr_code")
        private String qr_code;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
        /**
         * Null, not an empty list, when the key is missing.
         */
        @JSONField(name = "sorted_items_barcodes")
        private List<String> sorted_items_barcodes;
    }

    @Data
    public static class NotifyTempBoxCreationRequest {
        @JSONField(name = "qr_code")
        private String qr_code;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
    }

    @Data
    public static class SaveBoxSortingResultRequest {
        @JSONField(name = "qr_code")
        private String qr_code;
        @JSONField(name = "sorted_gate_number")
        private String sorted_gate_number;
        @JSONField(name = "sort_place_id")
        private int sort_place_id;
    }
}
