/*
 * Handles the "SlotPack" request: the slotId from the request map selects a SlotInfo in
 * SlotService, which is marked with slot type "1" and passed to SlotPackController's pack
 * handling. An unknown slot id is ignored without error, and nothing is sent back on the channel.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.common.util.TimeUtil;
import com.brameto.controllers.SlotPackController;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class SlotPackJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(SlotPackJsonService.class);

    private final SlotService slotService;
    private final SlotPackController slotPackController;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "SlotPack";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            Map<String, Object> request = (Map<String, Object>) content;
            // Only slotId is required; if it is absent, toString throws and the catch block logs
            // the error, so the debug line below is skipped.
            String physicalSlotId = request.get("slotId").toString();
            SlotInfo slotInfo = slotService.getSlotInfo(physicalSlotId);
            if (slotInfo != null) {
                // The type is set before the controller runs, so the controller sees the slot
                // already marked "1".
                slotInfo.setSlotType("1");
                slotPackController.onSlotPackMessage(slotInfo);
            }
            log.debug("Slot Pack Json Service request name : " + TimeUtil.createCurrentTimeStamp());
        } catch (Exception ex) {
            log.error("Slot Pack Json Service Error : " + ex.getMessage());
        }
    }

    public SlotPackJsonService(final SlotService slotService, final SlotPackController slotPackController) {
        this.slotService = slotService;
        this.slotPackController = slotPackController;
    }
}
