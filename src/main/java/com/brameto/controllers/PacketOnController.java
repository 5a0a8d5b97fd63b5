/*
 * Handles a parcel placed on a sorter car. It optionally replaces the reported weight with one
 * stored locally for the barcode, registers the parcel with SorterService, replies to the feeding
 * station with the weight, and logs the details. Sorter mode "3" goes through
 * handlePacketOnCommand plus an asynchronous database save; other modes store the record by car id
 * through addPacketOnInfo. The weight step runs first, so both registration and reply use the
 * replaced weight. Any exception outside the guarded steps is logged and ends processing of the
 * message.
 */
package com.brameto.controllers;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.databases.entity.TtLocalSortInfo;
import com.brameto.databases.service.ITtLocalSortInfoService;
import com.brameto.databases.service.ITtPacketOnInfoService;
import com.brameto.services.BarcodeService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.TaskPoolService;
import com.brameto.services.beans.PacketOnInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.services.params.SortConfig;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PacketOnController {

    @Resource
    private SortInfoService sortInfoService;

    @Resource
    private BarcodeService barcodeService;

    @Resource
    private SortConfig sortConfig;

    @Resource
    private ITtPacketOnInfoService packetOnInfoService;

    @Resource
    private TaskPoolService taskPoolService;

    @Resource
    private SorterService sorterService;

    @Resource
    private ITtLocalSortInfoService localSortInfoService;

    public void onPacketOnMessage(PacketOnInfo packetOnInfo) {
        try {
            doPacketWeight(packetOnInfo);
            handlePacketOn(packetOnInfo);
            sendWeightToPlat(packetOnInfo);
            printPacketOnInfo(packetOnInfo);
        } catch (Exception ex) {
            log.error("Handle packet on message error -- Exception : " + ex);
        }
    }

    /**
     * Weight modes 0 and 1 keep the message's weight. Any other mode looks the barcode up locally
     * and overwrites the weight only when the stored value is non-blank. Lookup errors are logged
     * and the original weight is kept.
     */
    private void doPacketWeight(PacketOnInfo packetOnInfo) {
        try {
            switch (sortConfig.getWeightMode()) {
                case 0:
                    break;
                case 1:
                    break;
                default: // 从本地获取重量
                    TtLocalSortInfo localSortInfo = localSortInfoService.listByBarcode(packetOnInfo.getBarcode());
                    if (localSortInfo == null || StrUtil.isBlank(localSortInfo.getWeight())) {
                        return;
                    }
                    log.info("Reset barcode[{}] weight {}->{}", packetOnInfo.getBarcode(), packetOnInfo.getWeight(), localSortInfo.getWeight());
                    packetOnInfo.setWeight(localSortInfo.getWeight());
                    break;

            }
        } catch (Exception ex) {
            log.error("Get barcode[{}] weight error: {}", packetOnInfo.getBarcode(), ex.getMessage());
        }
    }

    private void handlePacketOn(PacketOnInfo packetOnInfo) {
        log.info("[handlePacketOn] Processing PacketOnInfo: sorterMode={}, platId={}, barcode={}, carId={}", packetOnInfo.getSorterMode(), packetOnInfo.getSorterId(), packetOnInfo.getBarcode(), packetOnInfo.getCarId());
        // Mode "3" also needs a known sorter id; otherwise the parcel is neither registered nor
        // saved, and only a warning is logged.
        if (packetOnInfo.getSorterMode().equals("3")) {
            SorterInfo sorterInfo = sorterService.getSorterById(packetOnInfo.getSorterId());
            if (sorterInfo == null) {
                log.warn("[handlePacketOn] SorterInfo not found for platId: {}", packetOnInfo.getSorterId());
                return;
            }
            log.info("[handlePacketOn] Mode 3: calling handlePacketOnCommand for barcode: {}", packetOnInfo.getBarcode());
            sorterService.handlePacketOnCommand(packetOnInfo);
            // 异步保存到数据库
            savePacketOnInfo(packetOnInfo);
        } else {
            log.info("[handlePacketOn] Mode {}: calling addPacketOnInfo for carId: {}, barcode: {}", packetOnInfo.getSorterMode(), packetOnInfo.getCarId(), packetOnInfo.getBarcode());
            sorterService.addPacketOnInfo(packetOnInfo.getCarId(), packetOnInfo);
        }
    }

    private void savePacketOnInfo(PacketOnInfo packetOnInfo) {
        // The save runs on the task pool, so the caller does not wait for the database and a save
        // failure never reaches onPacketOnMessage's catch.
        taskPoolService.execute(() -> packetOnInfoService.saveBySortInfo(packetOnInfo));
    }

    /**
     * 发送重量数据给供件台
     */
    private void sendWeightToPlat(PacketOnInfo packetOnInfo) {
        String platId = packetOnInfo.getSorterId();
        String weight = packetOnInfo.getWeight();
        String barcode = packetOnInfo.getBarcode();

        // An unknown station id leaves no channel to reply on, so nothing is sent.
        SorterInfo plat = sorterService.getSorterById(platId);
        if (plat == null) {
            log.error("Unknown plat: " + platId);
            return;
        }

        // The raw weight is divided by 100 and given two decimals, for example "1234" becomes
        // "12.34". A null or non-numeric weight is logged and sent unchanged.
        try {
            DecimalFormat df = new DecimalFormat("#0.00");
            weight = df.format(Double.parseDouble(weight) / 100);
        } catch (Exception e) {
            log.error("Found an exception when format weight: " + e.getMessage());
        }

        // The reply carries service name GetWeight, station id, barcode, formatted weight and a
        // fixed layer of 1.
        Map<String, Object> sortInfoMap = new HashMap<>();
        sortInfoMap.put("ServiceName", "GetWeight");
        sortInfoMap.put("platId", platId);
        sortInfoMap.put("barcode", barcode);
        sortInfoMap.put("weight", weight);
        sortInfoMap.put("layer", 1);
        ResponseTools.commitResponse(plat.getChannel(), sortInfoMap, false);
    }

    /**
     * 请求分拣信息
     */
    private void requestSortInfo(final SortInfo sortInfo) {
        // Checks run in order and the first failure sets the server error code: first the literal
        // noread in any case, then an invalid barcode list, then an invalid single barcode. Only a
        // passing barcode is sent to requestSortInfo, but handleSortInfoResult runs in every case.
        try {
            // no read
            String barcode = sortInfo.getBarcode().toLowerCase();
            if (barcode.equals("noread")) {
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_3_NO_READ_BARCODE);
            } else if (!barcodeService.checkBarcodeListValid(sortInfo)) {
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_4_MULTI_BARCODE);
            } else if (!barcodeService.checkBarcodeValid(barcode)) {
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_7_INVALID_BARCODE);
            } else {
                sortInfoService.requestSortInfo(sortInfo);
            }
            sortInfoService.handleSortInfoResult(sortInfo);
            // 格口排序
            if (sortConfig.isSlotSort()) {
                Collections.sort(sortInfo.getSlotsList());
            }
        } catch (Exception ex) {
            log.error("Request Sort Info Error -- Exception : " + ex);
        }
    }

    private void printPacketOnInfo(PacketOnInfo packetOnInfo) {
        // Only the debug line is emitted; an error while logging is caught and logged rather than
        // thrown.
        try {
            StringBuilder info = new StringBuilder();
            info.append("[Key:PacketOnDecoder],");
            info.append("[SorterID:").append(packetOnInfo.getSorterId()).append("],");
            info.append("[Barcode:").append(packetOnInfo.getBarcode()).append("],");
            info.append("[PlcID:").append(packetOnInfo.getPlcId()).append("],");
            info.append("[Weight:").append(packetOnInfo.getWeight()).append("]");

            log.debug("[PacketOnController] PacketOnInfo详情, sorterId={}, barcode={}, plcId={}, weight={}", packetOnInfo.getSorterId(), packetOnInfo.getBarcode(), packetOnInfo.getPlcId(), packetOnInfo.getWeight());
        } catch (Exception ex) {
            log.error("[PacketOnDecoder.recordSortResult] Error:" + ex.getMessage());
        }
    }


}
