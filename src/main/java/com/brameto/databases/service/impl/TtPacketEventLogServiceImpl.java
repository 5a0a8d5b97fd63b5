/*
 * Stores and queries packet event logs with MyBatis-Plus: it inserts them in chunks, returns a
 * barcode's events in time order, and deletes old rows under a cap. Each delete removes at most
 * 10000 rows, so clearing a larger backlog takes repeated calls until the count drops below that.
 */
package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtPacketEventLog;
import com.brameto.databases.mapper.TtPacketEventLogMapper;
import com.brameto.databases.service.ITtPacketEventLogService;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 包裹事件日志，包含包裹流经所有点位的详细事件 服务实现类
 * </p>
 *
 */
@Service
public class TtPacketEventLogServiceImpl extends ServiceImpl<TtPacketEventLogMapper, TtPacketEventLog> implements ITtPacketEventLogService {
    private static final Logger log = LoggerFactory.getLogger(TtPacketEventLogServiceImpl.class);

    @Override
    public boolean batchSave(List<TtPacketEventLog> eventLogs) {
        // Null or empty input counts as success and never touches the database.
        if (eventLogs == null || eventLogs.isEmpty()) {
            return true;
        }

        try {
            // Inserts in batches of 100. Any exception is logged and turned into false, so callers
            // see a failure as a return value rather than a throw.
            return saveBatch(eventLogs, 100);
        } catch (Exception e) {
            log.error("Batch save packet event logs error: {}", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public List<TtPacketEventLog> listByBarcode(String barcode) {
        // Sorting by ascending event time gives the events in the order they happened; an unknown
        // barcode yields an empty list.
        return list(Wrappers.<TtPacketEventLog>lambdaQuery()
                .eq(TtPacketEventLog::getBarcode, barcode)
                .orderByAsc(TtPacketEventLog::getEventTime));
    }

    @Override
    public int removeBeforeTime(Date recordTime) {
        // Deletes rows whose record time is at or before the cutoff, since le is inclusive. The
        // limit 10000 caps one statement, and the returned count lets callers loop while it equals
        // 10000.
        return baseMapper.delete(Wrappers.<TtPacketEventLog>lambdaUpdate().le(TtPacketEventLog::getRecordTime,recordTime).last("limit 10000"));
    }
}
