/*
 * Keeps a keep-alive record for each client channel, keyed by the string form of the channel id,
 * and drops the silent ones. updateClient adds a channel or refreshes its timestamp.
 * handlerOverTimeLink disconnects and removes every channel whose last keep-alive is more than
 * 10000 ms old.
 */
package com.brameto.services;

import com.brameto.services.beans.KeepAliveInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ChannelsService {

    private static final Logger log = LoggerFactory.getLogger(ChannelsService.class);

    /**
     * A concurrent map, so updates and the timeout sweep can run on different threads, and entries
     * may be removed while the sweep iterates.
     */
    private final ConcurrentHashMap<String, KeepAliveInfo> channels = new ConcurrentHashMap<>();

    private ChannelsService() {

    }

    public void updateClient(Channel channel) {
        if (!containsClient(channel))
            addClient(channel);
        else
            updateClientTime(channel);
    }

    public void addClient(Channel channel) {
        long now = System.currentTimeMillis();
        // The key is the whole channel id, so each channel has its own entry.
        String key = String.valueOf(channel.getId());
        channels.put(key, new KeepAliveInfo(channel, now));
    }


    public void updateClientTime(Channel channel) {
        String key = String.valueOf(channel.getId());
        if (channels.containsKey(key)) {
            KeepAliveInfo info = channels.get(key);
            // Null when the entry was removed between containsKey and get, for example by the
            // timeout sweep; the channel is then registered again with a fresh timestamp.
            if (info != null) {
                long now = System.currentTimeMillis();
                info.setKeepAliveTime(now);
            } else {
                addClient(channel);
            }
        } else
            addClient(channel);
    }

    public boolean containsClient(Channel channel) {
        return channels.containsKey(String.valueOf(channel.getId()));
    }

    public void handlerOverTimeLink() {
        handlerClientOverTimeLink();
    }

    private void handlerClientOverTimeLink() {
        // The try wraps the whole loop, so an exception on one entry ends the sweep, and later
        // entries wait for the next call.
        try {
            for (Map.Entry<String, KeepAliveInfo> entry : channels.entrySet()) {
                KeepAliveInfo keepAliveInfo = entry.getValue();
                long recordTime, currentTime, spanTime;
                recordTime = keepAliveInfo.getKeepAliveTime();

                currentTime = System.currentTimeMillis();
                spanTime = currentTime - recordTime;
                if (spanTime > 10000) {
                    keepAliveInfo.getChannel().disconnect();
                    channels.remove(entry.getKey());
                }
            }
        } catch (Exception e) {
            log.error("[ChannelsManager.handlerClientOverTimeLink] Catch exception : " + e.getMessage());
        }
    }

}
