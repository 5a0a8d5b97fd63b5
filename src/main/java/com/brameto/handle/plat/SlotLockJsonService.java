/*
 * Handles the "LockSlot" request, whose content is a map carrying slotId and type. The slot is
 * looked up in SlotService and, when found, marked with slot type "1". It is then either passed to
 * SlotPackController as a pack message when type is "packet", or locked directly. No reply is
 * written on the channel.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.controllers.SlotPackController;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class SlotLockJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(SlotLockJsonService.class);

    private final SlotService slotService;

    private final SlotPackController slotPackController;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "LockSlot";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            Map<String, Object> request = (Map<String, Object>) content;
            // Both keys must be present: a missing slotId or type makes toString throw, so the
            // catch logs it and no slot is touched, even when the slot exists.
            String slotId = request.get("slotId").toString();
            String type = request.get("type").toString();
            SlotInfo slotInfo = slotService.getSlotInfo(slotId);
            if (slotInfo != null) {
                slotInfo.setSlotType("1");
                // The match is exact and case-sensitive, so "Packet" or any other value takes the
                // lock branch.
                if (type.equals("packet"))
                    slotPackController.onSlotPackMessage(slotInfo);
                else
                    slotInfo.lock();
            }
        } catch (Exception e) {
            log.error("Lock Slot Json Service Error " + e.getMessage());
        }
    }

    public SlotLockJsonService(final SlotService slotService, final SlotPackController slotPackController) {
        this.slotService = slotService;
        this.slotPackController = slotPackController;
    }
}
