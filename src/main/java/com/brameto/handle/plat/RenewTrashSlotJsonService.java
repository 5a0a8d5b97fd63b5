/*
 * Handles the "RenewTrashSlot" request by asking SlotService to reload its trash slots. The
 * request content and route key are not read, and nothing is written back on the channel.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SlotService;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class RenewTrashSlotJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(RenewTrashSlotJsonService.class);

    private final SlotService slotService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "RenewTrashSlot";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        // Any exception from the reload is caught here and logged with its message only, so the
        // network handler never sees it and the debug line is skipped.
        try {
            slotService.reloadTshSlots();
            log.debug("Renew Trash Slot Json Service RenewTrashSlot.");
        } catch (Exception e) {
            log.error("Renew Trash Slot Json Service Error : exception info : " + e.getMessage());
        }
    }

    public RenewTrashSlotJsonService(final SlotService slotService) {
        this.slotService = slotService;
    }
}
