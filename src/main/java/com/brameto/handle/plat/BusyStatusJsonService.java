/*
 * Answers a BusyStatus query with "free" or "busy" under the Result key. It compares the time
 * since the last packet-off call, read from MachineParams, against a three-minute idle window.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.params.MachineParams;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class BusyStatusJsonService extends BaseJsonService {
    private static final Logger log = LoggerFactory.getLogger(BusyStatusJsonService.class);

    @Override
    public String getName() {
        return "BusyStatus";
    }

    private final MachineParams machineParams;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        final Map<String, Object> responseMap = new HashMap<>();
        // The reply echoes the service name under the caller's route key. This entry is sent even
        // when the check below fails.
        responseMap.put(routeKey, getName());

        try {
            final long lastPacketOffTime = machineParams.getLastPacketOffTime(); // 上一次下包服务调用时间

            // 180 * 1000 = 180000 ms. For example, a last call 100 s ago gives between = 100000 <
            // 180000, so the result is busy, while a call 200 s ago gives free.
            final long freeTime = 180 * 1000L;
            final long between = System.currentTimeMillis() - lastPacketOffTime;

            // 空闲时间 3 分钟
            if (between >= freeTime) {
                responseMap.put("Result", "free");
            } else {
                responseMap.put("Result", "busy");
            }
        } catch (Exception e) {
            // On failure no Result key is added, but the reply is still rendered below with only
            // the route key entry.
            log.error("Busy Status Service Error : exception info : " + e.getMessage());
        }
        renderJson(channel, responseMap);
    }

    public BusyStatusJsonService(final MachineParams machineParams) {
        this.machineParams = machineParams;
    }
}
