/*
 * Processes a parcel dropping from a car into a slot. It fixes the drop time, reports the scan and
 * the slot outcome through CommandExecutor, persists the record into three tables, logs a summary
 * and pushes it to the monitor. All steps work on the same SortInfo in a fixed order;
 * offerSortResult sets the upload flag and count that restorePacketOff then saves. Each step
 * catches its own exceptions except sendInfoToMonitor, whose failures reach the catch in
 * onPacketOffMessage.
 */
package com.brameto.controllers;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.command.CommandExecutor;
import com.brameto.common.command.RC;
import com.brameto.databases.service.ITtPacketOffInfoReportService;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.databases.service.ITtPacketOffInfoSyncService;
import com.brameto.services.MonitorService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.web.client.WebPacketOffCmd;
import com.brameto.web.client.WebPacketScanCmd;
import com.brameto.web.client.WebRecycleSlotStateCmd;

import java.util.Date;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PacketOffController {

    @Resource
    private SlotService slotService;

    @Resource
    private ITtPacketOffInfoService packetOffInfoService;

    @Resource
    private ITtPacketOffInfoReportService packetOffInfoReportService;

    @Resource
    private ITtPacketOffInfoSyncService packetOffInfoSyncService;

    @Resource
    private SortInfoService sortInfoService;

    @Resource
    private MonitorService monitorService;

    /**
     * Each step is wrapped in start/end logs keyed by barcode, car and slot list, so a step that
     * hangs or fails can be located. The order matters. offerAddScanInfo reads the upload flag
     * before offerSortResult overwrites it, and restorePacketOff runs only after the flag and
     * count are final.
     */
    public void onPacketOffMessage(SortInfo sortInfo) {
        try {
            // 检验下落时间
            log.info("checkSortTime start barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            checkSortTime(sortInfo);
            log.info("checkSortTime end barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            // 上报扫描信息
            log.info("offerAddScanInfo start barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            offerAddScanInfo(sortInfo);
            log.info("offerAddScanInfo end barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            // 检测箱格位置
            log.info("offerSortResult start barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            offerSortResult(sortInfo);
            log.info("offerSortResult end barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            // 保存分拣信息到数据库
            log.info("restorePacketOff start barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            restorePacketOff(sortInfo);
            log.info("restorePacketOff end barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            // 记录分拣结果
            log.info("recordSortResult start barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            recordSortResult(sortInfo);
            log.info("recordSortResult end barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            // 发送消息给界面
            log.info("sendInfoToMonitor start barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
            sendInfoToMonitor(sortInfo);
            log.info("sendInfoToMonitor end barcode {}, carId {}, slot {}", sortInfo.getBarcode(), sortInfo.getCarId(), sortInfo.getSlotsList());
        } catch (Exception ex) {
            log.error("Handle packet off message error -- Exception : " + ex);
        }
    }

    /**
     * A drop time already present is kept; only a missing one is replaced with the current time,
     * so every saved record has one.
     */
    private void checkSortTime(SortInfo sortInfo) {
        Date packetOffTime = sortInfo.getPacketOffTime();
        if (packetOffTime == null) {
            packetOffTime = new Date();
        }
        sortInfo.setPacketOffTime(packetOffTime);
    }

    /**
     * Builds one tagged line such as [Key:SortResult],[SorterID:..],... and joins server slots
     * with commas, for example slots 3 and 7 become "3,7". Errors while building it are logged
     * only.
     */
    private void recordSortResult(SortInfo sortInfo) {
        try {
            StringBuilder info = new StringBuilder();
            info.append("[Key:SortResult],");
            info.append("[SorterID:").append(sortInfo.getSorterId()).append("],");
            info.append("[Barcode:").append(sortInfo.getBarcode()).append("],");
            info.append("[BarcodeList:").append(sortInfo.getBarcodeList()).append("],");
            info.append("[PlcID:").append(sortInfo.getPlcId()).append("],");
            info.append("[DroppedSlot:").append(sortInfo.getDroppedSlotId()).append("],");
            info.append("[ServerSlotId:").append(StrUtil.join(",", sortInfo.getSlotsList())).append("],");
            info.append("[DroppedErrorCode:").append(sortInfo.getErrorCodePLC()).append("],");
            info.append("[ServerErrorCode:").append(sortInfo.getErrorCodeSVR()).append("]");

            log.debug(info.toString());
        } catch (Exception ex) {
            log.error("[PacketOffDecoder.recordSortResult] Error:" + ex.getMessage());
        }
    }

    /**
     * Parcels flagged no-upload or pack-only are not reported as scanned. Any other flag value
     * sends WebPacketScanCmd.
     */
    private void offerAddScanInfo(SortInfo sortInfo) {
        try {
            // 不能识别的包裹不更新拉取状态
            if (sortInfo.getUploadFlag() == SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG) {
                return;
            }
            if (sortInfo.getUploadFlag() == SortCommonDefines.UPLOAD_ONLY_PACK_FLAG) {
                return;
            }

            CommandExecutor.executorCommand(WebPacketScanCmd.NAME, sortInfo, false);
        } catch (Exception ex) {
            log.error("Handle packet off message error -- Exception : " + ex);
        }
    }

    /**
     * The command is chosen from the PLC error code. A code of 0 is reported with WebPacketOffCmd;
     * any other value uses WebRecycleSlotStateCmd.
     */
    private void offerSortResult(SortInfo sortInfo) {
        try {
            // 检测箱格位置
            int droppedSlotId = sortInfo.getDroppedSlotId();
            String slotId = String.valueOf(droppedSlotId);
            SlotInfo slotInfo = slotService.getSlotInfo(slotId);
            // An unknown dropped slot sets the flag to -1 and skips the report without raising the
            // upload count.
            if (slotInfo == null) {
                sortInfo.setUploadFlag(-1);
                return;
            }
            // 不能识别的包裹不更新箱格状态
            if (sortInfo.getUploadFlag() == SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG) {
                return;
            }
            if (sortInfo.getUploadFlag() == SortCommonDefines.UPLOAD_ONLY_PACK_FLAG) {
                return;
            }
            // 更新箱格状态
            int uploadNum = sortInfo.getUploadNum() + 1;
            String cmdName = WebRecycleSlotStateCmd.NAME;
            if (sortInfo.getErrorCodePLC() == 0) {
                cmdName = WebPacketOffCmd.NAME;
            }

            RC ret = CommandExecutor.executorCommand(cmdName, sortInfo, false);

            if (ret.success) {
                sortInfo.setUploadFlag(SortCommonDefines.UPLOAD_SUCCESS_FLAG);
            } else {
                sortInfo.setUploadFlag(SortCommonDefines.UPLOAD_ERROR_FLAG);
            }
            sortInfo.setUploadNum(uploadNum);

        } catch (Exception ex) {
            log.error("Handle packet off message error -- Exception : " + ex);
        }
    }

    private void restorePacketOff(SortInfo sortInfo) {
        try {
            // Only the main table save has a fallback: on failure the record is queued in memory.
            // Report and sync failures are only logged. A false result lets the later saves run,
            // but a thrown exception skips them.
            boolean ret = packetOffInfoService.saveBySortInfo(sortInfo);
            if (!ret) {
                log.error("Save packet off msg error, barcode:" + sortInfo.getBarcode());
                // 保存到数据库出现异常, 尝试存入内存
                sortInfoService.offerSortInfoDataToQueue(sortInfo);
            }

            ret = packetOffInfoReportService.saveBySortInfo(sortInfo);
            if (!ret) {
                log.error("Save packet off report msg error, barcode:" + sortInfo.getBarcode());
            }

            ret = packetOffInfoSyncService.saveBySortInfo(sortInfo);
            if (!ret) {
                log.error("Save packet off sync msg error, barcode:" + sortInfo.getBarcode());
            }

        } catch (Exception ex) {
            log.error("Save packet off message error -- Exception : " + ex);
        }
    }

    private void sendInfoToMonitor(SortInfo sortInfo) {
        monitorService.sendSortInfoToMonitor(sortInfo);
    }
}
