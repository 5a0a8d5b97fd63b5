/*
 * Resolves sorting for a barcode that MES sends for a given platform. It creates a SortInfo
 * through SortInfoService, requests its sort result, stores it as the platform's current SortInfo
 * and replies with the result flag, slots and error code. On success the reply also names the road
 * slot, and on a nonzero error code the SortInfo is passed to handleSortInfoResult instead. No
 * reply is sent if the platform is unknown or anything throws.
 */
package com.brameto.handle.plat;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class MesScanService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(MesScanService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "MesSortInfo";
    }


    private final SortInfoService sortInfoService;
    private final SorterService sorterService;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        Map<String, Object> sortInfoMap = new HashMap<>();
        sortInfoMap.put(routeKey, "ToMes");
        try {
            Map<String, Object> request = (Map<String, Object>) content;
            sortInfoMap.put("type", "mesSortInfo");

            // A missing platId or barcode key makes toString throw, which leads to the no-reply
            // path in the catch.
            String platId = request.get("platId").toString();
            sortInfoMap.put("platId", platId);
            SorterInfo sorterInfo = sorterService.getSorterById(platId);
            if (sorterInfo == null) {
                // Returning here leaves the method entirely, so the render at the end is skipped
                // and the caller gets nothing.
                return;
            }

            String barcode = request.get("barcode").toString();

            // 开始解析条码

            SortInfo sortInfo = sortInfoService.createSortInfo();
            sortInfo.setBarcode(barcode);
            // The error code, road slot and slots read below all come from this same sortInfo
            // object after requestSortInfo returns.
            sortInfoService.requestSortInfo(sortInfo);
            // 将 sortInfo 放入供件台

            sorterInfo.setCurrentSortInfo(sortInfo);
            sortInfoMap.put("barcode", sortInfo.getBarcode());
            // result 表示 errorCode 是否为 0，errorCode 返回全部信息
            sortInfoMap.put("result", (sortInfo.getErrorCodeSVR() == 0));
            // Error code 0 adds roadSlot and roadSlotName. Any other code, for example 5, leaves
            // them out and calls handleSortInfoResult, and result is false.
            if (sortInfo.getErrorCodeSVR() == 0) {

                sortInfoMap.put("roadSlot", sortInfo.getRoadSlot());  // 获取物流通道
                sortInfoMap.put("roadSlotName", sortInfo.getRoadSlotName());  // 获取物流通道名称
            } else {
                // 调用 handleSortInfoResult
                sortInfoService.handleSortInfoResult(sortInfo);
            }
            // Slots are comma-joined in both branches, so [2, 9] is sent as "2,9".
            String slots = StrUtil.join(",", sortInfo.getSlotsList());
            sortInfoMap.put("slots", slots);

            sortInfoMap.put("errorCode", sortInfo.getErrorCodeSVR());
        } catch (Exception ex) {
            // Nulling the map is the signal to skip rendering. A failure anywhere, even after the
            // platform's current SortInfo was set, sends no reply.
            sortInfoMap = null;
            log.error("Sort json service error " + ex.getMessage());
        }
        if (sortInfoMap != null) {
            renderJson(channel, sortInfoMap);
        }
    }

    public MesScanService(
            final SortInfoService sortInfoService,
            final SorterService sorterService) {
        this.sortInfoService = sortInfoService;
        this.sorterService = sorterService;
    }
}
