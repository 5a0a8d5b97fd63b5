/*
 * Reports the SortInfo held for one car id, using the same reply shape as the barcode query.
 * Instead of scanning, it asks SortInfoService.getSortInfo for that id and, when an entry exists,
 * fills data with eight fields and sets flag true. flag false and the total SortInfo count are set
 * first, and the map is rendered in the finally block on every path.
 */
package com.brameto.handle.plat;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SortInfoService;
import com.brameto.services.beans.SortInfo;

import java.util.HashMap;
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
public class QueryCarJsonService extends BaseJsonService {

    private final static Logger log = LoggerFactory.getLogger(QueryCarJsonService.class);

    /**
     * 分拣信息服务
     */
    private final SortInfoService sortInfoService;

    @Override
    public String getName() {
        return "InfoCar";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        Map<String, Object> resultMap = new HashMap<>();
        // Echoes the route key with this service's name, InfoCar.
        resultMap.put(routeKey, getName());

        try {
            Map<String, Object> contentMap = (Map<String, Object>) content;

            // A missing carId key throws before flag and count are set, so the reply then carries
            // only the route key entry.
            String carId = contentMap.get("carId").toString();
            resultMap.put("carId", carId);

            resultMap.put("flag", false);
            // The count is the size of the whole SortInfo map, whether or not this car matches.
            resultMap.put("count", sortInfoService.getSortInfos().size());

            // Returning still runs finally, so a blank carId is answered with flag false.
            if (StrUtil.isBlank(carId)) {
                return;
            }

            // The request's carId is used as the lookup key; the carId inside data comes from the
            // stored entry itself.
            SortInfo sortInfo = sortInfoService.getSortInfo(carId);
            if (sortInfo != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("barcode", sortInfo.getBarcode());
                data.put("slotsList", sortInfo.getSlotsList());
                data.put("roadSlotName", sortInfo.getRoadSlotName());
                data.put("errorCodeSvr", sortInfo.getErrorCodeSVR());
                data.put("errorCodePlc", sortInfo.getErrorCodePLC());
                data.put("droppedSlot", sortInfo.getDroppedSlotId());
                data.put("carId", sortInfo.getCarId());
                data.put("platId", sortInfo.getSorterId());
                resultMap.put("data", data);

                resultMap.put("flag", true);
                return;
            }
        } catch (Exception e) {
            // Only logged. The reply still goes out with the fields set so far.
            log.error("Info Car Json Service Error " + e.getMessage());
        } finally {
            renderJson(channel, resultMap);
        }
    }
}
