/*
 * Handles a CheckTime request by building one time-sync frame and broadcasting it to every client
 * connected to the frame server. The request content is ignored, and no JSON reply is rendered on
 * the requesting channel.
 */
package com.brameto.handle.plat;

import com.brameto.common.net.NetTools;
import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.msg.FrameMsgService;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对时
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class CheckTimeJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(CheckTimeJsonService.class);

    @Override
    public String getName() {
        return "CheckTime";
    }

    @Override
    public void handleRequest(final Channel channel, final Object content, final String routeKey) {
        // The buffer is built once, and the same byte array goes to each client, so every client
        // receives identical bytes.
        final byte[] response = FrameMsgService.createCheckTimeBuffer();
        // 返回给所有客户端
        NetTools
                .getFrameServer()
                .getClients()
                .values()
                .forEach(client -> {
                    client.sendByteContent(response);
                });
    }
}
