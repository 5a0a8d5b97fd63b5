package com.brameto.common.socket.framework.base.decoder;

import org.jboss.netty.channel.Channel;

/**
 * Handles the frames whose command byte equals getName().
 */
public abstract class BaseDecoder {

    /**
     * The command byte this decoder handles.
     */
    public abstract byte getName();

    /**
     * Called on a manager thread with the whole frame, CR LF included.
     */
    public abstract void doDecode(Channel channel, byte[] content);

    /**
     * When true, frames for this decoder are logged even if the manager does not log all frames.
     */
    public boolean isLog() {
        // Off by default: when printReceivedLog is false, frames are printed only for decoders
        // that override this.
        return false;
    }
}
