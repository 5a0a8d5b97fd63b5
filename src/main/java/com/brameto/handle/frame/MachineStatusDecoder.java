/*
 * Decodes service-0x01 machine-status frames. The byte at index 3 is first passed to
 * MachineStatusController. It is then mapped to a status word stored in MachineParams; for some
 * codes it is also persisted as the runStatus config and recorded as a start or stop row. Last, an
 * operation number is sent through SorterMonitorSystem. Exceptions from the monitor send, from the
 * operation record and from the rest of the decode are each caught and logged, so none propagate
 * out of doDecode.
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.util.CommonUtil;
import com.brameto.controllers.MachineStatusController;
import com.brameto.databases.entity.TtMachineOpsInfo;
import com.brameto.databases.service.ITtBasicConfigService;
import com.brameto.databases.service.ITtMachineOpsInfoService;
import com.brameto.services.params.MachineParams;
import com.brameto.wbapi.udp.SorterMonitorSystem;

import java.util.Date;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MachineStatus（服务号01）帧解码处理类
 * 负责处理分拨机状态信息的解析与处理
 */
@NetDecoder(managerNames = "frameByteServiceManager")
public class MachineStatusDecoder extends BaseDecoder {

    private static final Logger log = LoggerFactory.getLogger(MachineStatusDecoder.class);

    private final MachineStatusController machineStatusController;
    private final ITtMachineOpsInfoService machineOpsInfoService;
    private final ITtBasicConfigService basicConfigService;
    private final MachineParams machineParams;

    /** 设备状态上报服务 */
    private final SorterMonitorSystem sorterMonitorSystem;

    @Override
    public boolean isLog() {
        return false;
    }

    @Override
    public byte getName() {
        return 0x01;
    }

    /**
     * 分拨机状态信息处理
     * 根据机器状态更新运行状态
     *
     * @param baseChannel 通道
     * @param content    帧内容，第4字节为机器状态
     */
    @Override
    public void doDecode(Channel baseChannel, byte[] content) {
        try {
            // Only code 1 sets 1, and codes 2 and 3 both set 2. All other codes, including unknown
            // ones, leave 0, and that 0 is still sent below.
            Integer operation = 0;
            int machineStatus = content[3];

            // 回调机器状态变化
            machineStatusController.onMachineStateMessage(machineStatus);

            switch (machineStatus) {
                case 0x01: // 启动
                    operation = 1;
                    // For started, stopped, pause and wait, MachineParams is set before
                    // renewMachineStatus is called. This means the running check inside it
                    // compares against the new value.
                    machineParams.setMachineStatus("started");
                    renewMachineStatus("started");
                    recordMachineAction(1, "started");
                    break;
                case 0x02: // 停止
                    operation = 2;
                    machineParams.setMachineStatus("stopped");
                    renewMachineStatus("stopped");
                    recordMachineAction(2, "stopped");
                    break;
                case 0x03: // 暂停
                    operation = 2;
                    machineParams.setMachineStatus("pause");
                    renewMachineStatus("pause");
                    break;
                case 0x04: // 等待
                    machineParams.setMachineStatus("wait");
                    renewMachineStatus("wait");
                    break;
                case 0x05: // 运行中
                    // For running, the order is reversed: renew runs before the in-memory status
                    // is set. The running check therefore sees the previous status. Two 0x05
                    // frames in a row write runStatus once, and the second write is skipped.
                    renewMachineStatus("running");
                    machineParams.setMachineStatus("running");
                    break;
                case 0x06: // 启动中
                    // Code 0x06 changes only the in-memory status. Nothing is persisted and no row
                    // is recorded.
                    machineParams.setMachineStatus("starting");
                    break;
                default:
                    machineParams.setMachineStatus("none");
                    break;
            }

            // 上报设备状态
            try {
                // This runs for every code that gets through the switch, sending 0 for unknown
                // codes.
                sorterMonitorSystem.sendStatusToSap(operation);
            } catch (Exception e) {
                log.error("sendBarCodeToSap error: " + e.getMessage());
            }
        } catch (Exception ex) {
            log.error("MachineStatus Decode Catch Exception : " + ex.getMessage());
        }
    }

    /**
     * 记录机器启停操作信息
     *
     * @param opsType 操作类型，1表示开机，2表示关机
     * @param opsDesc 操作说明
     */
    private void recordMachineAction(int opsType, String opsDesc) {
        // Saves one row per start or stop, with the worker fixed to "none" and the current time. A
        // save failure is only logged and does not undo the status change already made.
        try {
            machineOpsInfoService.save(TtMachineOpsInfo.builder()
                    .workerNo("none")
                    .opsType(opsType)
                    .opsDesc(CommonUtil.doNullData(opsDesc, "none"))
                    .opsTime(new Date())
                    .build());
        } catch (Exception ex) {
            log.error("Record machine action catch exception : " + ex.getMessage());
        }
    }

    /**
     * 更新机器状态信息到数据库
     *
     * @param value 状态值
     */
    private void renewMachineStatus(String value) {
        // 已经是运行状态，不再更新
        String machineStatus = machineParams.getMachineStatus();
        // Only a repeated "running" is skipped. Any other value is written again even if it is
        // unchanged, for example two "stopped" frames write twice.
        if (machineStatus.equals("running") && value.equals("running")) {
            return;
        }
        // runStatus holds the most recent persisted status word.
        basicConfigService.updateConfig("runStatus", value);
    }

    public MachineStatusDecoder(final MachineStatusController machineStatusController, final ITtMachineOpsInfoService machineOpsInfoService, final ITtBasicConfigService basicConfigService, final MachineParams machineParams, final SorterMonitorSystem sorterMonitorSystem) {
        this.machineStatusController = machineStatusController;
        this.machineOpsInfoService = machineOpsInfoService;
        this.basicConfigService = basicConfigService;
        this.machineParams = machineParams;
        this.sorterMonitorSystem = sorterMonitorSystem;
    }

}
