/*
 * Handles the frame reporting a parcel loaded onto a carrier at an induction station. It parses
 * the carrier number, station number, station mode, optional barcode, PLC-ID and raw weight, and
 * converts the weight with the station's ratio. It then logs a PLC_PACKET_ON event and passes a
 * PacketOnInfo to the packet-on controller. Finally it sends a PlatBinding result map to the
 * station's stored channel and echoes the frame back to the sender.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.controllers.PacketOnController;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.SortInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.PacketOnInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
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
public class PacketOnDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(PacketOnDecoder.class);

    private final PacketOnController packetOnController;
    private final SorterService sorterService;
    private final SortInfoService sortInfoService;

    @Autowired
    @Lazy
    private PacketEventLogService packetEventLogService;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 3;
    }

    @Override
    public void doDecode(Channel channel, byte[] content) {
        try {
            int n = SortCommonDefines.POSITION_BEGIN;
            // 载车号(2个字节)
            int carIdValue = FrameUtil.getUnsignedShortBigEndian(n, content);
            String carId = String.valueOf(carIdValue);
            n += 2;

            // 月台号
            int platIdBinary = content[n];
            // Station number, mode and both lengths are single signed bytes, so values above 0x7F
            // become negative; that is why the log also prints the masked hex form.
            String platId = String.valueOf(platIdBinary);

            log.info("[PacketOnDecoder] Parsing platId: byte value={} (0x{}), platId={}, carId={}, position={}",
                platIdBinary, Integer.toHexString(platIdBinary & 0xFF), platId, carId, n);
            n++;

            // 供件台工作模式
            int modeBinary = content[n];
            String mode = String.valueOf(modeBinary);
            n++;

            // 条码长度
            int barcodeLen = content[n];
            n++;

            // A zero barcode length yields the literal "NoRead" and consumes no bytes, so the
            // PLC-ID length byte follows immediately. The weight is the unsigned big-endian pair
            // right after the PLC-ID.
            String barcode = "NoRead";
            if (barcodeLen != 0) {
                // 条码
                barcode = new String(content, n, barcodeLen, StandardCharsets.UTF_8);
                n += barcodeLen;
            }

            int plcIdLen = content[n];
            n++;
            // PLC-ID
            String plcId = new String(content, n, plcIdLen, StandardCharsets.UTF_8);
            n += plcIdLen;
            // 重量
            int weightValue = FrameUtil.getUnsignedShortBigEndian(n, content);

            // The station is looked up by the decimal text of the signed station byte. If it is
            // unknown, handling ends after parsing with no event, no controller call and no reply.
            SorterInfo sorterInfo = sorterService.getSorterById(platId);
            log.info("[PacketOnDecoder] 解析PLC灰度仪回复, carId={}, platId={}, mode={}, barcode={}",
                carId, platId, mode, barcode);

            if (sorterInfo == null) {
                log.error("[PacketOnDecoder] Sorter not found, platId={}, carId={}, barcode={}",
                    platId, carId, barcode);
                return;
            }

            DecimalFormat df = new DecimalFormat("#0.00");
            // The raw value times the station's ratio is rounded to two decimals with at least one
            // integer digit: 1250 with ratio 0.01 gives "12.50", and 5 with ratio 0.01 gives
            // "0.05".
            String weight = df.format(weightValue * sorterInfo.getWeightRatio());

            // 记录上件流程事件
            Map<String, Object> extraInfo = new HashMap<>();
            extraInfo.put("weight", weight);
            extraInfo.put("mode", mode);
            extraInfo.put("weightValue", weightValue);
            extraInfo.put("weightRatio", sorterInfo.getWeightRatio());
            extraInfo.put("carIdValue", carIdValue);
            extraInfo.put("platIdBinary", platIdBinary);
            extraInfo.put("modeBinary", modeBinary);
            extraInfo.put("barcodeLen", barcodeLen);
            extraInfo.put("plcIdLen", plcIdLen);
            // carId is the decimal text of an unsigned short, so parsing it back to an int cannot
            // fail here.
            packetEventLogService.logEvent(barcode, "PLC_PACKET_ON", "PLC灰度仪回复(01 02 03)",
                    platId, Integer.parseInt(carId), plcId, extraInfo);

            // workerNo is fixed to "plc" for every frame, and packetOnTime is the moment of
            // decoding, not a time carried in the frame.
            packetOnController.onPacketOnMessage(PacketOnInfo.builder()
                .carId(carId) // 载车号
                .sorterId(platId) // 供件台号
                .sorterMode(mode) // 供件台工作模式
                .workerNo("plc") // 分捡员工号
                .plcId(plcId) // PLC-ID
                .barcode(barcode) // 条码
                .weight(weight) // 重量
                .packetOnTime(new Date()).build());


            // Two replies go out in this order: the map to the station's stored channel, then the
            // frame echo to the channel that sent it. If the first throws, the second is skipped.
            Map<String, Object> response = new HashMap<>();
            response.put("ServiceName", "PlatBinding");
            response.put("result", "true");
            ResponseTools.commitResponse(sorterInfo.getChannel(), response, false);

            // 发送响应报文
            content[0] = 2;
            content[1] = 1;
            ResponseTools.commitResponse(channel, content, false);
        } catch (Exception ex) {
            log.error("PacketOn decoder error : exception info : " + ex.getMessage());
        }
    }

}
