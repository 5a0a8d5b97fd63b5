/*
 * On every frame it receives, this decoder ignores the frame's bytes and calls sendTshSlotsToPLC
 * on the slot service. No reply frame is built here, and any exception is only logged.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.services.SlotService;

import lombok.RequiredArgsConstructor;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetDecoder(managerNames = "frameByteServiceManager")
@RequiredArgsConstructor
public class TrashSyncDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(TrashSyncDecoder.class);

    private final SlotService slotService;

    @Override
    public byte getName() {
        return -16;
    }

    @Override
    public void doDecode(Channel channel, byte[] message) {

        try {
            slotService.sendTshSlotsToPLC();
        } catch( Exception ex ) {
            log.error( "Trash slots decode catch exception : " + ex.getMessage() );
        }
    }

}
