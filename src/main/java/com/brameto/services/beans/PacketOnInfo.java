/*
 * Carries one packet-on record; Lombok generates a builder, accessors, equals, hashCode and
 * toString.
 */
package com.brameto.services.beans;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PacketOnInfo {

    private String barcode;
    private String carId;
    private String sorterId;
    private String sorterMode;
    private String plcId;
    private String scanMode;
    private String scanType;
    /**
     * A primitive int, so a builder that never sets it yields 0, while unset String fields stay
     * null.
     */
    private int slotId;
    private String workerNo;
    private String weight;
    private Date packetOnTime;

}
