/*
 * Pushes slot status to two display clients over Netty channels. The slot screen receives per-slot
 * route and mail counts, and the big screen receives lock and unlock notices. The channels are
 * supplied through setSlotScreen and setBigScreen. Each send first checks that its channel is set
 * and connected, and otherwise logs and returns. Slot data comes from SlotService, and each
 * message is a map handed to ResponseTools.commitResponse.
 */
package com.brameto.services;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.services.beans.SlotInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ScreenService {

    private static final Logger log = LoggerFactory.getLogger(ScreenService.class);

    /**
     * Null until setSlotScreen is called. Replacing it sends all later messages to the new
     * channel.
     */
    private Channel slotScreen;

    private Channel bigScreen;

    @Resource
    private SlotService slotService;

    /**
     * direction carries the slot name and route carries the arrive code. ServiceName tells the
     * screen which kind of message this is.
     */
    private Map<String, Object> createSlotScreenInfo(SlotInfo info) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("ServiceName", "screenSlot");
        responseMap.put("slot", info.getSlotId());
        responseMap.put("route", info.getArriveCode());
        responseMap.put("direction", info.getSlotName());
        responseMap.put("currentCount", info.getCurrentMailCount());
        responseMap.put("totalCount", info.getTotalMailCount());
        return responseMap;
    }

    /**
     * An unlock message carries only ServiceName and slot; slotName and mailCount are ignored when
     * isLock is false.
     */
    private Map<String, Object> createBigScreenInfo(String slotId, String slotName, int mailCount, boolean isLock) {
        Map<String, Object> responseMap = new HashMap<>();
        if (isLock) {
            responseMap.put("ServiceName", "SlotLock");
            responseMap.put("des", slotName);
            responseMap.put("mailCount", mailCount);
        } else {
            responseMap.put("ServiceName", "SlotUnLock");
        }
        responseMap.put("slot", slotId);
        return responseMap;
    }

    public void sendInfoToSlotScreen(String slotId) {
        if (Objects.isNull(this.slotScreen)) {
            log.error("Send slot info to slot screen failure: unregistered");
            return;
        }
        if (!this.slotScreen.isConnected()) {
            log.error("Send slot info to slot screen failure: not connected");
            return;
        }

        // A null or empty slotId sends every slot, one message per slot, in whatever order the
        // slot map iterates.
        if (StrUtil.isEmpty(slotId)) { // 为空时，表示发送全部格口
            for (SlotInfo info : slotService.getSlotInfoList()) {
                ResponseTools.commitResponse(this.slotScreen, createSlotScreenInfo(info), false);
            }
        } else {
            // getSlotInfo lowercases the id before the lookup. An unknown id sends nothing and
            // logs nothing.
            SlotInfo info = slotService.getSlotInfo(slotId);
            if (info != null) {
                ResponseTools.commitResponse(this.slotScreen, createSlotScreenInfo(info), false);
            }
        }
    }

    public void sendInfoToBigScreen(String slotId, int mailCount, boolean isLock) {
        if (Objects.isNull(this.bigScreen)) {
            log.error("Send slot pack info to big screen failure: unregistered");
            return;
        }
        if (!this.bigScreen.isConnected()) {
            log.error("Send slot pack info to big screen failure: not connected");
            return;
        }

        if (StrUtil.isEmpty(slotId)) {
            log.error("Send slot pack info to big screen failure: slot id can't be null");
            return;
        }
        // An unknown slot id sends nothing and is not logged, unlike the checks above.
        SlotInfo info = slotService.getSlotInfo(slotId);
        if (info != null) {
            ResponseTools.commitResponse(this.bigScreen, createBigScreenInfo(slotId, info.getSlotName(), mailCount, isLock), false);
        }
    }

    private ScreenService() {
    }

    public void setSlotScreen(Channel slotScreen) {
        this.slotScreen = slotScreen;
    }

    public void setBigScreen(Channel bigScreen) {
        this.bigScreen = bigScreen;
    }

}
