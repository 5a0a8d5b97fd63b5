/*
 * Configuration row of one sorter (feeding platform): its names, client id and area, 1-means-yes
 * flags for packing, uploading and automatic scanning, and the comma-separated error codes whose
 * packets are not uploaded.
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
 * 分拣设备信息
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtSorterConfig {

    /**
     * Auto-increment key; the sorter is named by sorterId, not by this id.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 分拣机(供件台)编号
     */
    private String sorterId;

    /**
     * 分拣机名称
     */
    private String sorterName;

    /**
     * 是否集包, 1是
     */
    private Integer packet;

    /**
     * 是否上传, 1是
     */
    private Integer upload;

    /**
     * 不上传的错误码, 逗号间隔
     */
    private String noUploadError;

    /**
     * 是否自动扫件, 1是
     */
    private Integer autoSj;

    /**
     * 客户端分拣机编号
     */
    private String clientSorterId;

    /**
     * 区域
     */
    private String area;
}
