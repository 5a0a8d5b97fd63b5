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
 * 包裹分拣信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtPacketOffInfo {

    /**
     * Assigned by MyBatis-Plus on insert (snowflake number as a string), so ids grow with time.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * 包裹条码
     */
    private String barcode;

    /**
     * 服务器分配的条码
     */
    private String barcodeList;

    /**
     * 分拣机编码
     */
    private String sorterId;

    /**
     * 小车编码
     */
    private Integer carId;

    /**
     * PLC上的电眼编码
     */
    private String plcId;

    /**
     * 服务器分配的格口
     */
    private String serverSlots;

    /**
     * 落格的格口
     */
    private Integer droppedSlot;

    /**
     * 包裹编号
     */
    private String sortingId;

    /**
     * 箱号
     */
    private String boxCode;

    /**
     * 流程周转次数
     */
    private Integer turnNumber;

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
     * 包裹扫描时间
     */
    private Date packetScanTime;

    /**
     * 包裹上车时间
     */
    private Date packetOnTime;

    /**
     * 包裹下车时间
     */
    private Date packetOffTime;

    /**
     * 上传标记
     */
    private Integer uploadFlag;

    /**
     * 上传次数
     */
    private Integer uploadNum;

    /**
     * 分拣机内相对格口
     */
    private Integer slotDistrict;

    /**
     * 分拣格口
     */
    private String roadSlot;

    /**
     * 分拣流向
     */
    private String roadSlotName;

    /**
     * 是否扫件
     */
    private Integer syncFlag;

    /**
     * 包裹重量
     */
    private String weight;

    /**
     * 包裹长
     */
    private String length;

    /**
     * 包裹宽
     */
    private String width;

    /**
     * 包裹高
     */
    private String height;

    /**
     * 包裹体积
     */
    private String volume;

    /**
     * 映射道口的类型
     */
    private String serverSlotsType;

    /**
     * 工号
     */
    private String workerNo;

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

    /**
     * 是否过期, 0否 1是
     */
    private Integer expiredFlag;
}
