/*
 * Handles a SlotUnlock request by loading every slot from SlotService, setting each slot's type to
 * "1" and passing it to SlotUnlockController one by one. The incoming content and route key are
 * not read, and nothing is rendered back to the caller.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.common.util.TimeUtil;
import com.brameto.controllers.SlotUnlockController;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class AllSlotsUnlockJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(AllSlotsUnlockJsonService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "SlotUnlock";
    }

    private final SlotService slotService;

    private final SlotUnlockController slotUnlockController;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            final List<SlotInfo> slotInfoList = slotService.getSlotInfoList();
            for (SlotInfo slotInfo : slotInfoList) {
                // Setting the type first means onSlotUnlockMessage always sees type "1" on every
                // slot, regardless of the value the service supplied.
                slotInfo.setSlotType("1");
                slotUnlockController.onSlotUnlockMessage(slotInfo);
            }
            log.debug("Slots Unlock Json Service request name : " + TimeUtil.createCurrentTimeStamp());
        } catch (final Exception ex) {
            log.error("SlotsUnlock Get Json Service Error : " + ex.getMessage());
        }
    }

    public AllSlotsUnlockJsonService(
            final SlotService slotService,
            final SlotUnlockController slotUnlockController) {
        this.slotService = slotService;
        this.slotUnlockController = slotUnlockController;
    }
}
