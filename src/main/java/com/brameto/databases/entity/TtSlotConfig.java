/*
 * Per-slot configuration row: the slot number, its district and whether its container is uploaded,
 * where 0 means upload.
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
 * 格口配置表
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtSlotConfig {

    /**
     * Auto-increment key assigned by the database.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 格口号
     */
    private String slotId;

    /**
     * 格口片区
     */
    private Integer slotDistrict;

    /**
     * 容器是否上传, 0上传
     */
    private Integer slotWhetherUpload;
}
