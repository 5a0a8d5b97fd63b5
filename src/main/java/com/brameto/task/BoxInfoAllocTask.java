/*
 * One second after each pass finishes, with a five-second delay before the first pass, walks every
 * slot held by SlotService and allocates a box code for each slot that reports it needs one. Slots
 * that SlotService marks as trash slots are skipped. Any exception ends the pass and is only
 * logged, and the next run starts again from the first slot.
 */
package com.brameto.task;

import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class BoxInfoAllocTask {
    private static final Logger log = LoggerFactory.getLogger(BoxInfoAllocTask.class);

    private final SlotService slotService;

    @Scheduled(initialDelay = 5000, fixedDelay = 1000)
    private void doTask() {
        try {
            for (SlotInfo slotInfo : this.slotService.getSlotInfoList()) {
                if (slotInfo.isNeedAllocBoxCode()) {
                    // 如果是垃圾格，就不要申请了
                    boolean res = slotService.checkSlotIsTrash(slotInfo.getSlotId());

                    if (res) {
                        continue;
                    }
                    slotInfo.alloc();
                }
            }

        }
        catch (Exception ex) {
            log.error("[BoxInfoAllocTask.doAllocBoxInfo] Catch an exception [" + ex.getMessage() + "]");
        }
    }
}
