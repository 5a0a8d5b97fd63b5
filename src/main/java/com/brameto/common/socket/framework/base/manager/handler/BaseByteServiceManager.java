/*
 * Turns raw frames into decoder calls for byte-oriented servers and clients. Subclasses supply the
 * command offset, a logging hook and a checking hook, and loadDecoders() fills the shared
 * container with the decoders of this manager. onReceived moves each frame onto the manager's
 * executor. There handleFrame logs the frame, checks it, reads its command byte and runs the
 * matching decoder. Any exception thrown during that is logged, not thrown.
 */
package com.brameto.common.socket.framework.base.manager.handler;

import com.brameto.common.socket.framework.annotation.NetDecoder;
import com.brameto.common.socket.framework.base.decoder.BaseDecoder;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for binary frames: each frame goes to the decoder named by its byte at bindCommandPoint().
 */
public abstract class BaseByteServiceManager extends BaseServiceManager {

    private static final Logger log = LoggerFactory.getLogger(BaseByteServiceManager.class);

    /**
     * Offset of the command byte.
     */
    protected abstract int bindCommandPoint();

    protected abstract void printReceivedInfo(Channel channel, byte[] content);

    /**
     * False rejects the frame (the hook may answer it); it is then not decoded.
     */
    protected abstract boolean examineReceivedInfo(Channel channel, byte[] content);

    /**
     * Loads the @NetDecoder beans naming this manager, keyed by their getName().
     */
    protected void loadDecoders() {
        int count = 0;
        for (Object bean : findOwnBeans(NetDecoder.class)) {
            if (!(bean instanceof BaseDecoder decoder)) {
                log.warn("[{}] {} is annotated @NetDecoder but is not a BaseDecoder", getName(), bean.getClass().getName());
                continue;
            }
            // When two decoders share one command byte, the later one wins with a warning; the
            // same bean found twice causes no warning.
            BaseDecoder previous = container.putDecoder(decoder.getName(), decoder);
            if (previous != null && previous != decoder) {
                log.warn("[{}] Decoder {} replaces {} for command {}", getName(), decoder.getClass().getSimpleName(),
                        previous.getClass().getSimpleName(), String.format("%02X", decoder.getName() & 0xFF));
            }
            count++;
        }
        log.info("[{}] Loaded {} decoders", getName(), count);
    }

    @Override
    public void onReceived(Object sender, Channel channel, String message, Object content) {
        // A byte[] content is used as it is; otherwise the message text is encoded as UTF-8 bytes.
        byte[] frame = content instanceof byte[] bytes ? bytes : message.getBytes(StandardCharsets.UTF_8);
        // Decoding runs on the manager's pool, not on the I/O thread.
        this.execute(() -> handleFrame(channel, frame));
    }

    private void handleFrame(Channel channel, byte[] frame) {
        try {
            if (this.printReceivedLog) {
                this.printReceivedInfo(channel, frame);
            }
            if (!this.examineReceivedInfo(channel, frame)) {
                return;
            }
            int commandPoint = this.bindCommandPoint();
            // With an offset of 2, a frame needs at least 3 bytes; shorter frames are dropped with
            // a warning.
            if (commandPoint < 0 || commandPoint >= frame.length) {
                log.warn("[{}] Channel-[{}] Frame too short for a command byte at {}", getName(),
                        channel.getRemoteAddress(), commandPoint);
                return;
            }
            byte command = frame[commandPoint];
            BaseDecoder decoder = this.container.getDecoder(command);
            if (decoder == null) {
                log.warn("[{}] Channel-[{}] No decoder for command {}", getName(), channel.getRemoteAddress(),
                        String.format("%02X", command & 0xFF));
                return;
            }
            // Each frame is logged at most once: when every frame is already logged above, the
            // decoder's flag adds nothing.
            if (!this.printReceivedLog && decoder.isLog()) {
                this.printReceivedInfo(channel, frame);
            }
            decoder.doDecode(channel, frame);
        } catch (Exception ex) {
            // Catches checked and runtime exceptions from the hooks and the decoder alike, so no
            // error leaves the pool task.
            log.error("[{}] Channel-[{}] Frame handling failed -- {}", getName(), channel.getRemoteAddress(), ex.toString());
        }
    }
}
