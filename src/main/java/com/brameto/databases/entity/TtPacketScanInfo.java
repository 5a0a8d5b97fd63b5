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
 * 包裹扫描信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtPacketScanInfo {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 记录时间
     */
    private Date recordTime;
}
