/*
 * Handles a slot-unlock frame in the same steps as the pack frame: lookup by two-byte slot number,
 * type set to "3", controller call and echoed reply. It routes to the unlock controller instead,
 * and afterwards sends information for the slot to the big screen.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.controllers.SlotUnlockController;
import com.brameto.services.ScreenService;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.params.SortCommonDefines;

import lombok.RequiredArgsConstructor;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetDecoder(managerNames = "frameByteServiceManager")
@RequiredArgsConstructor
public class SlotUnlockDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(SlotUnlockDecoder.class);

    private final SlotUnlockController slotUnlockController;
    private final SlotService slotService;
    private final ScreenService screenService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 10;
    }

    @Override
    public void doDecode(Channel channel, byte[] content) {
        try {
            // 格口号(2个字节)
            int n = SortCommonDefines.POSITION_BEGIN;
            int slotIdValue = FrameUtil.getUnsignedShortBigEndian(n, content);
            String slotKey = String.valueOf(slotIdValue);

            // An unknown slot returns before the controller, the reply and the big-screen update.
            SlotInfo slotInfo = slotService.getSlotInfo(slotKey);
            if (slotInfo == null) {
                log.error("[SlotPackDecoder] Slot not found! Slot ID:" + slotKey);
                return;
            }

            slotInfo.setSlotType("3");

            slotUnlockController.onSlotUnlockMessage(slotInfo);

            content[0] = 2;
            content[1] = 1;
            ResponseTools.commitResponse(channel, content, false);

            // Called only after the reply has been committed. An exception here is logged and does
            // not undo the reply call.
            screenService.sendInfoToBigScreen(slotKey, 0, false);
        } catch (Exception ex) {
            log.error("Slot Pack Error -- Exception : " + ex.getMessage());
        }
    }
}
