/*
 * Row of the parcel scan record (包裹扫描信息): barcode, sorter, PLC photo-eye, scan mode and trigger,
 * the sorting worker and the scan and record times, built with the Lombok builder and stored
 * through TtPacketScanInfoMapper.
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
 * 包裹扫描信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtPacketScanInfo {

    /**
     * Auto-increment key, null before insert and filled in by MyBatis-Plus afterwards.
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
    private String sorterId;

    /**
     * 分拣模式
     */
    private String sorterMode;

    /**
     * PLC上的电眼编码
     */
    private String plcId;

    /**
     * 扫描模式
     */
    private String scanMode;

    /**
     * 触发类型
     */
    private String scanType;

    /**
     * 分捡员工号
     */
    private String workerNo;

    /**
     * 扫描时间
     */
    private Date scanTime;

    /**
     * 记录时间
     */
    private Date recordTime;

    /**
     * 区域
     */
    private String area;
}
