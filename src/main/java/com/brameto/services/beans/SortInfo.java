/*
 * Carries one sorting record as a mutable bean, with Lombok @Data generating accessors, equals,
 * hashCode and toString over every non-static field.
 */
package com.brameto.services.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 集集分拣
 */
@Data
public class SortInfo {

    /**
     * Static, so Lombok leaves it out of the accessors, equals and toString.
     */
    private final static Logger log = LoggerFactory.getLogger(SortInfo.class);
    private String barcode;
    /**
     * Starts as an empty list rather than null, though the generated setter can replace it.
     */
    private List<String> barcodeList = new ArrayList<>();
    private String carId;
    private String boxCode;
    private String chargeWeight;
    private int droppedSlotId;
    private int errorCodePLC;
    private int errorCodeSVR;
    private int obr;
    private String plcId;
    private String roadSlot;
    private String roadSlotName;
    private int roadSlotValue;
    private int sortMode;
    private int slotDistrict;
    /**
     * Final, so Lombok generates a getter but no setter; callers add slots through the returned
     * list, and equals compares its contents.
     */
    private final List<Integer> slotsList = new LinkedList<>();
    private String serverSlotsType;
    private String sortingId;
    private String sorterId;
    private String sorterMode;
    private String scanMode;
    private String scanType;
    private String sortResultId;
    private Date packetOffTime;
    private Date packetOnTime;
    private Date packetScanTime;
    private int turnNumber;
    private int uploadFlag;
    private int uploadNum;
    private String length;
    private String width;
    private String height;
    private String volume;
    private String weight;
    private String complementType;
    private long currentTime;
    private String boxTypeCode;
    /**
     * Lombok names these accessors isAutoSj() and setAutoSj(), dropping the is prefix, whereas the
     * int field isSj gets getIsSj() and setIsSj().
     */
    private boolean isAutoSj;
    private String workerNo;
    private int isSj;

    /**
     * 重量比
     */
    private double weightRatio;

    /**
     * 图像uuid
     */
    private String imgUuid;

}
