/*
 * Packs a slot when a pack message arrives. An atomic packing flag on the SlotInfo lets only one
 * pack run per slot at a time. The slot is then locked and packed by SlotService, and the big
 * screen gets the packed mail count if packing succeeded. Finally the box info is reset and the
 * slot screen is refreshed. The lock taken here is not released in this class;
 * SlotUnlockController calls unlock when an unlock message arrives.
 */
package com.brameto.controllers;

import com.brameto.services.ScreenService;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 打包控制器。
 */
@Service
public class SlotPackController {
    private static final Logger log = LoggerFactory.getLogger(SlotPackController.class);

    @Resource
    private SlotService slotService;

    @Resource
    private ScreenService screenService;

    /**
     * 处理格口打包消息。
     * 打包动作需要加锁。
     *
     * @param slotInfo 格口信息
     */
    public void onSlotPackMessage(final SlotInfo slotInfo) {
        if (slotInfo == null) {
            return;
        }
        // 标记格口正在打包，防止重复打包
        if (!slotInfo.getIsPacking().compareAndSet(false, true)) {
            log.error("This slot is packing now: [" + slotInfo.getSlotId() + "]");
            return;
        }
        // 处理打包
        doSlotPack(slotInfo);
        // 完成打包
        slotInfo.getIsPacking().set(false);
    }

    /**
     * 处理格口打包。
     *
     * @param slotInfo 格口信息
     */
    private void doSlotPack(final SlotInfo slotInfo) {
        try {
            slotInfo.lock();

            // 打包
            this.printSlotPackPoint("start", slotInfo);
            boolean flag = slotService.slotPack(slotInfo);
            this.printSlotPackPoint("end", slotInfo);
            if (flag) {
                // The mail count is read here, before resetBoxInfo runs below.
                screenService.sendInfoToBigScreen(slotInfo.getSlotId(), slotInfo.getBoxInfo()
                        .getMails()
                        .size(), true);
            }
            // 重置格口信息
            slotInfo.resetBoxInfo();
            // 重置格口显示屏
            screenService.sendInfoToSlotScreen(slotInfo.getSlotId());
        } catch (Exception ex) {
            log.error("Handle slot pack message error -- Exception : " + ex);
        }
    }

    /**
     * Logs the slot, box code and mail count at debug level. It is called before and after
     * slotPack, so the two lines bracket the pack.
     */
    private void printSlotPackPoint(String point, final SlotInfo slotInfo) {
        StringBuilder boxInfoBuilder = new StringBuilder(50);
        boxInfoBuilder.append("[SlotPackController.onSlotPackMessage]");
        boxInfoBuilder.append(" Slot:[");
        boxInfoBuilder.append(slotInfo.getSlotId());
        boxInfoBuilder.append("],Pack Box Code:[");
        boxInfoBuilder.append(slotInfo.getBoxInfo()
                .getBoxCode());
        boxInfoBuilder.append("],mailCount:[");
        boxInfoBuilder.append(slotInfo.getBoxInfo()
                .getMails()
                .size());
        boxInfoBuilder.append("],point:[");
        boxInfoBuilder.append(point);
        boxInfoBuilder.append("]");
        log.debug(boxInfoBuilder.toString());
    }
}
