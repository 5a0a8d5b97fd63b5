/*
 * Decodes service-0x02 frames. It reads the byte at index 3 as a code and writes the matching
 * status word into MachineParams, and it does nothing else. Codes 1 to 5 map to starting,
 * stopping, stopped, waiting and running. Any other code maps to "none".
 */
package com.brameto.handle.frame;

import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.services.params.MachineParams;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MachineError（服务号02）帧解码处理类
 * 负责处理分拨机错误信息上报帧的解析与处理
 */
@NetDecoder(managerNames = "frameByteServiceManager")
public class MachineErrorDecoder extends BaseDecoder {

    private static final Logger log = LoggerFactory.getLogger(MachineErrorDecoder.class);
    /**
     * This is the only object the decoder changes. It is supplied through the constructor.
     */
    private final MachineParams machineParams;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public byte getName() {
        return 0x02;
    }

    /**
     * 分拨机错误信息处理
     * 根据错误代码更新机器状态
     *
     * @param baseChannel 通道
     * @param content    帧内容，第4字节为错误代码
     */
    @Override
    public void doDecode(Channel baseChannel, byte[] content) {
        try {
            // Java bytes are signed, so a raw 0xFF reads as -1. Any raw value from 0x80 to 0xFF
            // therefore falls to the default case.
            int machineStatus = content[3];
            switch (machineStatus) {
                case 0x01:
                    // 正在启动
                    machineParams.setMachineStatus("starting");
                    break;
                case 0x02:
                    // 正在停止
                    machineParams.setMachineStatus("stopping");
                    break;
                case 0x03:
                    // 处于停止
                    machineParams.setMachineStatus("stopped");
                    break;
                case 0x04:
                    // 处于等待
                    machineParams.setMachineStatus("waiting");
                    break;
                case 0x05:
                    // 处于运行
                    machineParams.setMachineStatus("running");
                    break;
                default:
                    // Code 0, negative codes and any code above 5 all end here.
                    machineParams.setMachineStatus("none");
                    break;
            }
        } catch (Exception ex) {
            // A frame shorter than 4 bytes throws an index exception. It lands here and is only
            // logged, so the previous status is left unchanged.
            log.error("MachineStatus decode catch an exception: " + ex.getMessage());
        }
    }

    public MachineErrorDecoder(final MachineParams machineParams) {
        this.machineParams = machineParams;
    }
}
