/*
 * A MyBatis-Plus entity for one event of a parcel at one point on its way: which sorter, car and
 * plcId were involved, when it happened, when it was recorded, and any further details as JSON
 * text.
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
 * 包裹事件日志，包含包裹流经所有点位的详细事件
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtPacketEventLog {

    /**
     * Assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 条码
     */
    private String barcode;

    /**
     * 事件类型
     */
    private String eventType;

    /**
     * 事件描述
     */
    private String eventDesc;

    /**
     * 分拣机ID
     */
    private String sorterId;

    /**
     * 车厢ID
     */
    private Integer carId;

    /**
     * 灰度仪ID
     */
    private String plcId;

    /**
     * 事件发生时间
     */
    private Date eventTime;

    /**
     * 记录时间
     */
    private Date recordTime;

    /**
     * 完整的额外信息（JSON格式）
     */
    private String extraInfo;
}
