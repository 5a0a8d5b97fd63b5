/*
 * Reports stored sort results to an outside system. Every ten seconds after a five-second start
 * delay, it loads the packet-off rows not yet uploaded. Each row becomes a SortInfo, which is sent
 * through CommandExecutor under a command chosen by the PLC error code. After each attempt the
 * row's upload flag and attempt count are written back by id, so later runs see the stored
 * outcome.
 */
package com.brameto.task;

import cn.hutool.core.collection.CollectionUtil;

import com.brameto.common.command.CommandExecutor;
import com.brameto.common.command.RC;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.web.client.WebPacketOffCmd;
import com.brameto.web.client.WebRecycleSlotStateCmd;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class UploadTask {

    private final static Logger log = LoggerFactory.getLogger(UploadTask.class);

    private final SlotService slotService;

    private final ITtPacketOffInfoService packetOffInfoService;

    @Scheduled(initialDelay = 5000, fixedDelay = 10000)
    public void doTask() {
        try {
            // Any exception ends the pass at that row; rows not reached yet wait for the next run.
            uploadSortResult();
        } catch (Exception ex) {
            log.error("Catch an exception ["+ex.getMessage()+"]");
        }
    }


    private void uploadSortResult(){
        List<TtPacketOffInfo> result = packetOffInfoService.listPacketByNoUpload();
        if(CollectionUtil.isEmpty(result)){
            return;
        }
        String cmdName;
        for (TtPacketOffInfo info : result) {
            // Rows without an id are skipped since every update below is keyed by id.
            if(info.getId() == null){
                continue;
            }
                int droppedSlotId = info.getDroppedSlot();
                String slotId = String.valueOf(droppedSlotId);
                SlotInfo slotInfo = slotService.getSlotInfo(slotId);
                // When SlotService does not know the dropped slot, the row gets flag -1 and keeps
                // its upload count, and no send is attempted.
                if(slotInfo == null){
                    info.setUploadFlag(-1);
                    packetOffInfoService.updateUploadFlagById(info.getUploadFlag(),info.getUploadNum(),info.getId());
                }else {
                    // Rows flagged as not to upload or as pack-only are left untouched.
                    if(info.getUploadFlag() == SortCommonDefines.UPLOAD_NO_UPLOAD_FLAG || info.getUploadFlag() == SortCommonDefines.UPLOAD_ONLY_PACK_FLAG){
                        continue ;
                    }
                    // Error code 0 sends a packet-off report; any other value reports through the
                    // recycle-slot-state command instead.
                    if(info.getErrorCodePlc() == 0){
                         cmdName = WebPacketOffCmd.NAME;
                    }else {
                         cmdName = WebRecycleSlotStateCmd.NAME;
                    }
                    // SortInfo carries a field-by-field copy of the row, including its current
                    // flag and count.
                    SortInfo sortInfo=new SortInfo();
                    sortInfo.setSortResultId(info.getId());
                    sortInfo.setBarcode(info.getBarcode());
                    sortInfo.setSorterId(info.getSorterId());
                    sortInfo.setDroppedSlotId(info.getDroppedSlot());
                    sortInfo.setBoxCode(info.getBoxCode());
                    sortInfo.setErrorCodePLC(info.getErrorCodePlc());
                    sortInfo.setPacketOffTime(info.getPacketOffTime());
                    sortInfo.setWeight(info.getWeight());
                    sortInfo.setUploadFlag(info.getUploadFlag());
                    sortInfo.setUploadNum(info.getUploadNum());
                    sortInfo.setLength(info.getLength());
                    sortInfo.setWidth(info.getWidth());
                    sortInfo.setHeight(info.getHeight());
                    sortInfo.setVolume(info.getVolume());
                    sortInfo.setRoadSlot(info.getRoadSlot());
                    RC rc = CommandExecutor.executorCommand(cmdName, sortInfo, false);
                    if (rc.success) {
                        info.setUploadFlag(SortCommonDefines.UPLOAD_SUCCESS_FLAG);
                    }else{
                        info.setUploadFlag(SortCommonDefines.UPLOAD_ERROR_FLAG);
                    }
                    // The count goes up on success and failure alike; for example, a row at 2 is
                    // stored as 3 with either the SUCCESS or the ERROR flag.
                    info.setUploadNum(info.getUploadNum()+1);
                    packetOffInfoService.updateUploadFlagById(info.getUploadFlag(),info.getUploadNum(),info.getId());
                   }
        }
}
}
