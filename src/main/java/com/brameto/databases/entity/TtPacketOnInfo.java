/*
 * Row of the parcel boarding record (包裹上车信息): which sorter, cart and PLC photo-eye took a parcel,
 * its weight, scan mode and trigger, and its boarding and record times; rows are built with the
 * Lombok builder and stored through TtPacketOnInfoMapper.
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
 * 包裹上车信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtPacketOnInfo {

    /**
     * Database auto-increment key: leave it null on insert and MyBatis-Plus writes the generated
     * value back.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 包裹条码
     */
    private String barcode;

    /**
     * 分拣机编码
     */
    private Integer sorterId;

    /**
     * 分拣模式
     */
    private String sorterMode;

    /**
     * 小车编码
     */
    private Integer carId;

    /**
     * PLC上的电眼编码
     */
    private String plcId;

    /**
     * 包裹重量
     */
    private String weight;

    /**
     * 扫描模式
     */
    private String scanMode;

    /**
     * 触发类型
     */
    private String scanType;

    /**
     * 包裹上车时间
     */
    private Date packetOnTime;

    /**
     * 记录时间
     */
    private Date recordTime;

    /**
     * 区域
     */
    private String area;
}
