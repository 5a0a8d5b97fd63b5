package com.brameto.common.socket.framework.tools;

import com.brameto.common.socket.common.utils.ByteUtil;
import com.brameto.common.util.CommonUtil;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes replies and pushes to a connection.
 */
public final class ResponseTools {

    private static final Logger log = LoggerFactory.getLogger(ResponseTools.class);

    private static final String LINE_END = "\r\n";

    private ResponseTools() {
    }

    /**
     * Writes content to the channel: a byte[] as it is (frames carry their own 0D 0A), a String as
     * UTF-8 text plus CR LF, anything else as Gson JSON plus CR LF. A null or closed channel, or
     * null content, is logged and skipped. The write is asynchronous.
     */
    public static void commitResponse(Channel channel, Object content, boolean printLog) {
        if (channel == null) {
            log.warn("Response skipped: no channel");
            return;
        }
        if (!channel.isConnected()) {
            log.warn("Response skipped: channel-[{}] is closed", channel.getRemoteAddress());
            return;
        }
        if (content == null) {
            log.warn("Response skipped: no content for channel-[{}]", channel.getRemoteAddress());
            return;
        }
        byte[] data;
        String shown;
        // A byte[] gets no CR LF appended, so the caller's frame must end itself.
        if (content instanceof byte[] bytes) {
            data = bytes;
            // Formatted only when it will be logged.
            shown = printLog ? ByteUtil.byteArrayToString(bytes) : null;
        } else {
            // The shared Gson serializes nulls, so null fields are written as "field": null.
            String text = content instanceof String s ? s : CommonUtil.getGson().toJson(content);
            // Example: "OK" is sent as bytes 4F 4B 0D 0A.
            data = (text + LINE_END).getBytes(StandardCharsets.UTF_8);
            // The logged text leaves out the CR LF.
            shown = text;
        }
        // Copied, so a caller reusing its array cannot change bytes still waiting to be sent.
        channel.write(ChannelBuffers.copiedBuffer(data));
        // Logged once the write is handed to Netty, not when it completes.
        if (printLog) {
            log.info("Channel-[{}] Send data-[{}]", channel.getRemoteAddress(), shown);
        }
    }
}
