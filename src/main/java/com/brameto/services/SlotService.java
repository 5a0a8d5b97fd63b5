/*
 * Keeps an in-memory slot table and a trash (reject) slot table, both loaded from the database,
 * and packs slots. Packing saves a box record, uploads it through a remote command and records the
 * outcome. init must run first, and it loads slots before trash slots because trash registration
 * looks ids up in the slot table. Soft lock frames, unlock frames and trash-slot lists are
 * broadcast as byte frames to every frame-server client. Box records that fail to save are copied
 * into failedQueue, which is read through getFailedQueue.
 */
package com.brameto.services;

import cn.hutool.core.collection.CollectionUtil;

import com.brameto.common.command.CommandExecutor;
import com.brameto.common.command.RC;
import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.utils.ByteUtil;
import com.brameto.common.util.CommonUtil;
import com.brameto.common.util.TimeUtil;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.databases.entity.TtSlotConfig;
import com.brameto.databases.entity.TtTrashSlots;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.databases.service.ITtSlotConfigService;
import com.brameto.databases.service.ITtSlotPackInfoService;
import com.brameto.databases.service.ITtTrashSlotsService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.TrashSlotsInfo;
import com.brameto.services.msg.FrameMsgService;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.web.client.WebPackSlotCmd;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SlotService {

    private static final Logger log = LoggerFactory.getLogger(SlotService.class);

    /**
     * Keyed by slotId exactly as stored in the config table. getSlotInfo lowercases its key, so a
     * lookup only matches ids stored in lower case; numeric ids are unaffected.
     */
    private final ConcurrentHashMap<String, SlotInfo> slotInfoList;

    /**
     * Unbounded, so offer always succeeds. It holds copies of slots whose pack record failed to
     * save.
     */
    private final BlockingQueue<SlotInfo> failedQueue;

    private final TrashSlotsInfo trashSlotsInfo;

    @Resource
    private ITtSlotConfigService slotConfigService;
    @Resource
    private ITtTrashSlotsService trashSlotsService;
    @Resource
    private ITtSlotPackInfoService slotPackInfoService;
    @Resource
    private ITtPacketOffInfoService packetOffInfoService;

    /**
     * A slot counts as trash only if it is both configured and listed as trash, because
     * registration skips ids that are missing from slotInfoList.
     */
    public boolean checkSlotIsTrash(String slotId) {
        return trashSlotsInfo.getTrashSlotList().containsKey(slotId);
    }

    public SlotInfo getSlotInfo(String key) {
        // A null key throws NullPointerException here.
        return slotInfoList.get(key.toLowerCase());
    }

    public int getSlotInfoCount() {
        return slotInfoList.size();
    }

    public List<SlotInfo> getSlotInfoList() {
        // The list is a copy, but it holds the live SlotInfo objects, so changes made to them show
        // in the map.
        return new ArrayList<>(slotInfoList.values());
    }

    /**
     * A sorter-specific list for the error code wins. Otherwise the type-wide list is returned, or
     * null when the code has none. For example, errorCode 3 with sorter "A" returns the "A" list
     * even when a type-wide list for 3 also exists.
     */
    public List<Integer> getTrashSlots(int errorCode, String sorterId) {
        Map<Integer, Map<String, List<Integer>>> errorInfo = trashSlotsInfo.getTrashSLotListByTypeSorter();
        if (errorInfo.containsKey(errorCode)) {
            Map<String, List<Integer>> sorterInfo = errorInfo.get(errorCode);
            if (sorterInfo.containsKey(sorterId)) {
                return sorterInfo.get(sorterId);
            }
        }
        return trashSlotsInfo.getTrashSlotListByType().getOrDefault(errorCode, null);
    }


    /**
     * Slots are loaded first because initTrashSlots ends with registerTrashSlot, which resolves
     * ids against slotInfoList. If initSlotInfos throws, trash slots are not loaded at all, and
     * the error is only logged.
     */
    public void init() {
        try {
            initSlotInfos();
            initTrashSlots();
        } catch (Exception ex) {
            log.error("Init slot info  error: " + ex);
        }
    }


    public void offerSlotInfoDataToQueue(SlotInfo slotInfo) {
        try {
            // A separate object filled by cloneFrom is queued, not the live slot. Later changes to
            // the live slot are therefore not made through this reference.
            SlotInfo newSlotInfo = SlotInfo.builder().build();
            newSlotInfo.cloneFrom(slotInfo);
            this.failedQueue.offer(newSlotInfo);
        } catch (Exception e) {
            log.error("offer slot info to restore: " + e.getMessage());
        }
    }

    public void registerTrashSlot() {
        // The type-wide lists and every per-sorter list all feed the same id-keyed map, so a slot
        // listed several times is registered once.
        for (List<Integer> slotValue : trashSlotsInfo.getTrashSlotListByType().values()) {
            addToTrashSlotList(slotValue);
        }

        for (Map<String, List<Integer>> sorterValue : trashSlotsInfo.getTrashSLotListByTypeSorter().values()) {
            for (List<Integer> slotValue : sorterValue.values()) {
                addToTrashSlotList(slotValue);
            }
        }
    }

    private void addToTrashSlotList(List<Integer> slots) {
        if (slots != null) {
            Map<String, SlotInfo> trashSlotInfos = trashSlotsInfo.getTrashSlotList();
            for (Integer slot : slots) {
                String slotId = String.valueOf(slot);
                // Ids that are already registered are skipped, so the first SlotInfo stays in
                // place.
                if (trashSlotInfos.containsKey(slotId)) {
                    continue;
                }
                // Integer ids become String keys to match slotInfoList; for example, 12 becomes
                // "12". Ids with no configured slot are left out.
                SlotInfo slotInfo = slotInfoList.get(slotId);
                if (slotInfo != null) {
                    trashSlotInfos.put(slotId, slotInfo);
                }
            }
        }
    }


    public void reloadTshSlots() {
        // Rebuilds only the trash data. The slot table is left as it is, so slots that were newly
        // configured need init.
        initTrashSlots();
    }

    public void renewSlotInfo() {
        // Zeroes both counters on every configured slot; box info is not touched.
        for (SlotInfo info : getSlotInfoList()) {
            info.setTotalMailCount(0);
            info.setCurrentMailCount(0);
        }
    }

    public void sendSlotSoftLockToPLC(SlotInfo slotInfo) {
        try {
            // parseInt throws for a non-numeric slot id. The catch logs it, and nothing is sent.
            byte[] buffer = FrameMsgService.createSlotSoftLockBuffer(Integer.parseInt(slotInfo.getSlotId()));
            // Every connected frame-server client gets the same frame, with one log line per
            // client.
            NetTools.getFrameServer().getClients().values()
                    .forEach(client -> {
                        client.sendByteContent(buffer);
                        log.info("Channel-[" + client.getChannel().getRemoteAddress() + "] Send byte data-[" + ByteUtil.byteArrayToString(buffer) + "]");
                    });

        } catch (Exception e) {
            log.error("[sendSlotStatusToPlc] Found an exception:" + e.getMessage());
        }
    }

    public void sendSlotSoftUnLockToPLC(SlotInfo slotInfo) {
        try {
            // Follows the lock path but sends the unlock frame; the error log tag is the same for
            // both methods.
            byte[] buffer = FrameMsgService.createSlotSoftUnLockBuffer(Integer.parseInt(slotInfo.getSlotId()));
            NetTools.getFrameServer().getClients().values()
                    .forEach(client -> {
                        client.sendByteContent(buffer);
                        log.info("Channel-[" + client.getChannel().getRemoteAddress() + "] Send byte data-[" + ByteUtil.byteArrayToString(buffer) + "]");
                    });
        } catch (Exception e) {
            log.error("[sendSlotStatusToPlc] Found an exception:" + e.getMessage());
        }
    }

    public void sendTshSlotsToPLC() {
        ConcurrentHashMap<Integer, List<Integer>> list = trashSlotsInfo.getTrashSlotListByType();
        for (Integer errorCode : list.keySet()) {
            if (errorCode == 0) {
                continue;        // 无须下发 0
            }
            // One frame per error code, holding that code's type-wide slots; per-sorter lists are
            // not sent. There is no try/catch here, so an exception propagates to the caller.
            byte[] buffer = FrameMsgService.createTshSlotsToPlcBuffer(list.get(errorCode), errorCode);
            NetTools.getFrameServer().getClients().values()
                    .forEach(client -> client.sendByteContent(buffer));
        }
    }


    private void initTrashSlots() {
        trashSlotsInfo.clear();
        List<TtTrashSlots> trashSlots = trashSlotsService.list();
        // With an empty table the method returns before registerTrashSlot, and the trash data
        // stays cleared.
        if (CollectionUtil.isEmpty(trashSlots)) {
            log.error("Load trash slots failed!");
            return;
        }
        for (TtTrashSlots trashSlot : trashSlots) {
            int slotId = trashSlot.getSlotId();
            int typeId = trashSlot.getTypeId();
            String sorterId = trashSlot.getSorterId();
            // With no sorter, the slot applies to its type for all sorters.
            if (CommonUtil.isNull(sorterId)) {
                trashSlotsInfo.getOrAdd(typeId).add(slotId);
                continue;
            }

            // A single sorter name goes straight into that sorter's list for the type.
            if (!sorterId.contains(",")) {
                trashSlotsInfo.getOrAdd(typeId, sorterId).add(slotId);
                continue;
            }
            // split drops trailing empty strings, so "a,b," yields two items.
            String[] sorterIdList = sorterId.split(",");
            List<Integer> slots = null;
            for (String sorterIdItem : sorterIdList) {
                if (CommonUtil.isNull(sorterIdItem)) {
                    continue;
                }
                // Each non-empty sorter name gets the slot in its own list, so "a,b" adds it
                // under "a" and under "b".
                slots = trashSlotsInfo.getOrAdd(typeId, sorterIdItem);
                slots.add(slotId);
            }
        }
        registerTrashSlot();
    }

    private void initSlotInfos() {
        // Cleared first so that a re-run drops slots removed from the config table. While the
        // rebuild runs, readers may briefly see a partial map.
        this.slotInfoList.clear();

        List<TtSlotConfig> slotConfigList = slotConfigService.list();
        for (TtSlotConfig slotConfig : slotConfigList) {
            SlotInfo slotInfo = SlotInfo.builder()
                    .slotId(slotConfig.getSlotId())
                    .slotDistrict(slotConfig.getSlotDistrict())
                    .slotWhetherUpload(slotConfig.getSlotWhetherUpload())
                    .build();
            // resetBoxInfo gives each slot its initial box before the slot is put into the map.
            slotInfo.resetBoxInfo();
            this.slotInfoList.put(slotInfo.getSlotId(), slotInfo);
        }
        log.debug("[SlotService] Current slot number : [" + this.slotInfoList.size() + "]");
    }

    /**
     * Returns true only after the pack record is saved and then updated, even when the remote
     * upload fails. Every early exit returns false.
     */
    public boolean slotPack(SlotInfo slotInfo) {
        if (slotInfo == null) {
            return false;
        }
        try {
            long beginTime = System.currentTimeMillis();
            SlotInfo.BoxInfo boxInfo = slotInfo.getBoxInfo();
            log.debug("[SlotService.pack] Packing slot. [BoxCode:" + boxInfo.getBoxCode() + "]");
            // 检查格口是否为拒分格口
            boolean res = checkSlotIsTrash(slotInfo.getSlotId());
            // Trash slots are never packed. Only their current count is cleared; their box info is
            // kept.
            if (res) {
                slotInfo.setCurrentMailCount(0);
                return false;
            }
            // slot check
            if (slotInfo.getSlotWhetherUpload() != 0) {
                log.debug("This Slot Shouldn't Pack : [" + slotInfo.getSlotId() + "]");
                slotInfo.resetBoxInfo();
                return false;
            }

            // 获取装箱号信息
            String boxCode = boxInfo.getBoxCode();
            // Without a box code there is nothing to query, so the box is reset.
            if (boxCode == null || boxCode.isEmpty()) {
                log.debug("Slot Box Code Is Null : [" + slotInfo.getSlotId() + "]");
                slotInfo.resetBoxInfo();
                return false;
            }

            // 按箱号查询落格邮件
            List<TtPacketOffInfo> mails = packetOffInfoService.listPacketByBoxCode(boxCode);
            boxInfo.setMails(mails);
            // When no dropped mails are found, the current count is cleared but the box info is
            // kept, unlike the two cases above.
            if (CollectionUtil.isEmpty(mails)) {
                log.debug("Query Packet Off Count is Zero");
                slotInfo.setCurrentMailCount(0);
                return false;
            }
            // 设置BOX数据
            boxInfo.setPlanId("");
            // The road slot is taken from the first mail returned for the box.
            boxInfo.setRoadSlot(boxInfo.getMails().get(0).getRoadSlot());
            Timestamp createTime = TimeUtil.createCurrentTimeStamp();
            boxInfo.setCreateTime(createTime.toString());
            // 保存Slot装箱信息到数据库
            res = slotPackInfoService.saveBySlotInfo(slotInfo);
            // On a failed save, the slot is copied to failedQueue with its box data as it stands,
            // before the upload count is incremented.
            if (!res) {
                log.debug("Insert Slot Pack Record In SlotInfo Failed ");
                // 保存失败，放入队列待下次处理
                offerSlotInfoDataToQueue(slotInfo);
                return false;
            }
            // 修改装箱信息
            int uploadNum = boxInfo.getUploadNum() + 1;
            // The counters are set before the remote call so that updateByBoxCode records this
            // attempt. For example, uploadNum 0 becomes 1 with the success flag, and the flag
            // switches to the error flag if the command fails.
            boxInfo.setUploadNum(uploadNum); // 上传次数计数
            boxInfo.setUploadFlag(SortCommonDefines.UPLOAD_SUCCESS_FLAG);// 标记已上传，远程上传失败时重置为0
            boxInfo.setBoxType("success");  // 装箱成功

            // 上传远程服务
            RC rc = CommandExecutor.executorCommand(WebPackSlotCmd.NAME, slotInfo, false);
            if (!rc.success) {
                log.debug("Upload Slot Pack To Remote Failed！");
                boxInfo.setUploadFlag(SortCommonDefines.UPLOAD_ERROR_FLAG);
                boxInfo.setBoxType("remote failed");
            }
            // 更新装箱信息
            slotPackInfoService.updateByBoxCode(boxInfo);
            // 更新耗时
            slotPackInfoService.updateDuration(System.currentTimeMillis() - beginTime, boxCode);
            return true;
        } catch (Exception ex) {
            // Any exception, including a null box info, ends with false and a log entry. Nothing
            // is queued in this path.
            log.error("Handle Slot Pack Message In SlotInfo Error -- Exception : " + ex);
            return false;
        }
    }

    /**
     * The private constructor sets up the final fields; Spring still creates the bean through
     * reflection.
     */
    private SlotService() {
        this.slotInfoList = new ConcurrentHashMap<>();
        this.failedQueue = new LinkedBlockingQueue<>();
        this.trashSlotsInfo = new TrashSlotsInfo();
    }

    /**
     * Returns the live queue, so taking from it removes the stored copies.
     */
    public BlockingQueue<SlotInfo> getFailedQueue() {
        return failedQueue;
    }
}
