/*
 * Records machine power events. Code 1 stamps the begin time on the machine-info row with id 1.
 * Codes 2 and 3 stamp that row's end time and status, then copy its begin/end interval into the
 * local status history table. Row 1 therefore holds the current session. A history row is written
 * only when that row already has a begin time. Exceptions from either path are logged and
 * swallowed, so the caller never sees them.
 */
package com.brameto.controllers;

import cn.hutool.core.date.DateUtil;

import com.brameto.databases.entity.TtMachineInfo;
import com.brameto.databases.entity.TtMachineStatusLocal;
import com.brameto.databases.service.ITtMachineInfoService;
import com.brameto.databases.service.ITtMachineStatusLocalService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MachineStatusController {

    /**
     * DateTimeFormatter is immutable, so concurrent status messages on this singleton bean can share it.
     */
    private final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String time;

    @Resource
    private ITtMachineStatusLocalService machineStatusLocalService;

    @Resource
    private ITtMachineInfoService machineInfoService;

    /**
     * Codes other than 1, 2 and 3 fall through to default and are ignored.
     */
    public void onMachineStateMessage(int machineStatus) {
        try {
            switch (machineStatus) {
                case 1: // 开机
                    handleTurnOn();
                    break;
                case 2: // 关机
                    // Code 2 stores status "1" and code 3 stores "2". The status is later parsed
                    // back to an integer for the history row.
                    handleTurnOff("1");
                    break;
                case 3:
                    handleTurnOff("2");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            log.error("Handle machine status message error -- Exception : " + ex);
        }
    }

    /**
     * The end time is written first and row 1 is then re-read, so the history row combines the
     * stored begin time with the new end time and status.
     */
    private void handleTurnOff(String type) {
        // 更新开关机信息
        machineInfoService.updateById(TtMachineInfo.builder()
                .id(1)
                .endTime(format.format(LocalDateTime.now()))
                .status(type)
                .build());
        // 保存关机数据
        TtMachineInfo info = machineInfoService.getById(1);
        // Without a stored begin time there is no interval to record, so nothing is saved to the
        // history.
        if (info.getBeginTime() != null) {
            machineStatusLocalService.save(TtMachineStatusLocal.builder()
                    .beginTime(DateUtil.parse(info.getBeginTime()))
                    .endTime(DateUtil.parse(info.getEndTime()))
                    .status(Integer.parseInt(info.getStatus()))
                    .build());
        }
    }

    /**
     * saveOrUpdate creates row 1 on the first turn-on and overwrites its begin time and status on
     * later ones.
     */
    private void handleTurnOn() {
        // 更新开机信息
        machineInfoService.saveOrUpdate(TtMachineInfo.builder()
                .id(1)
                .beginTime(format.format(LocalDateTime.now()))
                .status("1")
                .build());
    }
}
