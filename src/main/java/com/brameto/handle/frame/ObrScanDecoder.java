/*
 * Decodes service-0x06 OBR scan frames into the SortInfo kept for a car. A running offset reads
 * the frame field by field: car id, car and trigger status, OBR flag, a length-prefixed barcode
 * list, a length-prefixed PLC id, turn count and sorter id. Five fixed-width numeric text fields
 * follow for size and weight. The barcode already on the car is kept as platBarcode and compared
 * with the OBR reads, which decides whether the record is handed to ObrScanController. Scan and
 * noread events are written through PacketEventLogService.
 */
package com.brameto.handle.frame;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.controllers.ObrScanController;
import com.brameto.services.BarcodeService;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.SortInfoService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortCommonDefines;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * ObrScan（服务号06）帧解码处理类
 * 负责处理OBR扫描请求信息的解析与处理
 */
@NetDecoder(managerNames = "frameByteServiceManager")
public class ObrScanDecoder extends BaseDecoder {

    private static final Logger log = LoggerFactory.getLogger(ObrScanDecoder.class);

    private final SortInfoService sortInfoService;
    private final BarcodeService barcodeService;
    private final MachineParams machineParams;
    private final ObrScanController obrScanController;

    @Autowired
    @Lazy
    private PacketEventLogService packetEventLogService;
    
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 0x06;
    }

    /**
     * OBR扫描数据处理
     * 根据扫描情况构建或更新投递数据
     *
     * @param baseChannel 通道
     * @param content  帧内容，从第4字节起为OBR扫描数据
     */
    @Override
    public void doDecode(Channel baseChannel, byte[] content) {
        try {
            // Each read below advances position by exactly the bytes it consumes. The order of
            // reads must therefore match the frame layout field for field.
            int position = SortCommonDefines.POSITION_BEGIN;
            // 解析车辆ID（2字节无符号短整型）
            int carIdInt = FrameUtil.getUnsignedShortBigEndian(position, content);
            String carIdStr = String.valueOf(carIdInt);
            position += 2;
            
            log.info("[ObrScanDecoder] OBR扫描请求, carId={}", carIdStr);

            // 解析车辆状态（1字节）
            int carStatus = content[position];
            position += 1;
            
            // Any car status other than 1 drops the frame before a SortInfo is looked up or
            // changed.
            if (carStatus != 1) {
                log.warn("[ObrScanDecoder] 车辆状态异常, carId={}, carStatus={}", carIdInt, carStatus);
                return;
            }

            // 解析触发器状态（1字节）
            int triggerStatus = content[position];
            position += 1;
            
            // A trigger status other than 1 likewise returns before any record is touched.
            if (triggerStatus != 1) {
                log.warn("[ObrScanDecoder] 触发器状态异常, carId={}, triggerStatus={}", carIdInt, triggerStatus);
                return;
            }

            // 构建投递信息
            String platBarcode = "";
            SortInfo sortInfo = sortInfoService.getSortInfo(carIdStr);
            // When no record exists, a new one is built and platBarcode stays empty. An empty
            // platBarcode always leads one of the later branches to set requestFlag.
            if (sortInfo == null) {
                sortInfo = sortInfoService.createSortInfo();
                sortInfo.setCarId(carIdStr);
                sortInfo.setScanMode("OBR");
                sortInfo.setScanType("AUTO");
            } else {
                // Keeps the barcode that was already on the car from the induction station, then
                // clears it so that only the OBR reads below fill it; a noread puts it back.
                platBarcode = sortInfo.getBarcode();
                sortInfo.setBarcode("");
                sortInfo.getBarcodeList().clear();
            }

            // 解析OBR状态（1字节）
            int obr = content[position];
            position += 1;
            
            // Only 1 and 2 are kept; any other byte, such as 0 or 3, is stored as 1.
            if (obr != 1 && obr != 2) {
                obr = 1;
            }
            sortInfo.setObr(obr);

            // 解析条码数量（1字节）
            int barcodeNumber = content[position];
            position += 1;

            // 解析条码列表
            String invalidBarcode = "InvalidCode";
            for (int i = 0; i < barcodeNumber; i++) {
                // 解析条码长度（1字节）
                int barcodeLen = content[position];
                position += 1;
                
                // 解析条码数据（UTF-8编码）
                String barcode = new String(content, position, barcodeLen, StandardCharsets.UTF_8);
                // Each valid read is appended to the list and also overwrites the barcode. Reads A
                // then B leave the list as [A, B] and the barcode as B.
                if (barcodeService.checkBarcodeValid(barcode)) {
                    sortInfo.setBarcode(barcode);
                    sortInfo.getBarcodeList().add(barcode);
                } else {
                    invalidBarcode = barcode;
                }
                // The offset moves past every barcode, valid or not, so the fields after the list
                // stay aligned.
                position += barcodeLen;
            }

            // 解析PLC ID长度（1字节）
            int plcIdLen = content[position];
            position += 1;
            
            // 解析PLC ID数据（UTF-8编码）
            byte[] plcIdBuffer = new byte[plcIdLen];
            System.arraycopy(content, position, plcIdBuffer, 0, plcIdLen);
            position += plcIdLen;
            
            String plcId = "NoDefine";
            try {
                plcId = new String(plcIdBuffer, StandardCharsets.UTF_8);
            } catch (Exception e) {
                plcId = "0000000000";
            }
            
            // 检测noread情况，PLC ID = "noread"
            if ("noread".equals(plcId)) {
                log.warn("[ObrScanDecoder] OBR扫描noread, barcode={}, carId={}, platBarcode={}", 
                    sortInfo.getBarcode(), carIdStr, platBarcode);
                // 记录noread事件
                Map<String, Object> extraInfo = new HashMap<>();
                extraInfo.put("isNoread", true);
                extraInfo.put("platBarcode", platBarcode);
                packetEventLogService.logEvent(
                    sortInfo.getBarcode(),
                    "OBR_SCAN",
                    "OBR扫描noread(01 02 06)",
                    sortInfo.getSorterId(),
                    Integer.valueOf(sortInfo.getCarId()),
                    sortInfo.getPlcId(),
                    extraInfo
                );
                // The car keeps its induction barcode, as when the OBR reads none.
                if (StrUtil.isNotBlank(platBarcode)) {
                    sortInfo.setBarcode(platBarcode);
                    sortInfo.getBarcodeList().add(platBarcode);
                }
                return;
            }
            sortInfo.setPlcId(plcId);

            // 解析转动圈数（1字节）
            int turnNumber = content[position];
            position += 1;
            // The turn count is stored as a signed byte value.
            sortInfo.setTurnNumber(turnNumber);

            log.debug("[ObrScanDecoder] OBR扫描解析, carId={}, barcode={}, barcodeList={}, plcId={}, obr={}, barcodeNumber={}, turnNumber={}, sorterId={}",
                carIdStr, sortInfo.getBarcode(), sortInfo.getBarcodeList(), plcId, obr, barcodeNumber, turnNumber, sortInfo.getSorterId());

            // 检查转动圈数
            if (turnNumber > machineParams.getMaxLoopCircles()) {
                log.warn("[ObrScanDecoder] 转动圈数超过最大值, carId={}, barcode={}, turnNumber={}, maxCircles={}", 
                    carIdStr, sortInfo.getBarcode(), turnNumber, machineParams.getMaxLoopCircles());
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_5_MAX_CIRCLE);
            }

            // 解析分拨机ID（1字节）
            int platId = content[position];
            position += 1;
            
            // A sorter byte of 0 keeps the record's existing sorterId, while any other value
            // replaces it, for example 3 becomes "3".
            if (platId != 0) {
                sortInfo.setSorterId(String.valueOf(platId));
            }
            
            boolean requestFlag = false;

            // 无条码
            if (sortInfo.getBarcodeList().isEmpty()) {
                // 记录OBR扫描到无条码的情况
                log.info("OBR carId:{} 没有读取到条码", carIdInt);
                
                if (StrUtil.isNotBlank(platBarcode)) {
                    log.debug("[ObrScanDecoder] 使用供件台条码, carId={}, platBarcode={}", carIdInt, platBarcode);
                    sortInfo.setBarcode(platBarcode);
                    sortInfo.getBarcodeList().add(platBarcode);
                } else {
                    log.debug("[ObrScanDecoder] 供件台条码为空, carId={}", carIdInt);
                    sortInfo.setBarcode("NoRead");
                    sortInfo.getBarcodeList().add("NoRead");
                    sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_3_NO_READ_BARCODE);
                    requestFlag = true;
                }
            } else if (!barcodeService.checkBarcodeListValid(sortInfo)) {
                log.debug("[ObrScanDecoder] 校验条码列表, carId={}", carIdInt);
                sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_4_MULTI_BARCODE);
                // A rejected list is reported as one comma-joined barcode, so [A, B] becomes "A,B"
                // with error code 4.
                sortInfo.setBarcode(StrUtil.join(",", sortInfo.getBarcodeList()));
                requestFlag = true;
            } else if (StrUtil.isNotBlank(platBarcode) && !platBarcode.equals(sortInfo.getBarcode())) {
                log.warn("[ObrScanDecoder] 条码不一致, carId={}, platBarcode={}, obrBarcode={}", 
                    carIdInt, platBarcode, sortInfo.getBarcode());
                // When the OBR read differs from the car's earlier barcode, every other car whose
                // barcode equals the new read is removed from the service.
                for (SortInfo temp : sortInfoService.getSortInfos().values()) {
                    if (temp.getBarcode().equals(sortInfo.getBarcode()) && temp != sortInfo) {
                        log.debug("[ObrScanDecoder] 查找匹配条码, carId={}, tempBarcode={}, currentBarcode={}", 
                            carIdInt, temp.getBarcode(), sortInfo.getBarcode());
                        sortInfoService.removeSortInfo(temp.getCarId());
                    }
                }
                requestFlag = true;
            } else if (StrUtil.isBlank(platBarcode)) {
                // A valid read on a car with no induction record is requested too.
                requestFlag = true;
            }

            // 解析长度（4字节）
            byte[] lengthBuffer = new byte[4];
            System.arraycopy(content, position, lengthBuffer, 0, 4);
            position += 4;
            String length;
            try {
                length = new String(lengthBuffer, StandardCharsets.UTF_8);
                length = String.valueOf(Double.parseDouble(length) / 10);
            } catch (Exception e) {
                length = "0";
            }

            // 解析宽度（4字节）
            byte[] widthBuffer = new byte[4];
            System.arraycopy(content, position, widthBuffer, 0, 4);
            position += 4;
            String width;
            try {
                width = new String(widthBuffer, StandardCharsets.UTF_8);
                width = String.valueOf(Double.parseDouble(width) / 10);
            } catch (Exception e) {
                width = "0";
            }

            // 解析高度（4字节）
            byte[] heightBuffer = new byte[4];
            System.arraycopy(content, position, heightBuffer, 0, 4);
            position += 4;
            String height;
            try {
                height = new String(heightBuffer, StandardCharsets.UTF_8);
                height = String.valueOf(Double.parseDouble(height) / 10);
            } catch (Exception e) {
                height = "0";
            }

            // 解析体积（8字节）
            byte[] volumeBuffer = new byte[8];
            System.arraycopy(content, position, volumeBuffer, 0, 8);
            position += 8;
            String volume;
            try {
                volume = new String(volumeBuffer, StandardCharsets.UTF_8);
                // Volume is eight bytes and is not divided: "00012345" gives "12345.0".
                volume = String.valueOf(Double.parseDouble(volume));
            } catch (Exception e) {
                volume = "0";
            }

            // 解析重量（4字节）
            byte[] weightBuffer = new byte[4];
            System.arraycopy(content, position, weightBuffer, 0, 4);
            position += 4;
            String weight;
            try {
                weight = new String(weightBuffer, StandardCharsets.UTF_8);
                weight = String.valueOf(Double.parseDouble(weight) / 10);
            } catch (Exception e) {
                weight = "0";
            }

            // 设置详细信息
            sortInfo.setLength(length);
            sortInfo.setWidth(width);
            sortInfo.setHeight(height);
            sortInfo.setVolume(volume);
            sortInfo.setWeight(weight);

            log.debug("[ObrScanDecoder] OBR扫描详细信息, carId={}, barcode={}, length={}, width={}, height={}, volume={}, weight={}, obr={}, plcId={}, turnNumber={}",
                carIdStr, sortInfo.getBarcode(), length, width, height, volume, weight, sortInfo.getObr(), sortInfo.getPlcId(), sortInfo.getTurnNumber());

            // 记录OBR扫描事件
            if (sortInfo.getBarcode() != null && !sortInfo.getBarcode().isEmpty()) {
                // 将carId转换为Integer（如果可以转换）
                Integer eventCarId = null;
                try {
                    if (sortInfo.getCarId() != null && !sortInfo.getCarId().isEmpty()) {
                        eventCarId = Integer.parseInt(sortInfo.getCarId());
                    }
                } catch (Exception e) {
                    // A carId that does not parse leaves eventCarId null, and the event is still
                    // logged.
                    log.warn("[ObrScanDecoder] Failed to parse carId to integer, carId={}, error={}", 
                        sortInfo.getCarId(), e.getMessage());
                }
                Map<String, Object> extraInfo = new HashMap<>();
                extraInfo.put("turnNumber", sortInfo.getTurnNumber());
                extraInfo.put("length", length);
                extraInfo.put("width", width);
                extraInfo.put("height", height);
                extraInfo.put("volume", volume);
                extraInfo.put("weight", weight);
                extraInfo.put("obr", sortInfo.getObr());
                extraInfo.put("carIdStr", carIdStr);
                extraInfo.put("platBarcode", platBarcode);
                extraInfo.put("barcodeList", sortInfo.getBarcodeList());
                extraInfo.put("barcodeListSize", sortInfo.getBarcodeList() != null ? sortInfo.getBarcodeList().size() : 0);
                extraInfo.put("barcodeNumber", barcodeNumber);
                extraInfo.put("platId", platId);
                // The error code recorded here reflects every check above, such as 3, 4 or 5.
                extraInfo.put("errorCodeSVR", sortInfo.getErrorCodeSVR());
                packetEventLogService.logEvent(
                    sortInfo.getBarcode(),
                    "OBR_SCAN",
                    "OBR扫描(01 02 06)",
                    sortInfo.getSorterId(),
                    eventCarId,
                    sortInfo.getPlcId(),
                    extraInfo
                );
            }

            // The NoRead, invalid-list, mismatch and no-induction-record cases go to the controller.
            // Otherwise the updated SortInfo is left in the service map.
            if (requestFlag) {
                // Only requested records reach the controller. All others stay updated in place in
                // the service with no further call.
                obrScanController.onSortInfoMessage(sortInfo);
            }
        } catch (Exception ex) {
            // A frame that is too short for any read lands here. Changes already made to sortInfo,
            // such as the cleared barcode, are not undone.
            ex.printStackTrace();
            log.error("[SortInfoDecoder.doDecode] Do decode sort info error : " + ex + "]");
        }
    }

    public ObrScanDecoder(final SortInfoService sortInfoService, final BarcodeService barcodeService, final MachineParams machineParams, final ObrScanController obrScanController) {
        this.sortInfoService = sortInfoService;
        this.barcodeService = barcodeService;
        this.machineParams = machineParams;
        this.obrScanController = obrScanController;
    }
}
