/*
 * A MyBatis-Plus entity for the report form of a sorted parcel: barcode, sorter, assigned and
 * dropped slots, box, OBR number, both error codes, slot and direction, area and image. It has a
 * single scanned time in place of separate scan and boarding times, plus the expired flag and the
 * record time.
 */
package com.brameto.databases.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 包裹分拣数据报表信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtPacketOffInfoReport {

    /**
     * Left null on insert; the database assigns it, unlike the snowflake string id of
     * TtPacketOffInfo.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 包裹条码
     */
    private String barcode;

    /**
     * 分拣机编码(供件台)
     */
    private String sorterId;

    /**
     * 服务器分配的格口
     */
    private String serverSlots;

    /**
     * 落格的格口
     */
    private Integer droppedSlot;

    /**
     * 箱号
     */
    private String boxCode;

    /**
     * OBR单号
     */
    private Integer obrNo;

    /**
     * SVR错误码
     */
    private Integer errorCodeSvr;

    /**
     * PLC错误码
     */
    private Integer errorCodePlc;

    /**
     * 包裹扫描(上车)时间
     */
    private Date scannedTime;

    /**
     * 包裹下车时间
     */
    private Date packetOffTime;

    /**
     * 分拣格口
     */
    private String roadSlot;

    /**
     * 分拣流向
     */
    private String roadSlotName;

    /**
     * 是否过期, 0否 1是
     */
    private Integer expiredFlag;

    /**
     * 记录时间
     */
    private Date recordTime;

    /**
     * 区域
     */
    private String area;

    /**
     * 图片uuid
     */
    private String imgUuid;
}
