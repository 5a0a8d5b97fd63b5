/*
 * Pushes sort results and delay measurements to a single monitor client as JSON maps sent with
 * ResponseTools.commitResponse. The client channel is stored by setChannel. Both send methods
 * check it first and, when it is unset or disconnected, log an error and drop the message.
 */
package com.brameto.services;

import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.services.beans.SortInfo;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MonitorService {

    private static final Logger log = LoggerFactory.getLogger(MonitorService.class);

    /**
     * Holds at most one monitor; calling setChannel again replaces it, and passing null makes
     * later sends fail the check.
     */
    private Channel channel;

    private MonitorService() {

    }

    /**
     * Returns true when sending must be skipped, so callers return early on true.
     */
    private boolean checkChannelInvalid() {
        if (channel == null) {
            log.error("Send barcode info to monitor service failure: unregistered");
            return true;
        }
        if (!channel.isConnected()) {
            log.error("Send barcode info to monitor service failure: not connected");
            return true;
        }
        return false;
    }

    public void sendSortInfoToMonitor(SortInfo info) {

        if (checkChannelInvalid()) {
            return;
        }

        // A null info is dropped silently, after the channel check, so no error is logged for it.
        if (info != null) {
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("ServiceName", "PacketOffInfo");
            responseMap.put("barcode", info.getBarcode());
            responseMap.put("errorSvr", info.getErrorCodeSVR());
            responseMap.put("errorPlc", info.getErrorCodePLC());
            responseMap.put("serverSlots", info.getSlotsList());
            responseMap.put("droppedSlot", info.getDroppedSlotId());
            responseMap.put("boxCode", info.getBoxCode());
            responseMap.put("obr", info.getObr());
            // The layer is sent as the string "1" whatever the SortInfo holds.
            responseMap.put("layer", "1");
            ResponseTools.commitResponse(channel, responseMap, false);
        }
    }

    public void sendDelayInfoToMonitor(String type, String operator, long delay, boolean result) {

        if (checkChannelInvalid()) {
            return;
        }

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("ServiceName", "DelayInfo");
        responseMap.put("operator", operator);
        responseMap.put("delay", delay);
        responseMap.put("type", type);
        responseMap.put("result", result);
        ResponseTools.commitResponse(channel, responseMap, false);
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
