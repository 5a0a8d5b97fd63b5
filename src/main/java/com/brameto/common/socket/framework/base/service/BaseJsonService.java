package com.brameto.common.socket.framework.base.service;

import com.brameto.common.socket.framework.tools.ResponseTools;

import org.jboss.netty.channel.Channel;

/**
 * A JsonService that does not log by default and can answer on the channel.
 */
public abstract class BaseJsonService implements JsonService {

    @Override
    public boolean isLog() {
        // Services stay silent unless they override this. When it is true, both requests and
        // renderJson replies are logged.
        return false;
    }

    /**
     * Sends content as ResponseTools.commitResponse does, logging it when isLog() is true.
     */
    protected void renderJson(Channel channel, Object content) {
        // Skipped, with a warning, when the channel is null or closed or content is null.
        ResponseTools.commitResponse(channel, content, isLog());
    }
}
