/*
 * Handles the frame reporting that a parcel has dropped from a carrier into a slot. It parses the
 * carrier number, slot number and PLC error code, then looks up the carrier's pending SortInfo. It
 * records the drop on that record and on the slot's counts, refreshes the slot screen and logs a
 * PACKET_OFF event. It then applies the sorter's no-upload rule, hands the record to the
 * packet-off controller and echoes the frame back as the reply. Once handling gets past the
 * lookup, the record is removed from the sort-info service whether or not the later steps succeed.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.controllers.PacketOffController;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.ScreenService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortCommonDefines;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

@NetDecoder(managerNames = "frameByteServiceManager")
@RequiredArgsConstructor
public class PacketOffDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(PacketOffDecoder.class);

    private final SorterService sorterService;
    private final SortInfoService sortInfoService;
    private final SlotService slotService;
    private final PacketOffController packetOffController;
    private final MachineParams machineParams;
    private final ScreenService screenService;

    @Autowired
    @Lazy
    private PacketEventLogService packetEventLogService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 8;
    }

    @Override
    public void doDecode(Channel channel, byte[] content) {
        // Stamped before any parsing, so every received drop frame updates the time, even one
        // whose carrier has no record or whose body fails to parse.
        machineParams.setLastPacketOffTime(System.currentTimeMillis());
        int n = SortCommonDefines.POSITION_BEGIN;

        // 载车号(2个字节)
        int carIdBinary = FrameUtil.getUnsignedShortBigEndian(n, content);
        String carId = String.valueOf(carIdBinary);
        n += 2;

        // 格口号(跳过3个字节后读取2个字节)
        n += 3;
        // If n starts at p, the carrier number occupies p and p+1 and three bytes are skipped. The
        // slot number is then read from p+5 and p+6 and the error code from p+7; bytes 0x00 0x2A
        // give slot 42, key "42".
        int droppedSlotId = FrameUtil.getUnsignedShortBigEndian(n, content);
        String droppedSlotIdKey = String.valueOf(droppedSlotId);
        n += 2;

        // 错误代码
        int droppedErrorCode = content[n];
        // The error code is read as a signed byte, so values above 0x7F come out negative. Only
        // zero versus non-zero matters for the slot branch below.
        n++;

        SortInfo sortInfo = sortInfoService.getSortInfo(carId);

        // Returning here skips the whole try block, so this carrier number gets no reply frame and
        // no removeSortInfo call.
        if (sortInfo == null) {
            log.error("[PacketOffDecoder] SortInfo not found, carId={}", carId);
            return;
        }

        log.info("[PacketOffDecoder] 解析落格报文, carId={}, barcode={}, droppedSlotId={}, errorCode={}",
            carId, sortInfo.getBarcode(), droppedSlotId, droppedErrorCode);

        sortInfo.setDroppedSlotId(droppedSlotId);

        // 将PLC的错误代码写入SortInfo
        sortInfo.setErrorCodePLC(droppedErrorCode);

        // An unknown slot leaves slotInfo null. The counts, box code and district are then left as
        // they were, and the slot-related event extras are omitted.
        SlotInfo slotInfo = slotService.getSlotInfo(droppedSlotIdKey);
        if (slotInfo != null) {
            log.debug("[PacketOffDecoder] 获取格口信息, slotId={}, slotName={}, carId={}, barcode={}",
                droppedSlotIdKey, slotInfo.getSlotName(), carId, sortInfo.getBarcode());

            // 当PLC错误代码非0时, 直接设置模组号为00000000, 格口名为收容格口
            if( sortInfo.getErrorCodePLC() != 0 ) {
                slotInfo.setArriveCode( "00000000" );
                slotInfo.setSlotName( "收容格口" );
            } else { // 否则, 按照正常逻辑, 设置模组号为该邮件最终要去的格口
                slotInfo.setArriveCode( sortInfo.getRoadSlot() );
                slotInfo.setSlotName( sortInfo.getRoadSlotName() );
            }

            slotInfo.setTotalMailCount(slotInfo.getTotalMailCount()+1); //出件格口信息+1
            slotInfo.setCurrentMailCount(slotInfo.getCurrentMailCount()+1); //当前邮件数+1
            screenService.sendInfoToSlotScreen(slotInfo.getSlotId());//向落入格口发送光显信息

            // A slot's boxInfo is never null; a slot with no box bound gives its empty box code.
            sortInfo.setBoxCode(slotInfo.getBoxInfo().getBoxCode()); //格口框号编码
            sortInfo.setSlotDistrict(slotInfo.getSlotDistrict());
        }

        try {
            // The PLC-ID is length-prefixed: one length byte, then that many UTF-8 bytes. A
            // negative length or one running past the buffer makes the String constructor throw,
            // which goes to the catch below. A mismatch with the record's PLC-ID is only logged.
            int plcIdLen = content[n];
            n++;
            // PLC-ID
            String plcId = new String(content, n, plcIdLen, StandardCharsets.UTF_8);
            n += plcIdLen;

            if (!plcId.equals(sortInfo.getPlcId())) {
                log.warn("[PacketOffDecoder] PLC-ID不一致, barcode={}, carId={}, expectedPlcId={}, actualPlcId={}",
                    sortInfo.getBarcode(), carId, sortInfo.getPlcId(), plcId);
            }

            // 圈数
            int turnNumber = content[n];
            sortInfo.setPacketOffTime(new Date());
            sortInfo.setTurnNumber(turnNumber);

            // 记录落格流程事件
            if (sortInfo.getBarcode() != null && !sortInfo.getBarcode().isEmpty()) {
                // Reached only for records with a non-empty barcode. The event's carrier id comes
                // from the record, not the frame; if it is missing or not numeric, the parse error
                // is swallowed and null is logged.
                Integer carIdInt = null;
                try {
                    if (sortInfo.getCarId() != null && !sortInfo.getCarId().isEmpty()) {
                        carIdInt = Integer.parseInt(sortInfo.getCarId());
                    }
                } catch (Exception e) {
                    // 忽略解析错误
                }

                // 构建额外信息
                Map<String, Object> extraInfo = new HashMap<>();
                extraInfo.put("droppedSlotId", droppedSlotId);
                extraInfo.put("droppedErrorCode", droppedErrorCode);
                extraInfo.put("turnNumber", turnNumber);
                extraInfo.put("carIdBinary", carIdBinary);
                extraInfo.put("droppedSlotIdKey", droppedSlotIdKey);
                extraInfo.put("plcIdLen", plcIdLen);
                // Read after the error-code branch, so arriveCode is "00000000" whenever the PLC
                // reported a non-zero error.
                if (slotInfo != null) {
                    extraInfo.put("slotName", slotInfo.getSlotName());
                    extraInfo.put("boxCode", sortInfo.getBoxCode());
                    extraInfo.put("slotDistrict", sortInfo.getSlotDistrict());
                    extraInfo.put("arriveCode", slotInfo.getArriveCode());
                }
                extraInfo.put("errorCodePLC", sortInfo.getErrorCodePLC());
                extraInfo.put("errorCodeSVR", sortInfo.getErrorCodeSVR());

                packetEventLogService.logEvent(sortInfo.getBarcode(), "PACKET_OFF", "落格(01 02 08)",
                        sortInfo.getSorterId(), carIdInt, sortInfo.getPlcId(), extraInfo);
            }

            SorterInfo sorterInfo = sorterService.getSorterById(sortInfo.getSorterId());
            if (sorterInfo != null) {
                log.debug("[PacketOffDecoder] 获取供件台信息, carId={}, sorterId={}, sorterName={}, barcode={}",
                    carId, sortInfo.getSorterId(), sorterInfo.getSorterName(), sortInfo.getBarcode());
                sortInfoService.doSetNoUploadByErrorCode(sortInfo, sorterInfo.getNoUploadError());
            }

            packetOffController.onPacketOffMessage(sortInfo);

            // 发送响应帧
            content[0] = 2;
            // The reply is the received buffer with only its first two bytes overwritten, sent
            // back on the same channel. If the controller throws, no reply is sent.
            content[1] = 1;

            log.debug("[PacketOffDecoder] 发送落格响应, carId={}, barcode={}", carId, sortInfo.getBarcode());
            ResponseTools.commitResponse(channel, content, false);
        } catch (Exception ex) {
            // 解包失败或其它异常
            log.error( "Catch an exception in PacketOffDecode:" + ex.getMessage());
        } finally {
            // Runs both on success and after any exception in the try block, so a failed parse or
            // controller call still consumes the carrier's record.
            sortInfoService.removeSortInfo(carId);
        }
    }
}
