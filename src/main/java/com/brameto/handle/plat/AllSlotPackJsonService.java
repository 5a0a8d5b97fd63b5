/*
 * Handles a SlotsPack request by loading every slot from SlotService, setting each slot's type to
 * "1" and passing it to SlotPackController one at a time. The request content and route key are
 * ignored, and no reply is written to the channel.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.common.util.TimeUtil;
import com.brameto.controllers.SlotPackController;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class AllSlotPackJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(AllSlotPackJsonService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "SlotsPack";
    }

    private final SlotService slotService;

    private final SlotPackController slotPackController;

    @Override
    public void handleRequest(final Channel channel, final Object content, final String routeKey) {
        try {
            final List<SlotInfo> slotInfoList = slotService.getSlotInfoList();
            for (SlotInfo slotInfo : slotInfoList) {
                // The type is set on each returned SlotInfo before the controller sees it, so the
                // controller always receives type "1" whatever the service returned.
                slotInfo.setSlotType("1");
                slotPackController.onSlotPackMessage(slotInfo);
            }
            log.debug("Slots Pack Json Service request name : " + TimeUtil.createCurrentTimeStamp());
        } catch (final Exception ex) {
            log.error("SlotsPack Json Service Error : " + ex.getMessage());
        }
    }

    public AllSlotPackJsonService(
            final SlotService slotService,
            final SlotPackController slotPackController) {
        this.slotService = slotService;
        this.slotPackController = slotPackController;
    }
}
