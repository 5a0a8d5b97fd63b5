/*
 * Lookup row that pairs a PLC error code with its description.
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
 * 异常类型
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtTrashType {

    /**
     * Auto-increment key; the PLC code itself is exceptionCode, not this id.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 异常码(PLC错误码)
     */
    private Integer exceptionCode;

    /**
     * 异常描述
     */
    private String exceptionDesc;
}
