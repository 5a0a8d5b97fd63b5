/*
 * Resets one plat on request. It looks up the SorterInfo by the platId key, calls resetSelf on it,
 * then broadcasts a reset frame built from that sorter's numeric id to every client of the frame
 * server. No reply is rendered to the requesting channel, and an unknown platId ends the request
 * without a log entry.
 */
package com.brameto.handle.plat;

import com.brameto.common.net.NetTools;
import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.msg.FrameMsgService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序描述:
 * 供件台 部分JSON
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
@RequiredArgsConstructor
public class PlatResetJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(PlatResetJsonService.class);

    private final SorterService sorterService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "ResetPlat";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            Map<String, Object> contentMap = (Map<String, Object>) content;
            String platId = contentMap.get("platId").toString();

            SorterInfo sorter = sorterService.getSorterById(platId);
            if (sorter == null) {
                return;
            }
            sorter.resetSelf();
            // The frame uses the sorter's stored id, not the request's platId, and that id must
            // parse as an int.
            int plid = Integer.parseInt(sorter.getSorterId());
            byte[] buffer = FrameMsgService.createResetPlatBuffer(plid);
            NetTools.getFrameServer().getClients().values().forEach(client -> {
                client.sendByteContent(buffer);
            });
        } catch (Exception e) {
            // A missing platId or a non-numeric sorter id is only logged. A parse failure happens
            // after resetSelf, so the sorter is already reset even though no frame was sent.
            log.error("Dummy json service error : exception info : " + e.getMessage());
        }
    }
}
