/*
 * A MyBatis-Plus entity logging each power-on or power-off action: who did it, the type code, a
 * description and when; Lombok supplies accessors and a builder.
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
 * 机构运行状态记录表
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtMachineOpsInfo {

    /**
     * Assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 工号
     */
    private String workerNo;

    /**
     * 操作类型，1表示开机，2表示关机
     */
    private Integer opsType;

    /**
     * 操作说明
     */
    private String opsDesc;

    /**
     * 操作时间
     */
    private Date opsTime;
}
