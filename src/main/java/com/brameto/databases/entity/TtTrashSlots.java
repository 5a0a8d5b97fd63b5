/*
 * Ties a trash slot to an error code (typeId) and the sorters it serves; an empty sorterId means
 * all sorters, and several are comma-separated.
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
 * 废口配置表
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtTrashSlots {

    /**
     * Auto-increment key assigned by the database.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 格口号
     */
    private Integer slotId;

    /**
     * 异常类型(错误码)
     */
    private Integer typeId;

    /**
     * 分拣机编号, 空为全部, 逗号间隔多个
     */
    private String sorterId;
}
