/*
 * Hands the channel that sent a MonitorInit request to MonitorService. The request content is
 * ignored and no reply is written.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.MonitorService;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class InitMonitorJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(InitMonitorJsonService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "MonitorInit";
    }

    /**
     * Injected through the constructor. This handler only calls setChannel on it.
     */
    private final MonitorService monitorService;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            // Failures are only logged, so the sender gets no sign that registration did not
            // happen.
            monitorService.setChannel(channel);
        } catch (final Exception e) {
            log.error("Monitor init json service error: " + e.getMessage());
        }
    }

    public InitMonitorJsonService(final MonitorService monitorService) {
        this.monitorService = monitorService;
    }
}
