/*
 * Decodes service-17 frames. It reads a big-endian long at offset 3 as the PLC clock and pairs it
 * with the server clock. It then sends both times, plus their difference, as JSON to each client
 * in the platform server's client map.
 */
package com.brameto.handle.frame;

import com.brameto.common.net.NetTools;
import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EchoTime（服务号17）帧解码处理类
 * 用于解析PLC返回的时间信息，判断网络延迟和时间同步情况
 */
@NetDecoder(managerNames = "frameByteServiceManager")
public class EchoTimeDecoder extends BaseDecoder {

    private static final Logger log = LoggerFactory.getLogger(EchoTimeDecoder.class);

    @Override
    public boolean isLog() {
        return false;
    }

    @Override
    public byte getName() {
        return 17;
    }

    @Override
    public void doDecode(Channel channel, byte[] bytes) {
        long plcTime = FrameUtil.getLongBigEndian(3, bytes);
        long now = System.currentTimeMillis();

        // 构建JSON格式数据并广播
        Map<String, Object> echoTime = new HashMap<>();
        echoTime.put("ServiceName", "EchoTime");
        echoTime.put("plcTime", plcTime);
        echoTime.put("serverTime", now);
        // The delta is a string with a unit. For example, a server time of 1000500 and a PLC time
        // of 1000000 give "500ms". A negative delta means the PLC clock is ahead of the server.
        echoTime.put("delta", (now - plcTime) + "ms");
        // The map is serialized inside the lambda, so it is converted to JSON once for each
        // client.
        NetTools.getPlatServer().getClients().values().forEach(client -> client.sendJsonContent(CommonUtil.getGson().toJson(echoTime)));
    }
}
