/*
 * Handles a plat scan message. A manual scan takes its sort result from the current sort info of
 * the scanned sorter; any other scan asks SortInfoService for one. Either way the result is framed
 * and pushed to every client of the frame server, and then the scan record is saved. The private
 * steps each catch and log their own exceptions, so a failure inside them still lets the record be
 * saved. Only an exception thrown in the dispatch itself, or by the save, skips the save.
 */
package com.brameto.controllers;

import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.utils.ByteUtil;
import com.brameto.databases.service.ITtPacketScanInfoService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.msg.FrameMsgService;
import com.brameto.services.params.SortCommonDefines;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 分拣机口扫描相关控制器。
 */
@Service
public class PlatScanController {
    private static final Logger log = LoggerFactory.getLogger(PlatScanController.class);
    /**
     * Collaborators are set once by the constructor. sorterService supplies the sorter whose
     * current sort info a manual scan copies, and slotService gives the slot count used to filter
     * the copied slots.
     */
    private final SorterService sorterService;
    private final SortInfoService sortInfoService;
    private final SlotService slotService;
    private final ITtPacketScanInfoService packetScanInfoService;

    /**
     * 处理口扫描消息。
     * 人工扫描时使用当前分拣信息更新包裹信息后发送给PLC，
     * 否则请求分拣信息并发送给PLC，最后保存口扫信息。
     *
     * @param sortInfo 口扫描获取的包裹信息
     */
    public void onPlatScanMessage(SortInfo sortInfo) {
        try {
            // The scan type is compared through equals on the getter, so a null scan type throws.
            // That exception is caught below, and neither the PLC reply nor the save happens.
            if (sortInfo.getScanType().equals("MANUAL")) {
                if (sortInfo.getComplementType()
                        .equals("manual")) {
                    // For a manual complement the scanned slot list is kept and only the other
                    // fields are copied. The error code copied there is overwritten just below,
                    // based on whether any slot remains.
                    updateSortInfo(sortInfo, true);
                    if (sortInfo.getSlotsList()
                            .isEmpty()) {
                        // Example: an empty slot list gives ERROR_CODE_2_NO_SORT_PLAN even when
                        // the current sort info carried success. Any slot at all gives
                        // ERROR_CODE_0_SUCCESS, because this branch does no range check on the
                        // scanned slots.
                        sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_2_NO_SORT_PLAN);
                    }
                    else {
                        sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_0_SUCCESS);
                    }
                }
                else {
                    // Any other manual complement type replaces the scanned slots with the
                    // in-range slots of the current sort info and keeps that sort info's error
                    // code.
                    updateSortInfo(sortInfo, false);
                }
                // The manual path sends to the PLC whatever the error code is, without the error
                // 10 check that the automatic path makes.
                doSortResult(sortInfo);
            }
            else {
                requestSortInfo(sortInfo);
            }
            // Runs for both paths, including when the automatic path held back the PLC reply
            // because of error 10.
            restoreScannedInfo(sortInfo);
        } catch (Exception ex) {
            log.error("Request sort info error: " + ex);
        }
    }

    /**
     * 请求自动分拣信息。
     *
     * @param sortInfo 口扫描获取的包裹信息
     */
    private void requestSortInfo(final SortInfo sortInfo) {
        try {
            // requestSortInfo fills sortInfo in place, and handleSortInfoResult then works on the
            // same object. The error code it leaves decides below whether the PLC is told.
            sortInfoService.requestSortInfo(sortInfo);
            // 处理获取到的分拣信息
            sortInfoService.handleSortInfoResult(sortInfo);
            // 错误码10时不通知PLC
            if (sortInfo.getErrorCodeSVR() == SortCommonDefines.ERROR_CODE_10_POST_OTHER_ERROR) {
                // Only the PLC reply is skipped here; the caller still saves the scan record.
                log.info("Request sort info error 10: not send to plc");
                return;
            }
            // 通知PLC该包裹的去处
            sendScannedResultToPLC(sortInfo);
        } catch (Exception ex) {
            log.error("Request sort info Error -- Exception : " + ex);
        }
    }

    /**
     * 更新口扫包裹信息。
     *
     * @param sortInfo   口扫获取的包裹信息
     * @param changeSlots 是否修改格口信息
     */
    private void updateSortInfo(SortInfo sortInfo, boolean changeSlots) {
        try {
            // If getSorterById returns null, the dereference below throws and is caught, so
            // sortInfo keeps its scanned values.
            String platId = sortInfo.getSorterId();
            SorterInfo sorterInfo = sorterService.getSorterById(platId);
            SortInfo currentSortInfo = sorterInfo.getCurrentSortInfo();
            // With no current sort info on the sorter nothing is copied, and the scanned values
            // stand.
            if (currentSortInfo != null) {
                sortInfo.setErrorCodeSVR(currentSortInfo.getErrorCodeSVR());
                sortInfo.setRoadSlot(currentSortInfo.getRoadSlot());
                sortInfo.setRoadSlotName(currentSortInfo.getRoadSlotName());
                if (!changeSlots) {
                    // The scanned slots are cleared first, so the result holds only slots taken
                    // from the current sort info.
                    sortInfo.getSlotsList()
                            .clear();
                    for (Integer slot : currentSortInfo.getSlotsList()) {
                        // 只保留有效范围内的格口
                        if (slot > 0 && slot <= slotService.getSlotInfoCount()) {
                            sortInfo.getSlotsList()
                                    .add(slot);
                        }
                    }
                }
                // Charge weight and server slot type are copied whether or not the slots were
                // replaced.
                sortInfo.setChargeWeight(currentSortInfo.getChargeWeight());
                sortInfo.setServerSlotsType(currentSortInfo.getServerSlotsType());
            }
        } catch (Exception ex) {
            log.error("Update sort info error: " + ex);
        }
    }

    /**
     * 处理包裹信息并将信息发送给PLC。
     *
     * @param sortInfo 口扫获取的包裹信息
     */
    private void doSortResult(SortInfo sortInfo) {
        try {
            // 设置上传标志
            sortInfoService.doSetUploadFlag(sortInfo);
            // The upload flag is set before the result is handled. The automatic path does not
            // call doSetUploadFlag from this class.
            sortInfoService.handleSortInfoResult(sortInfo);
            // 通知PLC该包裹的去处
            sendScannedResultToPLC(sortInfo);
        } catch (Exception ex) {
            log.error("[PlatScannedController.requestSortPlan] : Error: " + ex);
        }
    }

    /**
     * 保存口扫信息。
     *
     * @param sortInfo 口扫获取的包裹信息
     */
    private void restoreScannedInfo(SortInfo sortInfo) {
        // Has no exception handling of its own; a failure propagates to onPlatScanMessage and is
        // logged there.
        packetScanInfoService.saveBySortInfo(sortInfo);
    }

    /**
     * 发送口扫结果到PLC。
     *
     * @param sortInfo 口扫获取的包裹信息
     */
    private void sendScannedResultToPLC(SortInfo sortInfo) {
        byte[] replyBuffer = FrameMsgService.createSortCmdWithPlatBuffer1(sortInfo);

        // A null frame means nothing is sent and nothing is logged.
        if (replyBuffer == null) {
            return;
        }

        // 发送给socket服务器的所有客户端
        NetTools.getFrameServer()
                .getClients()
                .values()
                .forEach(client -> {
                    // The same buffer goes to each connected client, and each send is followed by
                    // a log line with the remote address and the bytes.
                    client.sendByteContent(replyBuffer);
                    log.info("Channel-[" + client.getChannel().getRemoteAddress() + "] Send byte data-["
                            + ByteUtil.byteArrayToString(replyBuffer) + "]");
                });
    }

    public PlatScanController(final SorterService sorterService, final SortInfoService sortInfoService,
                              final SlotService slotService,
                              final ITtPacketScanInfoService packetScanInfoService) {
        this.sorterService = sorterService;
        this.sortInfoService = sortInfoService;
        this.slotService = slotService;
        this.packetScanInfoService = packetScanInfoService;
    }
}
