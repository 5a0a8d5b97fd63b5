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
 * 集包信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtSlotPackInfo {

    /**
     * Assigned by MyBatis-Plus on insert (snowflake number as a string), so ids grow with time.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * 格口号
     */
    private String slotId;

    /**
     * 箱号
     */
    private String boxCode;

    /**
     * 箱子类型
     */
    private String boxType;

    /**
     * 创建时间
     */
    private String createTime;

    /**
     * 集包数量
     */
    private Integer mailCount;

    /**
     * 上传标记
     */
    private Integer uploadFlag;

    /**
     * 上传次数
     */
    private Integer uploadNum;

    /**
     * 计划勾包月台
     */
    private String planId;

    /**
     * 是否已打印
     */
    private Integer printFlag;

    /**
     * 是否扫件 0否 1是
     */
    private Integer syncFlag;

    /**
     * 道口号
     */
    private String roadSlot;

    /**
     * 集包耗时(毫秒)
     */
    private Long duration;

    /**
     * 记录时间
     */
    private Date recordTime;
}
