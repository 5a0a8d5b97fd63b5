/*
 * Every three seconds, broadcasts two frames to every client connected to the frame server: first
 * the machine parameters, then one lock-status byte per slot. Each send has its own try block, so
 * a failure building or sending the parameters frame does not stop the lock-status frame.
 */
package com.brameto.task;

import com.brameto.common.net.NetTools;
import com.brameto.services.SlotService;
import com.brameto.services.beans.SlotInfo;
import com.brameto.services.msg.FrameMsgService;
import com.brameto.services.params.MachineParams;

import java.util.Comparator;

import lombok.RequiredArgsConstructor;

import net.logstash.logback.encoder.org.apache.commons.lang.ArrayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 定时向客户端同步机器参数和格口锁定状态
 */
@Configuration
@RequiredArgsConstructor
public class ConfigSyncTask {
    private static final Logger log = LoggerFactory.getLogger(ConfigSyncTask.class);

    private final MachineParams params;

    private final SlotService slotService;

    @Scheduled(initialDelay = 5000, fixedDelay = 3000)
    public void doTask() {
        try {

            // The parameters frame is built once and the same byte array goes to every client.
            this.sendMachineParams();

            this.sendSlotSoftLockStatus();

        }
        catch (Exception ex) {
            log.error("Catch an exception [" + ex.getMessage() + "]");
        }
    }

    private void sendMachineParams() {
        try {
            byte[] machineParamsBuf = FrameMsgService.createMachineParamsBuffer(this.params);
            NetTools.getFrameServer().getClients().values().forEach(client -> client.sendByteContent(machineParamsBuf));
        }
        catch (Exception ex) {
            log.error("[SendMachineParams] Catch an exception [" + ex.getMessage() + "]");
        }
    }

    private void sendSlotSoftLockStatus() {
        try {
            // Slots are ordered by their id parsed as an integer, so byte i belongs to the i-th
            // slot in numeric order. For example, ids 1, 2 and 10 stay in that order rather than
            // the string order 1, 10, 2. A non-numeric id throws, and no lock frame is sent that
            // run.
            Byte[] slotLockStatus = this.slotService.getSlotInfoList().stream()
                .sorted(Comparator.comparingInt(e -> Integer.parseInt(e.getSlotId())))
                .map(SlotInfo::getLockStatus).toArray(Byte[]::new);
            byte[] replyBuffer = FrameMsgService.createSlotSoftLockStatusBuffer(ArrayUtils.toPrimitive(slotLockStatus));
            NetTools.getFrameServer().getClients().values().forEach(client -> client.sendByteContent(replyBuffer));
        }
        catch (Exception ex) {
            log.error("[SendSlotLockStatus] Catch an exception [" + ex.getMessage() + "]");
        }
    }
}
