/*
 * Handles a MES barcode-completion request. It checks that barcode and type are present, that the
 * named platform exists and that it is in scanned-barcode mode. It then builds a manual
 * PacketScanInfo, runs it through SorterService.handleScannedCommand, passes the result to
 * PlatScanController and replies with the assigned slots. Replies carry the route key mapped to
 * "ToMes" plus a type and message. The blank-field checks return with no reply at all.
 */
package com.brameto.handle.plat;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.controllers.PlatScanController;
import com.brameto.services.SorterService;
import com.brameto.services.beans.PacketScanInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mes 条码扫描补码服务
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class MesInfoJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(MesInfoJsonService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "MesInfo";
    }

    private final SorterService sorterService;

    private final PlatScanController platScanController;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        final Map<String, Object> response = new HashMap<>();
        response.put(routeKey, "ToMes");
        try {

            Map<String, Object> request = (Map<String, Object>) content;
            // A missing barcode, type or platId key makes toString throw. That case is answered by
            // the catch block with an error reply, not by the silent returns below.
            String barcode = request.get("barcode").toString();// 条码
            if (StrUtil.isBlank(barcode)) {
                return;
            }
            String type = request.get("type").toString();
            if (StrUtil.isBlank(type)) {
                return;
            }

            log.debug("Recv MES Scanned Msg :" + request);

            // 规则预判
            // 1. 检查平台是否存在
            // 2. 是否为手动模式

            String platId = request.get("platId").toString();
            // An unknown platform gets type noPlat with a message naming the platId, and
            // processing stops.
            SorterInfo plat = sorterService.getSorterById(platId);
            if (plat == null) {
                response.put("type", "noPlat");
                response.put("message", "未发现此供件台：" + platId);
                renderJson(channel, response);
                return;
            }
            // 3 为手动模式
            if (plat.getSorterModel() != SortCommonDefines.PLAT_MODE_SCANNED_BARCODE) {
                response.put("type", "platModeAuto");
                response.put("message", "供件台" + platId + "自动模式不能补码");
                renderJson(channel, response);
                return;
            }

            // The requesting channel is stored on the platform before the scan is built. The scan
            // is tagged with sorter mode "3", scan mode MES, scan type MANUAL, worker "mes" and
            // the current time. Slots are split on commas: "3,7" gives ["3","7"], and a missing
            // slots key gives an array holding one empty string.
            plat.setChannel(channel);
            // 开始调用扫码的逻辑
            SortInfo sortInfo = sorterService.handleScannedCommand(PacketScanInfo.builder()
                    .sorterId(platId)
                    .sorterMode("3")
                    .barcode(request.getOrDefault("barcode", "").toString())
                    .plcId("MES-SCANNED")
                    .scanMode("MES")
                    .scanType("MANUAL")
                    .complementType(request.getOrDefault("type", "").toString())
                    .workerNo("mes")
                    .slots(request.getOrDefault("slots", "").toString().split(","))
                    .scanTime(new Date())
                    .build());

            // The controller is called before the null check, so it receives the result of
            // handleScannedCommand whatever that result is.
            platScanController.onPlatScanMessage(sortInfo);

            // A null result is reported as a parse error and ends the request.
            if (sortInfo == null) {
                response.put("type", "error");
                response.put("message", "数据解析错误");
                renderJson(channel, response);
                return;
            }

            // 这边不执行复杂的逻辑，只需要返回结果即可，
            String slots = StrUtil.join(",", sortInfo.getSlotsList());
            // Slot ids from the SortInfo are joined with commas, so slots 3 and 7 become "3,7".
            response.put("type", "success");
            response.put("slots", slots);
            response.put("message", "MES补码成功：" + platId);
            renderJson(channel, response);
        } catch (final Exception ex) {
            // Any exception after the route key is set, including a missing request key, still
            // gets a generic error reply.
            log.error("MES Scanned Json Request Service Error: exception: " + ex.getMessage());
            response.put("type", "error");
            response.put("message", "内部错误！");
            renderJson(channel, response);
        }

    }

    public MesInfoJsonService(final SorterService sorterService,
                              final PlatScanController platScanController) {
        this.sorterService = sorterService;
        this.platScanController = platScanController;
    }
}
