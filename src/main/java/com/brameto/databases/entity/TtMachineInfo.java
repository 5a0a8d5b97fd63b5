/*
 * A MyBatis-Plus entity for one on/off period of the machine, with the begin and end times held as
 * text rather than dates, and the status as text too.
 */
package com.brameto.databases.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 设备开关机信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtMachineInfo {

    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 开机时间, yyyy-MM-dd HH:mm:ss
     */
    private String beginTime;

    /**
     * 关机时间, yyyy-MM-dd HH:mm:ss
     */
    private String endTime;

    /**
     * 状态
     */
    private String status;
}
