package com.brameto.services.beans;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;

import org.jboss.netty.channel.Channel;

/**
 * 供件台（分拣线）信息
 */
@Data
@Builder
public class SorterInfo {
    private String sorterId;                                // 分拣机编码
    private String sorterName;                              // 分拣机名称
    private String clientSorterId;                          // 客户端分拣机编码
    private String area;                                    // 区域
    private boolean packet;                                 // 是否集包
    private boolean upload;                                 // 是否上传
    private boolean isAutoSj;                               // 是否自动扫件
    private List<String> noUploadError;                     // 不上传的错误码
    private int sorterStatus;                               // 供件台状态
    private int sorterModel;                                // 供件台工作模式
    private String mailType;                                // 邮件类型
    @Builder.Default
    private double weightRatio = 1;                         // 重量系数
    private SortInfo currentSortInfo;                       // 当前扫描的包裹
    /**
     * Needed so builder-made objects get a queue; without it the field is null and resetSelf
     * throws NullPointerException.
     */
    @Builder.Default
    private final ConcurrentHashMap<String, SortInfo> sortInfoQueue = new ConcurrentHashMap<>(); // 等待上包的包裹
    // transient: the channel is not rendered when sorters are sent as JSON
    private transient Channel channel;                      // 供件台连接

    /**
     * Drops the parcels this sorter holds: the current one and those waiting for packet on.
     */
    public void resetSelf() {
        // The channel is kept, so the sorter stays connected while its parcels are dropped.
        this.currentSortInfo = null;
        this.sortInfoQueue.clear();
    }
}
