/*
 * Handles a slot-pack frame: it looks up the slot by its two-byte number, sets the slot type to
 * "3", hands the slot to the slot-pack controller and echoes the frame back as the reply. An
 * unknown slot is logged and gets no reply.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.controllers.SlotPackController;
import com.brameto.controllers.SlotUnlockController;
import com.brameto.services.ChannelsService;
import com.brameto.services.SlotService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.params.SortCommonDefines;

import lombok.RequiredArgsConstructor;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetDecoder(managerNames = "frameByteServiceManager")
@RequiredArgsConstructor
public class SlotPackDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(SlotPackDecoder.class);

    private final SlotPackController slotPackController;
    private final SlotUnlockController slotUnlockController;
    private final SlotService slotService;
    private final ChannelsService channelsService;
    private final SorterService sorterService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 9;
    }

    @Override
    public void doDecode(Channel channel, byte[] content) {
        try {
            // 格口号(2个字节)
            int n = SortCommonDefines.POSITION_BEGIN;
            int slotIdValue = FrameUtil.getUnsignedShortBigEndian(n, content);
            // The key is the decimal text of the unsigned big-endian value: bytes 0x00 0x2A give
            // "42".
            String slotKey = String.valueOf(slotIdValue);

            SlotInfo slotInfo = slotService.getSlotInfo(slotKey);
            if (slotInfo == null) {
                log.error("[SlotPackDecoder] Slot not found! Slot ID:" + slotKey);
                return;
            }

            // Set on the slot object before the controller runs, so the controller sees type "3".
            slotInfo.setSlotType("3");

            slotPackController.onSlotPackMessage(slotInfo);

            // The reply reuses the received buffer with only its first two bytes changed. It is
            // sent only if the controller returns without throwing.
            content[0] = 2;
            content[1] = 1;
            ResponseTools.commitResponse(channel, content, false);
        } catch (Exception ex) {
            log.error("Slot Pack Error -- Exception : " + ex.getMessage());
        }
    }

}
