/*
 * A key-value configuration row as a MyBatis-Plus entity; Lombok generates accessors, a builder
 * and both constructors.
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
 * 基础配置表
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtBasicConfig {

    /**
     * Left null on insert; the database assigns it.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 配置键
     */
    private String basicKey;

    /**
     * 配置值
     */
    private String basicValue;
}
