/*
 * A MyBatis-Plus entity for the machine status shown on the front end; unlike TtMachineInfo, its
 * times are Date values and its status is an Integer.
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
 * 设备机构状态表-用于前端显示
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtMachineStatusLocal {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 开机时间
     */
    private Date beginTime;

    /**
     * 关机时间
     */
    private Date endTime;

    /**
     * 状态
     */
    private Integer status;
}
