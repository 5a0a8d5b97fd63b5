/*
 * Carries one packet scan record with weight, size and volume held as strings; Lombok generates a
 * builder, accessors, equals, hashCode and toString.
 */
package com.brameto.services.beans;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PacketScanInfo {
    private String sorterId;
    private String sorterMode;
    private String barcode;
    private String plcId;
    private String scanMode;
    private String scanType;
    private String complementType;
    private String workerNo;
    private String weight;
    private String length;
    private String width;
    private String height;
    private String volume;
    private String imgUuid;
    /**
     * Lombok's generated getter and setter pass this array reference through as is, so changes
     * made through either side are shared.
     */
    private String[] slots;
    private Date scanTime;

}
