/*
 * Turns a plat scan message into a sort decision and replies with a SortResult map built by
 * createResponse. It checks the barcode, the plat, the worker's login plat stored in Redis by
 * PlatLoginService, and that the plat's sort queue is empty; each failure answers with
 * exceptionCode -1 and a message code. It then binds the channel and mail type to the SorterInfo,
 * passes a PacketScanInfo to SorterService.handleScannedCommand, logs a SCAN_PLAT event, hands the
 * SortInfo to PlatScanController, and replies with the slot list and elapsed seconds. After a
 * normal reply it forwards the barcode through SorterMonitorSystem. A blank barcode returns with
 * no reply at all.
 */
package com.brameto.handle.plat;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.controllers.PlatScanController;
import com.brameto.services.PacketEventLogService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.PacketScanInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.wbapi.udp.SorterMonitorSystem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 供件台扫描相关的JSON服务
 * 处理供件台扫描客户端的请求并返回响应信息
 *
 * @see BaseJsonService 基础JSON服务抽象类，提供了JSON消息处理的基本框架
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
@RequiredArgsConstructor
public class PlatScanJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(PlatScanJsonService.class);

    /**
     * 供件台服务类，用于管理供件台设备信息和状态
     */
    private final SorterService sorterService;

    /**
     * 供件台扫描控制器，处理供件台扫描的核心业务逻辑
     */
    private final PlatScanController platScanController;
    /**
     * Read-only here, under platIdUser:<workerNumber> keys.
     */
    private final RedisTemplate redisTemplate;
    private final SorterMonitorSystem sorterMonitorSystem;

    /**
     * 事件日志服务（懒加载）
     */
    @Autowired
    @Lazy
    private PacketEventLogService packetEventLogService;

    /**
     * 判断是否需要记录日志
     *
     * @return 返回true表示需要记录日志
     */
    @Override
    public boolean isLog() {
        return true;
    }

    /**
     * 获取服务名称
     *
     * @return 返回服务名称"PlatScanned"
     */
    @Override
    public String getName() {
        return "PlatScanned";
    }

    /**
     * 处理供件台扫描请求的核心方法
     *
     * @param channel    服务端的通道上下文
     * @param content    请求的数据内容，已经转换为 Map<String, Object> 类型
     * @param routeKey   路由键
     */
    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        // Declared outside the try so the catch can echo it. It stays empty if reading the barcode
        // itself fails.
        String barcode = "";
        try {
            // Taken before parsing, so the reported time covers validation, scan handling and
            // event logging.
            long startTime = System.currentTimeMillis();
            // 解析请求数据
            Map<String, Object> platScanContentMap = (Map<String, Object>) content;

            // 提取并验证请求中的条码
            barcode = platScanContentMap.get("barcode").toString();
            // The client receives no reply for a blank barcode.
            if (StrUtil.isBlank(barcode)) {
                return;
            }


            // workerNumber, platId, weight, uuid and volume must all be present. A missing key
            // throws and is answered with SmServiceError.
            String workerNumber = platScanContentMap.get("workerNumber").toString();
            // 提取供件台ID
            String platId = platScanContentMap.get("platId").toString();
            String  weight = platScanContentMap.get("weight").toString();
            String  uuid = platScanContentMap.get("uuid").toString();
            // Length, width and height are always sent as "0", both in the scan info and in the
            // event log.
            String  length  = "0";
            String  width ="0";
            String  height = "0";
            String  volume  = platScanContentMap.get("volume").toString();
            // 根据供件台ID获取SorterInfo对象
            SorterInfo sorterInfo = sorterService.getSorterById(platId);
            // 验证供件台是否存在且配置正确
            if (sorterInfo == null) {
                log.warn("[PlatScanJsonService] 供件台未找到, platId={}, barcode={}", platId, barcode);
                renderJson(channel, createResponse("错误", "", "0", barcode, -1, "SmPlatNotFindError", null));
                return;
            }
            if (null == sorterInfo.getSorterId()) {
                log.warn("[PlatScanJsonService] 供件台配置异常, platId={}, barcode={}", platId, barcode);
                renderJson(channel, createResponse("错误", "", "0", barcode, -1, "SmPlatConfigError", null));
                return;
            }

            //校验用户是否已登录到平台
            Object redisPlatId = redisTemplate.opsForValue().get("platIdUser:" + workerNumber);
            // Passes when Redis has no entry for the worker, so only a recorded, different plat
            // blocks the scan. For example, a stored 3 against a request for 5 is rejected, with 3
            // appended to the message. The comparison uses the raw request platId.
            if (null != redisPlatId && (!platId.equals(String.valueOf(redisPlatId)))) {
                log.warn("[PlatScanJsonService] 用户登录状态异常, platId={}, workerNo={}, redisPlatId={}, barcode={}",
                    platId, workerNumber, redisPlatId, barcode);
                renderJson(channel, createResponse("错误", "Пожалуйста, войдите заново",
                        "0", barcode, -1, "Пожалуйста, войдите\n заново" + redisPlatId, null));
                return;
            }

            // 检查供件台队列是否为空
            if (!sorterInfo.getSortInfoQueue().isEmpty()) {
                log.warn("[PlatScanJsonService] 供件台队列非空, platId={}, barcode={}, queueSize={}",
                    platId, barcode, sorterInfo.getSortInfoQueue().size());
                renderJson(channel, createResponse("错误", "", "0", barcode, -1, "SmPlatBindingError", null));
                return;
            }
            // From here on platId is the sorter's internal id. It is used for scan handling and
            // the event log, while the later barcode forward still uses the raw request value.
            platId = sorterInfo.getSorterId();
            log.debug("[PlatScanJsonService] 供件台ID转换, clientSorterId={}, sorterId={}",
                sorterInfo.getClientSorterId(), sorterInfo.getSorterId());

            // 设置供件台的通道信息和邮件类型
            sorterInfo.setChannel(channel);
            // Updated only when the key is present; otherwise the SorterInfo keeps its previous
            // mail type.
            if (platScanContentMap.containsKey("mailType")) {
                sorterInfo.setMailType(platScanContentMap.getOrDefault("mailType", "").toString());
            }

            // 处理扫描命令并获取处理结果
            SortInfo platScanSortInfo = sorterService.handleScannedCommand(PacketScanInfo.builder()
                    .sorterId(platId)
                    .sorterMode("0")
                    .barcode(barcode)
                    .plcId("PLAT-SCANNED")
                    .scanMode("PLAT")
                    .scanType("AUTO")
                    .complementType("autoScan")
                    .workerNo(workerNumber)
                    .scanTime(new Date())
                    .length(length)
                    .width(width)
                    .height(height)
                    .imgUuid(uuid)
                    .volume(volume)
                    .weight(weight)
                    .build());

            // 记录扫描事件日志
            Map<String, Object> scanData = new HashMap<>();
            scanData.put("workerNo", workerNumber);
            scanData.put("weight", weight);
            scanData.put("volume", volume);
            scanData.put("length", length);
            scanData.put("width", width);
            scanData.put("height", height);
            scanData.put("uuid", uuid);
            scanData.put("mailType", platScanContentMap.containsKey("mailType") ?
                    platScanContentMap.get("mailType").toString() : null);
            scanData.put("startTime", startTime);
            // Read after handleScannedCommand, so it shows the queue size after this scan was
            // processed.
            scanData.put("queueSize", sorterInfo.getSortInfoQueue().size());
            packetEventLogService.logEvent(barcode, "SCAN_PLAT", "上件扫描", platId, null, "PLAT-SCANNED", scanData);

            // 发送扫描消息
            platScanController.onPlatScanMessage(platScanSortInfo);


            // Checked only after the event log and the controller call, so both also run when the
            // result is null.
            if (platScanSortInfo == null) {
                log.error("[PlatScanJsonService] 处理扫描命令失败, platId={}, barcode={}", platId, barcode);
                renderJson(channel, createResponse("错误", "", "0", barcode, -1, "SmDataParseError", null));
                return;
            }
            // A slot list holding 12 and 15 becomes "12,15".
            String slots = StrUtil.join(",", platScanSortInfo.getSlotsList());

            // 封装响应信息
            long endTime = System.currentTimeMillis();
            long millis = endTime - startTime;
            // Dividing by 1000 always terminates, so the exact divide cannot throw. For example,
            // 1234 ms gives 1.234, which rounds up to 1.24.
            BigDecimal loadSec = BigDecimal.valueOf(millis).divide(new BigDecimal(1000))
                    .setScale(2, RoundingMode.CEILING);


            // Error code 10 gets a rejection reply, then the SorterInfo is reset and the barcode
            // forward is skipped.
            if (platScanSortInfo.getErrorCodeSVR() == SortCommonDefines.ERROR_CODE_10_POST_OTHER_ERROR) {
                log.warn("[PlatScanJsonService] 请求格口信息错误码10, barcode={}", barcode);
                renderJson(channel, createResponse("Аномалия:" + barcode, "Аномалия: " + barcode, "0", barcode, -1, "Продолжение \n не разрешено", loadSec.doubleValue()));
                sorterInfo.resetSelf();
                return;
            }

            // roadSlotName goes in as sortModel and errorCodeSVR as exceptionCode, so any other
            // server code is still sent with SmSuccess.
            renderJson(channel, createResponse(platScanSortInfo.getRoadSlotName(), slots, "0", barcode, platScanSortInfo.getErrorCodeSVR(), "SmSuccess", loadSec.doubleValue()));
            try {
                // Runs after the reply has been sent, so a failure here is only logged.
                sorterMonitorSystem.sendBarCodeToSap(barcode, String.valueOf(platScanContentMap.get("platId")), 1);
            } catch (Exception e) {
                log.error("sendBarCodeToSap error: " + e.getMessage());
            }
        }catch (Exception exception){
            log.error(exception.getMessage());
            // Answers with SmServiceError and whatever barcode was read before the failure.
            renderJson(channel,createResponse("错误","","0",barcode,-1,"SmServiceError",null));
            log.error("Plat sort json service error " + exception.getMessage());
        }
    }

    /**
     * Checks the timing arithmetic on its own. It sleeps at least 1234 ms, so it prints at least
     * 1.24.
     */
    public static void main(String[] args) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        Thread.sleep(1234L);
        long endTime = System.currentTimeMillis();
        long millis = endTime - startTime;
        BigDecimal loadSec = BigDecimal.valueOf(millis).divide(new BigDecimal(1000))
                .setScale(2, RoundingMode.CEILING);
        System.out.println(loadSec);
    }

    /**
     * 创建响应消息
     *
     * @param sortModel 排序模式
     * @param factualSlot 实际槽位
     * @param isNeedVideo 是否需要视频
     * @param barcode 条码
     * @param errorCode 错误码
     * @param msg 消息内容
     * @param loadSec 耗时（秒）
     * @return 响应消息Map
     */
    private Map<String, Object> createResponse(String sortModel, String factualSlot, String isNeedVideo,
                                               String barcode, int errorCode, String msg, Double loadSec) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("ServiceName", "SortResult");
        resultMap.put("sortModel", sortModel);
        resultMap.put("factualSlot", factualSlot);
        resultMap.put("isNeedVideo", isNeedVideo);
        resultMap.put("barcode", barcode);
        resultMap.put("exceptionCode", errorCode);
        resultMap.put("msg", msg);
        // A null loadSec, as passed by the error replies, yields the text nulls; 1.24 yields
        // 1.24s.
        resultMap.put("des", loadSec + "s");
        log.debug("[PlatScanJsonService] 格口信息响应, response={}", resultMap);
        return resultMap;
    }
}
