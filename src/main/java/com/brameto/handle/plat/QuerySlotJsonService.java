/*
 * Reports one slot's state from SlotService: its lock status, current and total mail counts,
 * upload and packing flags, and its box's duration, box code, mail count and upload flag. Like the
 * other query services, it sets flag false and the total slot count first, adds data and sets flag
 * true only when the slot exists, and renders the map in the finally block on every path.
 */
package com.brameto.handle.plat;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序描述:
 * 供件台 部分JSON
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
@RequiredArgsConstructor
public class QuerySlotJsonService extends BaseJsonService {

    private final static Logger log = LoggerFactory.getLogger(QuerySlotJsonService.class);

    /**
     * 格口服务
     */
    private final SlotService slotService;

    @Override
    public String getName() {
        return "InfoSlot";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        Map<String, Object> resultMap = new HashMap<>();
        // Echoes the route key with this service's name, InfoSlot.
        resultMap.put(routeKey, getName());

        try {
            Map<String, Object> contentMap = (Map<String, Object>) content;

            // A missing slotId key throws before flag and count are set, so the reply holds only
            // the route key entry.
            String slotId = contentMap.get("slotId").toString();
            resultMap.put("slotId", slotId);

            resultMap.put("flag", false);
            // Taken from getSlotInfoCount rather than from a map size.
            resultMap.put("count", slotService.getSlotInfoCount());

            // Returning still runs finally, so a blank slotId is answered with flag false.
            if (StrUtil.isBlank(slotId)) {
                return;
            }

            SlotInfo slotInfo = slotService.getSlotInfo(slotId);
            if (slotInfo != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", slotInfo.getSlotId());
                data.put("name", slotInfo.getSlotName());
                data.put("lock", slotInfo.getLockStatus());
                data.put("current", slotInfo.getCurrentMailCount());
                data.put("total", slotInfo.getTotalMailCount());
                data.put("isUpload", slotInfo.getSlotWhetherUpload());
                // Reads the current value held by the packing holder, not the holder object
                // itself.
                data.put("isPacking", slotInfo.getIsPacking().get());
                // If getBoxInfo returns null this throws. data is put into the reply only after
                // every field is filled, so the reply then has flag false and no partial data.
                data.put("duration", slotInfo.getBoxInfo().getDuration());
                data.put("boxCode", slotInfo.getBoxInfo().getBoxCode());
                // The number of mails currently held in the slot's box.
                data.put("uploadCount", slotInfo.getBoxInfo().getMails().size());
                data.put("uploadFlag", slotInfo.getBoxInfo().getUploadFlag());
                resultMap.put("data", data);

                resultMap.put("flag", true);
                return;
            }
        } catch (Exception e) {
            log.error("Info Slot Json Service Error " + e.getMessage());
        } finally {
            renderJson(channel, resultMap);
        }
    }

}
