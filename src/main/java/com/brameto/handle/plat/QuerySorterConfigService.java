/*
 * Returns every SorterInfo known to SorterService in one map keyed by sorterId. It ignores the
 * request content and the route key, so unlike the query services its reply carries no route key
 * entry, no flag and no count.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询供件台配置信息的服务
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
@RequiredArgsConstructor
public class QuerySorterConfigService extends BaseJsonService {
    private static final Logger log = LoggerFactory.getLogger(QuerySorterConfigService.class);
    private final SorterService sorterService;

    @Override
    public String getName() {
        return "QuerySorterConfig";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        Map<String, Object> sorterInfo = new HashMap<>();
        for (SorterInfo sorter : sorterService.getSorters().values()) {
            // Sorters that share a sorterId collapse, and only the one iterated last is kept.
            sorterInfo.put(sorter.getSorterId(), sorter);
        }
        // The SorterInfo objects themselves are the map values, so the reply carries whatever
        // renderJson serialises from them.
        renderJson(channel, sorterInfo);
    }
}
