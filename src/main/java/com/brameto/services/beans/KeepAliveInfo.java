/*
 * Pairs a Netty channel with a long keep-alive time; Lombok @Data generates the accessors, equals,
 * hashCode and toString.
 */
package com.brameto.services.beans;

import lombok.Data;
import org.jboss.netty.channel.Channel;

@Data
public class KeepAliveInfo {
    private Channel channel;
    private long keepAliveTime;

    public KeepAliveInfo(Channel channel, long keepAliveTime) {
        this.channel = channel;
        this.keepAliveTime = keepAliveTime;
    }
}
