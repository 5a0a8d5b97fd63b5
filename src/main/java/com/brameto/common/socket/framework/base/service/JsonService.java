package com.brameto.common.socket.framework.base.service;

import org.jboss.netty.channel.Channel;

/**
 * Handles the messages a JSON manager routes to getName().
 */
public interface JsonService {

    /**
     * The route value this service answers, e.g. a "ServiceName" or a telegram field.
     */
    String getName();

    /**
     * Called on a manager thread; content is what the manager parsed (a Map for the default
     * manager), routeKey the key the manager routed by.
     */
    void handleRequest(Channel channel, Object content, String routeKey);

    /**
     * When true, requests for this service are logged even if the manager does not log all.
     */
    boolean isLog();
}
