/*
 * Every ten seconds after the previous run ends, takes the slot-pack rows waiting for upload,
 * attaches the packet-off records found by their box code, and sends each one as a SlotInfo
 * through the WebPackSlotCmd command. Each row's upload flag, and its attempt count when a send is
 * made, are then written back with updateById. Rows with no box code, or with no matching
 * packet-off records, are closed with flag -1 and never sent.
 */
package com.brameto.task;

import cn.hutool.core.collection.CollectionUtil;

import com.brameto.common.command.CommandExecutor;
import com.brameto.common.command.RC;
import com.brameto.common.util.CommonUtil;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.databases.entity.TtSlotPackInfo;
import com.brameto.databases.service.ITtPacketOffInfoService;
import com.brameto.databases.service.ITtSlotPackInfoService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.web.client.WebPackSlotCmd;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class BoxPackOfferTask {
    private static final Logger log = LoggerFactory.getLogger(BoxPackOfferTask.class);

    private final ITtSlotPackInfoService slotPackInfoService;

    private final ITtPacketOffInfoService packetOffInfoService;

    @Scheduled(initialDelay = 5000, fixedDelay = 10000)
    private void doTask() {

        List<TtSlotPackInfo> slotPacks = this.slotPackInfoService.getNeedUploadData();

        if (CollectionUtil.isEmpty(slotPacks)) {
            return;
        }

        for (TtSlotPackInfo boxInfo : slotPacks) {

            // Rows whose id is empty are left unchanged in the database by this run.
            if (boxInfo.getId().isEmpty()) {
                continue;
            }

            // The slot id is kept for the upload, then cleared so updateById leaves the row's slot_id
            // as it is.
            String slotId = boxInfo.getSlotId();
            boxInfo.setSlotId(null);

            //如果是非法数据，直接判断为直接结束
            if (CommonUtil.isNull(boxInfo.getBoxCode())) {
                // -1 marks the row as finished without any upload attempt, and the attempt count
                // is left as it was.
                boxInfo.setUploadFlag(-1);
                this.slotPackInfoService.updateById(boxInfo);
                continue;
            }

            List<TtPacketOffInfo> mails = packetOffInfoService.listPacketByBoxCode(boxInfo.getBoxCode());

            // 根据箱号查询落格数据，如果落格数据为空，则数据设置为结束状态
            if (CollectionUtil.isEmpty(mails)) {
                boxInfo.setUploadFlag(-1);
                this.slotPackInfoService.updateById(boxInfo);
                continue;
            }

            // 更新上传状态
            boxInfo.setUploadNum(boxInfo.getUploadNum() + 1);
            // The attempt count rises before the send, and the flag is set to success in advance.
            // If the command fails, the flag is switched to the error value, so the single
            // updateById at the end records either outcome.
            boxInfo.setUploadFlag(SortCommonDefines.UPLOAD_SUCCESS_FLAG);

            // This SlotInfo exists only to carry the upload. It takes the slot id saved above,
            // because boxInfo's own slot id has already been cleared.
            SlotInfo slotInfo = SlotInfo
                .builder().slotId(slotId)
                .build();

            slotInfo.getBoxInfo().setBoxCode(boxInfo.getBoxCode());
            slotInfo.getBoxInfo().setPlanId(boxInfo.getPlanId());
            slotInfo.getBoxInfo().setRoadSlot(boxInfo.getRoadSlot());
            slotInfo.getBoxInfo().setMails(mails);

            // 上传装箱数据，失败则重置上传状态
            RC ret = CommandExecutor.executorCommand(WebPackSlotCmd.NAME, slotInfo, false);

            // Success or failure comes only from the command's RC, and a failed row is still saved
            // with its raised attempt count.
            if (!ret.success) {
                boxInfo.setUploadFlag(SortCommonDefines.UPLOAD_ERROR_FLAG);
            }

            this.slotPackInfoService.updateById(boxInfo);
        }

    }
}
