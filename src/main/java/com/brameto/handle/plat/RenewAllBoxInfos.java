package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.ScreenService;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the "RenewAllBoxInfo" request; the slot counts are renewed as a whole, then every
 * slot is reset and reallocated.
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class RenewAllBoxInfos extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(RenewAllBoxInfos.class);

    private final SlotService slotService;
    private final ScreenService screenService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "RenewAllBoxInfo";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            // The counts are renewed first, so the screens are told the renewed slots.
            slotService.renewSlotInfo();
            // Per slot, the box info is reset before alloc, and the screen is only sent to after
            // both, so it shows the reallocated state.
            for (SlotInfo slotInfo : slotService.getSlotInfoList()) {
                slotInfo.resetBoxInfo();
                slotInfo.alloc();
                screenService.sendInfoToSlotScreen(slotInfo.getSlotId());
            }
        } catch (Exception e) {
            log.error("Renew All Box Info Json Service Error : exception info : " + e.getMessage());
        }
    }

    public RenewAllBoxInfos(final SlotService slotService, final ScreenService screenService) {
        this.slotService = slotService;
        this.screenService = screenService;
    }
}
