/*
 * Releases a slot's lock when an unlock message arrives. Any exception from unlock, including one
 * caused by a null slotInfo, is logged rather than thrown.
 */
package com.brameto.controllers;

import com.brameto.services.beans.SlotInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 解锁控制器。
 */
@Service
public class SlotUnlockController {
    private static final Logger log = LoggerFactory.getLogger(SlotUnlockController.class);

    /**
     * 接收格口解锁消息。
     *
     * @param slotInfo 格口信息
     */
    public void onSlotUnlockMessage(final SlotInfo slotInfo) {
        try {
            slotInfo.unlock();
        } catch (Exception ex) {
            log.error("Handle slot unlock message error -- Exception : " + ex);
        }
    }

}
