/*
 * A MyBatis-Plus entity for one parcel's local sorting record: barcode, weight as text, four slot
 * numbers that may each be null, and the record time; Lombok supplies accessors and the builder.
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
 * 本地分拣信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtLocalSortInfo {

    /**
     * Assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 包裹条码
     */
    private String barcode;

    /**
     * 包裹重量
     */
    private String weight;

    /**
     * 格口1至格口4
     */
    private Integer slot1;

    private Integer slot2;

    private Integer slot3;

    private Integer slot4;

    /**
     * 记录时间
     */
    private Date recordTime;
}
