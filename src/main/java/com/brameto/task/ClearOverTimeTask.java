/*
 * Every two seconds, scans the in-memory sort records of SortInfoService and forces off any parcel
 * whose stored time is more than 1,200,000 ms (20 minutes) old. Each such record gets a PLC error
 * code and a drop slot. It may be marked not to upload according to its sorter's settings, and it
 * is then passed to PacketOffController as if a packet-off message had arrived. Afterwards the
 * record is removed by car id, whatever the outcome.
 */
package com.brameto.task;

import com.brameto.controllers.PacketOffController;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * @apiNote 系统运行时，超过1200000毫秒没信息的邮件，自动清除
 */
@Configuration
@RequiredArgsConstructor
public class ClearOverTimeTask {
    private static final Logger log = LoggerFactory.getLogger(ClearOverTimeTask.class);

    private final SortInfoService sortInfoService;
    private final SlotService slotService;
    private final SorterService sorterService;
    private final PacketOffController packetOffController;

    @Scheduled(initialDelay = 5000, fixedDelay = 2000)
    public void doTask() {
        try {
            // An exception that escapes the loop itself ends this pass, and any records not yet
            // checked wait for the next run.
            handlerOverTimePacketOnInfo();
        }
        catch (Exception ex) {
            log.error("Catch an exception [" + ex.getMessage() + "]");
        }
    }

    /**
     * Handler over time packet on info.
     *
     */
    public void handlerOverTimePacketOnInfo() {
        long currentTime = System.currentTimeMillis();
        for (SortInfo info : this.sortInfoService.getSortInfos().values()) {
            long packetOnTime = info.getCurrentTime();

            // The age is the current time minus the record's stored time. For example, a record
            // stored at 1,000,000 is cleared once the current time passes 2,200,000.
            long spanTime = currentTime - packetOnTime;
            // 当扫描超过1200000毫秒所有状态没更改，自动退出
            if (spanTime > 1200000) {
                String carId = info.getCarId();
                try {
                    // With no server error the parcel is sent to the first trash slot for code 6;
                    // otherwise the server error code is reused and it drops to its first planned
                    // slot. Either way it is slot 0 when there is none.
                    if (info.getErrorCodeSVR() == 0) {
                        info.setErrorCodePLC(SortCommonDefines.ERROR_CODE_6_LOST_PACKET);
                        List<Integer> slots = slotService.getTrashSlots(SortCommonDefines.ERROR_CODE_6_LOST_PACKET, info.getSorterId());
                        info.setDroppedSlotId(slots == null || slots.isEmpty() ? 0 : slots.get(0));
                    }
                    else {
                        info.setErrorCodePLC(info.getErrorCodeSVR());
                        List<Integer> slots = info.getSlotsList();
                        info.setDroppedSlotId(slots.isEmpty() ? 0 : slots.get(0));
                    }

                    info.setPacketOffTime(new Date());
                    // The no-upload decision is applied only when the sorter id resolves. For an
                    // unknown sorter the record still goes through packet-off handling.
                    SorterInfo sorterInfo = this.sorterService.getSorterById(info.getSorterId());
                    if (sorterInfo != null) {
                        this.sortInfoService.doSetNoUploadByErrorCode(info, sorterInfo.getNoUploadError());
                    }

                    this.packetOffController.onPacketOffMessage(info);
                }
                catch (Exception e) {
                    // A failure while handling one record is logged and does not stop the loop
                    // over the remaining records.
                    log.error("[WheelSortInfoManager.handlerOverTimePacketOnInfo] Auto remove SortInfo Error: Car ID:"
                        + carId + ", Msg:" + e.getMessage());
                }
                finally {
                    // Removal sits in finally, so a record that failed to process is still dropped
                    // rather than picked up again every two seconds.
                    this.sortInfoService.removeSortInfo(carId);
                    log.debug("[WheelSortInfoManager.handlerOverTimePacketOnInfo] Auto remove SortInfo. Car ID:"
                        + carId);
                }
            }
        }
    }
}
