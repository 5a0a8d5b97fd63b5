/*
 * Keeps in-memory sort records keyed by car id, gives each new record a UUID-based sorting id, and
 * sets a record's slots once its server error code is known. Error codes other than success and
 * multi-barcode replace the slots with those from SlotService.getTrashSlots. Success and
 * multi-barcode keep their slots and get a serial shared by every record with the same slot
 * combination. requestSortInfo first settles the upload flag from earlier packet-off records for
 * the barcode, then runs the web sort command and logs a GET_SLOTS event with the fields gathered
 * so far. The maps and the serial counter last as long as the service and are shared across
 * threads.
 */
package com.brameto.services;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.brameto.common.command.CommandExecutor;
import com.brameto.common.command.RC;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.services.params.SortConfig;
import com.brameto.task.ExpiredTask;
import com.brameto.web.client.WebSortInfoCmd;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class SortInfoService {
    private static final Logger log = LoggerFactory.getLogger(SortInfoService.class);

    /**
     * Current sort records, keyed by the car id passed to addSortInfo; a later record for the same
     * car replaces the earlier one.
     */
    @Getter
    private final ConcurrentHashMap<String, SortInfo> sortInfos = new ConcurrentHashMap<>();

    /**
     * Unbounded queue, so the offer in offerSortInfoDataToQueue always succeeds without blocking.
     */
    @Getter
    private final BlockingQueue<SortInfo> failedQueue = new LinkedBlockingQueue<>();
    /**
     * Maps a sorted, comma-joined slot combination such as "3,12" to its serial; entries are never
     * removed here, so a combination keeps its serial while the service lives.
     */
    private final ConcurrentHashMap<String, Integer> roadSlots = new ConcurrentHashMap<>();
    /**
     * Last serial handed out; it starts at 0, so the first combination seen gets 1.
     */
    private final AtomicInteger roadSlotSerial = new AtomicInteger(0);

    @Resource
    private SlotService slotService;

    @Resource
    private SortConfig sortConfig;

    @Resource
    private ITtPacketOffInfoService packetOffInfoService;

    @Resource
    private ExpiredTask expiredTask;

    @Resource
    @Lazy
    private PacketEventLogService packetEventLogService;

    private SortInfoService() {}

    public void addSortInfo(SortInfo sortInfo) {
        if(sortInfo == null) {
            return;
        }
        String carId = sortInfo.getCarId();
        if (null != carId) {
            // Looks the car id up through getSortInfo, which lower-cases it, while the put below
            // stores the id unchanged; a record found here is only logged before being replaced.
            SortInfo sortInfoBefore = getSortInfo(carId);
            if (null != sortInfoBefore) {
                log.debug("[SortInfoService] Found existing SortInfo before adding new one, carId={}, barcode={}, existingBarcode={}",
                    carId, sortInfo.getBarcode(), sortInfoBefore.getBarcode());
            }
        }
        sortInfos.put(carId,sortInfo);
    }

    public SortInfo createSortInfo() {
        SortInfo sortInfo = new SortInfo();
        sortInfo.setSortingId(createSortingId());
        sortInfo.setCurrentTime(System.currentTimeMillis());
        return sortInfo;
    }

    /**
     * Lower-cases the key before lookup, so it finds only entries stored under a lower-case key; a
     * null key throws NullPointerException.
     */
    public SortInfo getSortInfo(String key) {
        return sortInfos.get(key.toLowerCase());
    }

    public int getSortInfoCount(){
        return sortInfos.size();
    }
    /**
     * Unlike getSortInfo, this checks the key exactly as given.
     */
    public boolean containsSortInfo(String key) {
        return sortInfos.containsKey(key);
    }

    public void handleSortInfoResult(SortInfo sortInfo) {
        int errorCode = sortInfo.getErrorCodeSVR();
        // 根据错误码设置格口
        if(errorCode != SortCommonDefines.ERROR_CODE_0_SUCCESS && errorCode != SortCommonDefines.ERROR_CODE_4_MULTI_BARCODE){
            // Slots already on the record are dropped first; if SlotService returns null the list
            // stays empty.
            sortInfo.getSlotsList().clear();
            List<Integer> slots = slotService.getTrashSlots(errorCode, sortInfo.getSorterId());
            if(slots != null){
                sortInfo.getSlotsList().addAll(slots);
            }
        }else{
            createSiteCodeValue(sortInfo);
        }
    }

    public void removeSortInfo(String key) {
        sortInfos.remove(key);
    }

    /**
     * Random UUID text, a dash, then the current time in milliseconds.
     */
    private String createSortingId() {
        UUID uuid = UUID.randomUUID();
        String timeInfo = String.valueOf(System.currentTimeMillis());
        return uuid + "-" + timeInfo;
    }

    public void restore(SortInfo sortInfo) {
        log.debug("[SortInfoService] Restore packet off again, barcode={}", sortInfo.getBarcode());
        packetOffInfoService.saveBySortInfo(sortInfo);
    }

    /**
     * Null is skipped because LinkedBlockingQueue rejects null elements with NullPointerException.
     */
    public void offerSortInfoDataToQueue(SortInfo sortInfo) {
        if(sortInfo == null) {
            return;
        }
        failedQueue.offer(sortInfo);
    }

    public void requestSortInfo(SortInfo sortInfo) {
        log.info("[SortInfoService] Request sort info, carId={}, barcode={}", sortInfo.getCarId(), sortInfo.getBarcode());
        
        // 解析 carId
        Integer carIdInt = null;
        // A missing, empty or non-numeric car id leaves carIdInt null; it only feeds the event
        // log, so the request still goes ahead.
        try {
            if(sortInfo.getCarId() != null && !sortInfo.getCarId().isEmpty()) {
                carIdInt = Integer.parseInt(sortInfo.getCarId());
            }
        } catch(Exception e) {
            log.warn("[SortInfoService] Failed to parse carId to integer, carId={}, error={}", 
                sortInfo.getCarId(), e.getMessage());
        }
        
        // Runs before the command so the upload flag is already set on the record that is sent and
        // logged below.
        doSetUploadFlag(sortInfo);
        RC res = CommandExecutor.executorCommand(WebSortInfoCmd.NAME, sortInfo, true);
        
        // 事件结束记录（请求返回后）
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("slots", sortInfo.getSlotsList());
        extraInfo.put("slotsCount", sortInfo.getSlotsList() != null ? sortInfo.getSlotsList().size() : 0);
        extraInfo.put("errorCode", sortInfo.getErrorCodeSVR());
        // 添加上下文信息：已获得的字段数据
        extraInfo.put("scanTime", sortInfo.getPacketScanTime());
        extraInfo.put("packetOnTime", sortInfo.getPacketOnTime());
        extraInfo.put("workerNo", sortInfo.getWorkerNo());
        extraInfo.put("scanMode", sortInfo.getScanMode());
        extraInfo.put("scanType", sortInfo.getScanType());
        extraInfo.put("complementType", sortInfo.getComplementType());
        extraInfo.put("roadSlot", sortInfo.getRoadSlot());
        extraInfo.put("roadSlotName", sortInfo.getRoadSlotName());
        extraInfo.put("obr", sortInfo.getObr());
        extraInfo.put("length", sortInfo.getLength());
        extraInfo.put("width", sortInfo.getWidth());
        extraInfo.put("height", sortInfo.getHeight());
        extraInfo.put("volume", sortInfo.getVolume());
        extraInfo.put("weight", sortInfo.getWeight());
        extraInfo.put("sortMode", sortInfo.getSortMode());
        extraInfo.put("uploadFlag", sortInfo.getUploadFlag());
        extraInfo.put("uploadNum", sortInfo.getUploadNum());
        packetEventLogService.logEvent(
            sortInfo.getBarcode(),
            "GET_SLOTS",
            "获取格口信息",
            sortInfo.getSorterId(),
            carIdInt,
            sortInfo.getPlcId(),
            extraInfo);
        
        // The event above is logged whatever the outcome; a failed command is only logged here,
        // not retried or thrown.
        if(!res.success) {
            log.error("[SortInfoService] Failed to request sort info, barcode={}, errorCode={}", 
                sortInfo.getBarcode(), sortInfo.getErrorCodeSVR());
        }
    }


    public void doSetUploadFlag(SortInfo sortInfo){
        // When repeat upload is allowed the flag is left untouched.
        if(sortConfig.isRepeatUpload()) {
            return;
        }
        List<TtPacketOffInfo> packetOffInfos = packetOffInfoService.listPacketByBarcode(sortInfo.getBarcode());
        if(CollectionUtil.isNotEmpty(packetOffInfos)){
            // A barcode that already has packet-off records is also handed to the expired task
            // queue.
            expiredTask.offerPacketExpiredToQueue(sortInfo);
            // Only records with PLC error 0 count: a blank or "none" box code sets only-pack and
            // the loop goes on, a real box code sets no-upload and stops; e.g. records with box
            // codes none then B1 end as no-upload, while a single B1 record with PLC error 2
            // leaves the flag unchanged.
            for(TtPacketOffInfo info : packetOffInfos){
                if(info.getErrorCodePlc() == 0){
                    if(StrUtil.isBlank(info.getBoxCode()) || info.getBoxCode().equals("none")){
                        sortInfo.setUploadFlag(SortCommonDefines.UPLOAD_ONLY_PACK_FLAG);
                    }else{
                        sortInfo.setUploadFlag(SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG);
                        break;
                    }
                }
            }
        }
    }

    public void doSetNoUploadByErrorCode(SortInfo sortInfo,List<String> ruleList){
        // 已设为不上报则不再设置
        if(sortInfo.getUploadFlag() == SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG){
            return;
        }
        if(CollectionUtil.isEmpty(ruleList)) return;
        for(String ruleStr : ruleList){
            String errorCode;
            double uploadRate;
            // A rule is "code" or "code:rate", and a bare code means rate 1.0; a rate that is not
            // a number throws NumberFormatException to the caller.
            if(ruleStr.contains(":")){
                String[] rules = ruleStr.split(":");
                errorCode = rules[0];
                uploadRate = Double.parseDouble(rules[1]);
            }else{
                errorCode = ruleStr;
                uploadRate = 1.0;
            }
            // Codes are compared as text, so "05" does not match PLC error 5; the first rule with
            // a matching code decides, and the loop stops even when the draw misses.
            if(errorCode.equals(String.valueOf(sortInfo.getErrorCodePLC()))){
                // randomInt(100) gives 0 to 99, so rate 0.3 sets no-upload for draws 0 to 29,
                // about 30 percent of parcels; 1.0 always does and 0 never does.
                if(RandomUtil.randomInt(100) <  uploadRate * 100){
                    sortInfo.setUploadFlag(SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG);
                }
                break;
            }
        }
    }

    /**
     * Sorts the slot list in place, then joins it with commas, so slots 3 and 12 give "3,12".
     */
    private void createSiteCodeValue(SortInfo sortInfo){
        List<Integer> slots = sortInfo.getSlotsList();
        Collections.sort(slots);
        String roadSlot = StrUtil.join(",",slots.toArray());
        // An empty slot list joins to an empty string, so no serial is set and roadSlotValue keeps
        // its earlier value.
        if(roadSlot == null|| roadSlot.isEmpty()) return;

        // 相同格口组合映射到同一个序号
        // computeIfAbsent is atomic, so two threads seeing a new combination at once share one serial.
        int roadSlotValue = roadSlots.computeIfAbsent(roadSlot, k -> roadSlotSerial.incrementAndGet());
        // E.g. the first combination "3,12" gets 1, a later "5" gets 2, and each further "3,12"
        // gets 1 again.
        sortInfo.setRoadSlotValue(roadSlotValue);
    }
}
