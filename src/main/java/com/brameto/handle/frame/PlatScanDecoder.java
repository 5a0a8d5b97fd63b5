/*
 * Handles a scan reported by an induction station. It parses the station number, mode, barcode and
 * PLC-ID, asks the sorter service to build a SortInfo from a PacketScanInfo, and passes that
 * result to the scan controller. No reply frame is sent, and a frame for an unknown station is
 * dropped without a log entry.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.controllers.PlatScanController;
import com.brameto.services.SorterService;
import com.brameto.services.beans.PacketScanInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetDecoder(managerNames = "frameByteServiceManager")
@RequiredArgsConstructor
public class PlatScanDecoder extends BaseDecoder {

    private final static Logger log = LoggerFactory.getLogger(PlatScanDecoder.class);

    private final SorterService sorterService;
    private final PlatScanController platScanController;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 5;
    }

    @Override
    public void doDecode(Channel channel, byte[] message) {
        try {
            int n = SortCommonDefines.POSITION_BEGIN;
            int platIdBinary = message[n]; // 月台号
            String platId = String.valueOf(platIdBinary);
            n++;
            int modeBinary = message[n]; // 供件台工作模式
            String mode = String.valueOf(modeBinary);

            n++;
            // Unlike the packet-on frame, a zero length here yields an empty barcode rather than
            // "NoRead".
            int barcodeLen = message[n]; // 条码长度
            n++;
            // 条码
            String barcode = new String(message, n, barcodeLen, StandardCharsets.UTF_8);
            n += barcodeLen;
            // PLC-ID
            int plcIdLen = message[n];
            n++;
            // Parsing stops at the PLC-ID, and any later bytes are ignored. A negative or
            // out-of-range length throws, and the error is only logged.
            String plcId = new String(message, n, plcIdLen, StandardCharsets.UTF_8);

            SorterInfo plat = sorterService.getSorterById(platId);
            if (plat != null) {
                // scanMode, scanType and workerNo are fixed for every frame. The controller
                // receives whatever handleScannedCommand returns, without a check.
                SortInfo info = sorterService.handleScannedCommand(PacketScanInfo.builder()
                    .sorterId(platId) // 分捡机号
                    .sorterMode(mode) // 分捡机模式
                    .barcode(barcode) // 条码
                    .plcId(plcId) // PLC-ID
                    .scanMode("PLC") // 扫码模式
                    .scanType("AUTO") // 扫码方式
                    .workerNo("plat") // 分捡员工号
                    .scanTime(new Date()).build());
                platScanController.onPlatScanMessage(info);
            }
        } catch (Exception ex) {
            // 解包失败或其它异常
            log.error( "Plat scanned decode catch exception : " + ex.getMessage());
        }
    }

}
