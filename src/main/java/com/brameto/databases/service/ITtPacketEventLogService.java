package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtPacketEventLog;

import java.util.Date;
import java.util.List;

/**
 * <p>
 * 包裹事件日志，包含包裹流经所有点位的详细事件 服务类
 * </p>
 *
 */
public interface ITtPacketEventLogService extends IService<TtPacketEventLog> {

    /**
     * 批量保存包裹事件日志
     */
    boolean batchSave(List<TtPacketEventLog> eventLogs);

    /**
     * 根据条形码查询包裹事件日志
     */
    List<TtPacketEventLog> listByBarcode(String barcode);

    /**
     * 删除指定时间之前的记录
     */
    int removeBeforeTime(Date recordTime);
}
