package com.brameto.common.socket.common.net.base;

import com.brameto.common.socket.framework.tools.ResponseTools;

import org.jboss.netty.channel.Channel;

/**
 * One connection, as seen by the code that sends on it. The channel is null for a client
 * connection that has not connected yet; sending on it is then logged and skipped.
 */
public class NetChannel {

    /**
     * Final: a client reconnect replaces the whole NetChannel rather than its channel, so an
     * instance someone keeps holds the old channel.
     */
    private final Channel channel;

    public NetChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Sends a ready frame as it is (it carries its own 0D 0A).
     */
    public void sendByteContent(byte[] content) {
        ResponseTools.commitResponse(channel, content, false);
    }

    /**
     * Sends the text followed by CR LF.
     */
    public void sendJsonContent(String content) {
        ResponseTools.commitResponse(channel, content, false);
    }
}
