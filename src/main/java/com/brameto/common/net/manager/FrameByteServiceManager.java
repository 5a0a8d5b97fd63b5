/*
 * Byte-protocol manager for the frame server. The constructor sets its name and worker pool sizes,
 * and the base class calls back for decoder loading, the command offset, the name, logging of
 * received bytes and message validation. A message passes validation only if it starts with the
 * bytes 01 02; otherwise a fixed error reply is written back.
 */
package com.brameto.common.net.manager;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.common.utils.ByteUtil;
import com.brameto.common.socket.framework.base.manager.handler.BaseByteServiceManager;
import com.brameto.common.socket.framework.tools.ResponseTools;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameByteServiceManager extends BaseByteServiceManager {
    private static final Logger log = LoggerFactory.getLogger(FrameByteServiceManager.class);

    private final String name;

    /**
     * 解码命令标识。通过偏移位置来判断。默认位置2
     */
    private int commandPoint = 2;

    public FrameByteServiceManager(int corePoolSize, int maxPoolSize) {
        // Gives "frameByteServiceManager" and is assigned before super.init runs, so getName
        // already returns it during init.
        this.name = StrUtil.lowerFirst(getClass().getSimpleName());
        super.init(corePoolSize, maxPoolSize);
    }

    @Override
    protected void initServices() {
        // Decoder loading comes from the base class and runs when the base class asks for
        // services.
        this.loadDecoders();
    }

    @Override
    protected int bindCommandPoint() {
        return this.commandPoint;
    }

    @Override
    protected String getName() {
        return this.name;
    }

    @Override
    protected void printReceivedInfo(Channel channel, byte[] content) {
        String info = ByteUtil.byteArrayToString(content);
        // Logs the remote address and the bytes as rendered by ByteUtil.
        log.info("Channel-[" + channel.getRemoteAddress() + "] Read byte data-[" + info + "]");
    }

    @Override
    protected boolean examineReceivedInfo(Channel channel, byte[] content) {
        // Requires content to hold at least two bytes, otherwise indexing throws.
        if (content[0] == 1 && content[1] == 2) {
            return true;
        }
        byte[] errorBuffer = {2, 1, -18, 1, 13, 10};
        // The reply goes back on the same channel before the message is rejected.
        ResponseTools.commitResponse(channel, errorBuffer, true);
        log.error("The frame message must start with {01 02}");
        return false;
    }

    public void setCommandPoint(int commandPoint) {
        this.commandPoint = commandPoint;
    }
}
