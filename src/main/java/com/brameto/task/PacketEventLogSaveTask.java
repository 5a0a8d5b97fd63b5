/*
 * Moves packet event logs from the in-memory queue held by PacketEventLogService into the
 * database, and keeps the table trimmed. One job drains at most one batch every ten seconds and
 * saves it in a single batch call. A second job checks the queue length every thirty seconds, and
 * an hourly job deletes old rows in repeated passes. Producers fill the queue elsewhere; in this
 * class only saveEventLogs takes from it.
 */
package com.brameto.task;

import com.brameto.common.util.TimeUtil;
import com.brameto.databases.entity.TtPacketEventLog;
import com.brameto.databases.service.ITtPacketEventLogService;
import com.brameto.services.PacketEventLogService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 包裹事件日志保存任务
 * 批量保存事件日志到数据库，并定期清理过期日志
 */
@Configuration
@RequiredArgsConstructor
public class PacketEventLogSaveTask {

    private static final Logger log = LoggerFactory.getLogger(PacketEventLogSaveTask.class);

    private final PacketEventLogService packetEventLogService;

    private final ITtPacketEventLogService packetEventLogDbService;

    /**
     * 批次保存大小
     */
    private static final int BATCH_SIZE = 100;

    /**
     * 批量保存事件日志
     * 每10秒执行一次，批量保存队列中的事件日志
     */
    @Scheduled(fixedDelay = 10000) // 每10秒执行一次
    public void saveEventLogs() {
        try {
            BlockingQueue<TtPacketEventLog> eventQueue = packetEventLogService.getEventQueue();
            
            // Skips the run before allocating a list when nothing is waiting.
            if (eventQueue.isEmpty()) {
                return; // 队列为空，跳过本次保存
            }

            // 从队列中取出事件日志（批量取出）
            List<TtPacketEventLog> eventLogs = new ArrayList<>(BATCH_SIZE);
            // drainTo moves at most BATCH_SIZE entries without blocking; with 250 queued, this run
            // saves 100 and the remaining 150 wait for the next two runs, ten seconds apart.
            int drained = eventQueue.drainTo(eventLogs, BATCH_SIZE);

            if (drained > 0) {
                // 批量保存到数据库
                boolean success = packetEventLogDbService.batchSave(eventLogs);
                // Drained entries are already out of the queue, so on a false result or an
                // exception they are only logged, not requeued.
                if (success) {
                    log.debug("[PacketEventLogSaveTask] Successfully saved {} event logs", drained);
                } else {
                    log.error("[PacketEventLogSaveTask] Failed to save {} event logs", drained);
                }
            }
        } catch (Exception e) {
            log.error("[PacketEventLogSaveTask] Error saving event logs: {}", e.getMessage(), e);
        }
    }

    /**
     * 监控队列大小
     * 每30秒检查一次队列大小，如果过大则记录警告
     */
    @Scheduled(fixedDelay = 30000) // 每30秒执行一次
    public void monitorQueueStatus() {
        int queueSize = packetEventLogService.getQueueSize();
        // 5000 is only a logging threshold; nothing here limits the queue.
        if (queueSize > 5000) {
            log.warn("[PacketEventLogSaveTask] Event log queue size is large: {}", queueSize);
        }
    }

    /**
     * 清理过期日志（保留7天）
     * 每1小时执行一次，分批删除7天前的事件日志
     */
    @Scheduled(cron = "0 0 * * * ?") // 每1小时执行一次（每小时的0分0秒）
    public void cleanExpiredLogs() {
        try {
            // 删除超过7天的日志
            Timestamp expireTime = TimeUtil.getDeleteTimestamp(7);
            int totalDeleted = 0;
            int batchCount = 0;
            final int MAX_BATCHES = 100; // 最大批次数
            // Declared outside the loop so the limit check after it can see whether the last pass
            // still deleted rows.
            int deleted = 0;
            
            // 分批删除，每次删除一批
            while (batchCount < MAX_BATCHES) {
                // The loop relies on removeBeforeTime returning 0 once no older rows are left;
                // that, an interrupt, or 100 passes ends it.
                deleted = packetEventLogDbService.removeBeforeTime(new Date(expireTime.getTime()));
                totalDeleted += deleted;
                batchCount++;
                
                if (deleted > 0) {
                    log.info("[PacketEventLogSaveTask] Deleted {} expired event logs (batch {}), expireTime={}", 
                        deleted, batchCount, TimeUtil.getTimeDateString("yyyy-MM-dd HH:mm:ss", new Date(expireTime.getTime())));
                    
                    // 删除了数据，短暂休眠后继续删除下一批
                    try {
                        // The pause after each pass that deleted rows spaces out the database
                        // load; over at most 100 passes this adds about ten seconds.
                        Thread.sleep(100); // 休眠100ms
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException clears,
                        // so the scheduler thread can still see it.
                        Thread.currentThread().interrupt();
                        log.warn("[PacketEventLogSaveTask] Cleanup task interrupted");
                        break;
                    }
                } else {
                    // 没有删除任何数据，说明已经没有更多过期数据，退出循环
                    break;
                }
            }
            
            if (totalDeleted > 0) {
                log.info("[PacketEventLogSaveTask] Cleanup completed, total deleted: {} event logs in {} batches", 
                    totalDeleted, batchCount);
            } else {
                log.debug("[PacketEventLogSaveTask] No expired logs to clean, expireTime={}", 
                    TimeUtil.getTimeDateString("yyyy-MM-dd HH:mm:ss", new Date(expireTime.getTime())));
            }
            
            // 如果达到批次限制，记录警告
            if (batchCount >= MAX_BATCHES && deleted > 0) {
                log.warn("[PacketEventLogSaveTask] Cleanup stopped after {} batches, there may be more expired logs to delete", MAX_BATCHES);
            }
        } catch (Exception e) {
            log.error("[PacketEventLogSaveTask] Error cleaning expired event logs: {}", e.getMessage(), e);
        }
    }
}
