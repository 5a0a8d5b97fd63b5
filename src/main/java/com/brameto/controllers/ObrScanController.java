/*
 * Handles a scanned parcel on a sorter car. It merges pending packet-on data for that car into the
 * scan, stores the scan, settles the sort result and broadcasts the resulting command frame to
 * every connected PLC client. Packet-on data is fetched from SorterService by car id, enriched,
 * removed there and saved to the database. Scans with no-read, invalid-barcode or max-circle error
 * codes skip the sort request and go straight to result handling. Any failure is logged and the
 * message is dropped.
 */
package com.brameto.controllers;

import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.utils.ByteUtil;
import com.brameto.databases.service.ITtPacketOnInfoService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.PacketOnInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.msg.FrameMsgService;
import com.brameto.services.params.SortCommonDefines;

import java.util.Date;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObrScanController {

    @Resource
    private SortInfoService sortInfoService;

    @Resource
    private SorterService sorterService;

    @Resource
    private ITtPacketOnInfoService packetOnInfoService;

    public void onSortInfoMessage(SortInfo sortInfo) {
        try {
            if (sortInfo == null) {
                return;
            }
            // 获取小车编号
            String carId = sortInfo.getCarId();
            // A scan without a car id cannot be matched to packet-on data, so it is dropped
            // without logging.
            if (carId == null || carId.isEmpty()) {
                return;
            }
            // 记录popinfo信息
            recordPackOnInfo(sortInfo);
            // 记录SortInfo数据
            sortInfoService.addSortInfo(sortInfo);
            // 设置包裹扫描时间
            sortInfo.setPacketScanTime(new Date());
            // 请求分拣结果
            int errorCode = sortInfo.getErrorCodeSVR();
            // For these three server error codes the outcome is already fixed, so no sort request
            // is made and only handleSortInfoResult runs.
            if (errorCode == SortCommonDefines.ERROR_CODE_3_NO_READ_BARCODE) { // NoRead
                sortInfoService.handleSortInfoResult(sortInfo);
            } else if (errorCode == SortCommonDefines.ERROR_CODE_7_INVALID_BARCODE) { // Invalid_Char
                sortInfoService.handleSortInfoResult(sortInfo);
            } else if (errorCode == SortCommonDefines.ERROR_CODE_5_MAX_CIRCLE) {
                sortInfoService.handleSortInfoResult(sortInfo);
            } else {
                // Any other code first requests a sort result and then handles it, the same second
                // step the error branches use.
                sortInfoService.requestSortInfo(sortInfo);
                sortInfoService.handleSortInfoResult(sortInfo);
            }

            // 生成返回给PLC的分拣结果
            byte[] sortResultBuffer = FrameMsgService.createSortCmdWithCarIdBuffer(sortInfo);
            // A null frame means no command could be built for this result, so nothing is sent.
            if (sortResultBuffer == null) {
                return;
            }

            // 发送给所有已连接的PLC
            NetTools.getFrameServer().getClients().values().forEach(client -> {
                client.sendByteContent(sortResultBuffer);
                log.info("返回给plc 格口信息成功 Channel-[" + client.getChannel().getRemoteAddress() +
                        "] Send byte data-[" + ByteUtil.byteArrayToString(sortResultBuffer) + "]");
            });

        } catch (Exception ex) {
            log.error("[SortInfoController.onSortInfoMessage] Handle Sort Info Error:" + ex.getMessage());
        }
    }

    /**
     * Copies sorter id, mode and weight from the packet-on record into the scan, and barcode, scan
     * mode and scan type the other way. This runs before addSortInfo, so the scan already carries
     * these fields when it is handed on.
     */
    private void recordPackOnInfo(SortInfo sortInfo) {
        String carId = sortInfo.getCarId();
        PacketOnInfo packetOnInfo = sorterService.getPacketOnInfo(carId);
        // With no pending record for the car, the scan is left unchanged and nothing is saved.
        if (packetOnInfo != null) {
            sortInfo.setSorterId(packetOnInfo.getSorterId());
            sortInfo.setSorterMode(packetOnInfo.getSorterMode());
            sortInfo.setWeight(packetOnInfo.getWeight());
            packetOnInfo.setBarcode(sortInfo.getBarcode());
            packetOnInfo.setScanMode(sortInfo.getScanMode());
            packetOnInfo.setScanType(sortInfo.getScanType());
            sorterService.removePacketOnInfo(carId);
            // 保存popinfo数据库
            packetOnInfoService.saveBySortInfo(packetOnInfo);
        }
    }
}
