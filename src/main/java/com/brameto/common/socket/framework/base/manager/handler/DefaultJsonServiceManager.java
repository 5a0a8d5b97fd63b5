/*
 * Takes each message off the Netty thread, keeps both its text and its bytes, and hands the work
 * to the inherited worker pool. On a worker it logs if asked, trims the text, parses it with
 * fastjson, reads the route value and looks the service up in the container. The container's first
 * lookup loads the annotated services through initServices. The parsed object goes to the
 * service's handleRequest together with the route key. A message is logged at most once, and any
 * exception while handling it is caught and logged with the remote address.
 */
package com.brameto.common.socket.framework.base.manager.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.brameto.common.socket.framework.base.service.JsonService;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager NetModule gives a connection that has no manager bean of its own (bean name and
 * getName() key + "DefaultJsonServiceManager"). Each message is a JSON object; it goes, as a Map,
 * to the service named by its "ServiceName". Anything else is logged and dropped.
 */
public class DefaultJsonServiceManager extends BaseJsonServiceManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultJsonServiceManager.class);

    private static final String ROUTE_KEY = "ServiceName";

    private final String name;

    public DefaultJsonServiceManager(String name, int corePoolSize, int maxPoolSize) {
        // Set before init, because initTask passes getName() to the thread factory.
        this.name = name;
        init(corePoolSize, maxPoolSize);
    }

    @Override
    public void onReceived(Object sender, Channel channel, String message, Object content) {
        byte[] request = content instanceof byte[] bytes ? bytes : message.getBytes(StandardCharsets.UTF_8);
        String text = message != null ? message : new String(request, StandardCharsets.UTF_8);
        // When the pool's queue is full, CallerRunsPolicy runs this on the I/O thread itself.
        this.execute(() -> handleMessage(channel, text, request));
    }

    private void handleMessage(Channel channel, String text, byte[] request) {
        String routeKey = this.bindRouteKey();
        try {
            if (this.printReceivedLog) {
                this.printReceivedInfo(channel, request);
            }
            if (!this.examineReceivedInfo(channel, request)) {
                return;
            }
            // Trimming drops the CR LF; an empty message is dropped without a log.
            String json = text.trim();
            if (json.isEmpty()) {
                return;
            }
            // fastjson keeps whole numbers as Integer/Long; a JSONObject is a Map<String, Object>.
            JSONObject data;
            try {
                data = JSON.parseObject(json);
            } catch (JSONException ex) {
                log.warn("[{}] Channel-[{}] Message is not a JSON object, dropped: {}", getName(), channel.getRemoteAddress(), json);
                return;
            }
            // The value may be any JSON type and is matched by its toString, so {"ServiceName":7}
            // routes to the service named "7".
            Object serviceName = data == null ? null : data.get(routeKey);
            if (serviceName == null || serviceName.toString().isBlank()) {
                log.warn("[{}] Channel-[{}] Message without {} dropped: {}", getName(), channel.getRemoteAddress(), routeKey, json);
                return;
            }
            JsonService service = this.container.getJsonService(serviceName.toString());
            if (service == null) {
                log.warn("[{}] Channel-[{}] Unknown service [{}], message dropped", getName(), channel.getRemoteAddress(), serviceName);
                return;
            }
            // Skipped when printReceivedLog has already logged the message above, so it is not
            // logged twice.
            if (!this.printReceivedLog && service.isLog()) {
                this.printReceivedInfo(channel, request);
            }
            service.handleRequest(channel, data, routeKey);
        } catch (Exception ex) {
            log.error("[{}] Channel-[{}] Message handling failed -- {}", getName(), channel.getRemoteAddress(), ex.toString());
        }
    }

    @Override
    protected void initServices() {
        this.autoLoadServices();
    }

    @Override
    protected String bindRouteKey() {
        return ROUTE_KEY;
    }

    @Override
    protected void printReceivedInfo(Channel channel, byte[] content) {
        log.info("Channel-[{}] Read json data-[{}]", channel.getRemoteAddress(), new String(content, StandardCharsets.UTF_8).trim());
    }

    @Override
    protected boolean examineReceivedInfo(Channel channel, byte[] content) {
        return true;
    }

    /**
     * Also names the pool's threads, and must match the managerNames of the services this manager
     * loads.
     */
    @Override
    protected String getName() {
        return this.name;
    }
}
