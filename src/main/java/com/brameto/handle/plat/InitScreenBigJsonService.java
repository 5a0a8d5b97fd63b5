/*
 * Passes the channel that sent a ScreenBigInit request to ScreenService as the big screen. The
 * request content is ignored and nothing is sent back.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.ScreenService;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class InitScreenBigJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(InitScreenBigJsonService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "ScreenBigInit";
    }

    /**
     * Supplied by the constructor. Only setBigScreen is used here.
     */
    private final ScreenService screenService;


    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            // Errors are caught and logged, so the sender receives no response on success or on
            // failure.
            screenService.setBigScreen(channel);
        } catch (final Exception e) {
            log.error("Register big screen error: " + e.getMessage());
        }
    }

    public InitScreenBigJsonService(final ScreenService screenService) {
        this.screenService = screenService;
    }
}
