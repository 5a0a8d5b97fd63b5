/*
 * Copies an induction station's mode and status from a status frame onto its SorterInfo. Unknown
 * stations are ignored, failures are only logged, and no reply is sent.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;

import lombok.RequiredArgsConstructor;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetDecoder(managerNames = "frameByteServiceManager")
@RequiredArgsConstructor
public class PlatStatusDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(PlatStatusDecoder.class);

    private final SorterService sorterService;

    @Override
    public byte getName() {
        return 21;
    }

    @Override
    public void doDecode(Channel channel, byte[] message) {

        try {
            // Fixed offsets 3, 4 and 5 are read instead of POSITION_BEGIN. Each byte is signed, so
            // a station byte above 0x7F gives a negative key such as "-1".
            String platId = String.valueOf(message[3]); // 月台号
            int platMode = message[4]; // 供件台工作模式
            int platStatus = message[5]; // 供件台状态

            SorterInfo plat = sorterService.getSorterById(platId);
            if (plat != null) {
                plat.setSorterModel(platMode);
                plat.setSorterStatus(platStatus);
            }
        } catch (Exception ex) {
            // 解包失败或其它异常
            log.error( "Plat scanned decode catch exception : " + ex.getMessage());
        }
    }

}
