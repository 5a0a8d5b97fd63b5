/*
 * Answers a MES heartbeat for one feeding platform. It looks up the platform by platId in
 * SorterService and replies with its work mode and the machine run status from MachineParams.
 * Requests with a blank platId or an unknown platform get no reply.
 */
package com.brameto.handle.plat;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.MachineParams;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class MesHeartBeatJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(MesHeartBeatJsonService.class);

    @Override
    public String getName() {
        return "MesHeartBeat";
    }

    private final SorterService sorterService;
    private final MachineParams machineParams;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        try {
            Map<String, Object> request = (Map<String, Object>) content;
            // If the platId key is absent, get returns null and toString throws. The catch only
            // logs, so that case also produces no reply.
            String platId = request.get("platId").toString(); //供件台编号
            if (StrUtil.isBlank(platId)) {
                return;
            }
            SorterInfo sorter = sorterService.getSorterById(platId);
            if (sorter == null) {
                return;
            }

            // The mode is the sorter model number held on the SorterInfo, sent unchanged as
            // platMode.
            int platMode = sorter.getSorterModel();// 获取工作模式
            final Map<String, Object> response = new HashMap<>();
            // ServiceName is fixed to "ToMes" rather than taken from the incoming route key, and
            // type marks the message as a heartbeat.
            response.put("ServiceName", "ToMes");
            response.put("type", "heartbeat");
            response.put("platMode", platMode);
            response.put("status", machineParams.getRunStatus());
            renderJson(channel, response);
        } catch (final Exception e) {
            // A failure from the lookup, the status read or rendering is logged only, and the
            // caller receives nothing.
            log.error("Mes Heart Beat Service Error : exception info : " + e.getMessage());
        }
    }

    public MesHeartBeatJsonService(final SorterService sorterService, final MachineParams machineParams) {
        this.sorterService = sorterService;
        this.machineParams = machineParams;
    }
}
