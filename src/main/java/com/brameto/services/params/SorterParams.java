/*
 * Holds sorter-wide settings as one Spring bean, read through Lombok-generated accessors. The
 * settings cover retention periods in days for logs and for packet-off, report, slot-pack and box
 * data, the hour of day at which stored data is deleted, the polling interval, scan upload limits
 * and barcode checks, and an interface URL.
 */
package com.brameto.services.params;

import lombok.Data;

import org.springframework.stereotype.Component;

@Component
@Data
public class SorterParams {

    /**
     * 所有日志数据保存时长
     */
    private int logSaveDays;
    /**
     * 是否每个请求启动一个线程处理
     */
    private boolean newThreadEachRequest;
    /**
     * 扫描数据最大的发包个数
     */
    private int uploadNum;
    /**
     * 是否能够重复扫描
     */
    private boolean multiCodeCheck;
    /**
     * 落格数据自动恢复时长
     */
    private int restorePacketOffDays;
    /**
     * 落格数据统计自动恢复时长
     */
    private int restorePacketReportDays;
    /**
     * 装箱数据自动恢复时长
     */
    private int restoreSlotPackDays;
    /**
     * 货箱数据自动恢复时长
     */
    private int restoreBoxDays;
    /**
     * 系统自动删除数据的执行时间
     */
    private int deleteDataTime;

    /**
     * 数据同步的轮训时间
     */
    private int syncDataTime;

    /**
     * 是否校验条码格式
     */
    private boolean checkBarcode;

    /**
     * sap接口路径
     */
    private String sapUrl;

    /**
     * The constructor is private, so only Spring's reflective instantiation creates this bean and
     * other code cannot call new on it.
     */
    private SorterParams() {}

}
