/*
 * Retries saves that failed earlier. Two scheduled methods each take one entry from a failure
 * queue, SortInfoService's for sort records and SlotService's for slot packing, and hand it back
 * to restore or slotPack. Each method logs its own errors, so a failure in one retry path does not
 * affect the other.
 */
package com.brameto.task;

import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SortInfo;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class DataSaveTask {
    private static final Logger log = LoggerFactory.getLogger(DataSaveTask.class);

    private final SortInfoService sortInfoService;
    private final SlotService slotService;

    /**
     * 分拣数据保存失败后重新执行保存
     */
    @Scheduled(fixedDelay = 2000)
    protected void doSortTask() {
        try {
            // Each run retries at most one queued sort record, so a backlog drains at about one
            // entry every two seconds plus processing time.
            SortInfo sortInfo = this.sortInfoService.getFailedQueue().take();
            this.sortInfoService.restore(sortInfo);
            log.debug("[SortInfoService.restoreData] Try restore packet off again. [Barcode:"
                + sortInfo.getBarcode() + "]");
        }
        catch (Exception e) {
            log.error("Restore packet off message in sort info error -- Exception : " + e);
        }
    }

    /**
     * 装箱数据保存失败后重新执行装箱
     */
    @Scheduled(fixedDelay = 2000)
    protected void doSlotTask() {
        try {
            SlotInfo slotInfo = this.slotService.getFailedQueue().take();
            // The same SlotInfo taken from the queue is passed back to slotPack, and the debug
            // line is logged only after that call returns without an exception.
            this.slotService.slotPack(slotInfo);
            log.debug("[DataRestoreTask.doSlotTask] Start to repack : [ " + slotInfo.getSlotId() + ":"
                + slotInfo.getBoxInfo().getBoxCode() + " ]");
        }
        catch (Exception e) {
            log.error("[DataRestoreTask.doSlotTask] Catch a exception: " + e.getMessage());
        }
    }
}
