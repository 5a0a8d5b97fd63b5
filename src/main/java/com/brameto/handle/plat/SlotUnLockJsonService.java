/*
 * Handles the "UnLockSlot" request, whose content map carries slotId and type. A slot found in
 * SlotService is marked with slot type "1". It is then passed to SlotUnlockController when type is
 * "packet", or unlocked directly through SlotInfo.unlock otherwise. Unknown slot ids are ignored,
 * and no reply is written on the channel.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.controllers.SlotUnlockController;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class SlotUnLockJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(SlotUnLockJsonService.class);

    private final SlotService slotService;

    private final SlotUnlockController slotUnlockController;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "UnLockSlot";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            Map<String, Object> request = (Map<String, Object>) content;
            // Both keys are read before the lookup, so a request missing either one throws here,
            // is logged by the catch, and leaves every slot unchanged.
            String slotId = request.get("slotId").toString();
            String type = request.get("type").toString();
            SlotInfo slotInfo = slotService.getSlotInfo(slotId);
            if (slotInfo != null) {
                slotInfo.setSlotType("1");
                // The comparison is case-sensitive: any value other than exactly "packet" unlocks
                // the slot directly.
                if (type.equals("packet"))
                    slotUnlockController.onSlotUnlockMessage(slotInfo);
                else
                    slotInfo.unlock();
            }
        } catch (Exception e) {
            log.error("UnLock Slot Error " + e.getMessage());
        }
    }

    public SlotUnLockJsonService(final SlotService slotService, final SlotUnlockController slotUnlockController) {
        this.slotService = slotService;
        this.slotUnlockController = slotUnlockController;
    }
}
