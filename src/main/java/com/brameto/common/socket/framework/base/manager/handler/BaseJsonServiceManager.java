package com.brameto.common.socket.framework.base.manager.handler;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.JsonService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for text messages routed to JsonServices by name (container.getJsonService).
 */
public abstract class BaseJsonServiceManager extends BaseServiceManager {

    /**
     * Routing uses bindRouteKey(); the parse and build helpers below are defaults for subclasses
     * that work with fields.
     */
    private static final Logger log = LoggerFactory.getLogger(BaseJsonServiceManager.class);

    /**
     * The key (or field index) a request is routed by.
     */
    protected abstract String bindRouteKey();

    /**
     * Gets the raw bytes, CR LF included. The default manager calls it when printReceivedLog is
     * set, or when the target service's isLog() is true.
     */
    protected abstract void printReceivedInfo(Channel channel, byte[] content);

    /**
     * False rejects the message; it is then not routed.
     */
    protected abstract boolean examineReceivedInfo(Channel channel, byte[] content);

    /**
     * Splits a request into fields. By default: one field, the text without its CR LF.
     */
    public List<String> parseRequestData(byte[] request) {
        List<String> fields = new ArrayList<>();
        String text = new String(request, StandardCharsets.UTF_8);
        // Only a trailing CR LF pair is removed, so "abc\r\n" gives "abc". A lone LF or CR stays
        // in the field.
        fields.add(text.endsWith("\r\n") ? text.substring(0, text.length() - 2) : text);
        return fields;
    }

    /**
     * Joins response fields into one message. By default they are concatenated.
     */
    public String buildResponseData(List<String> response) {
        // No separator is added, so ["a", "b"] gives "ab".
        return String.join("", response);
    }

    /**
     * Loads the @NetJsonService beans naming this manager, keyed by their getName().
     */
    protected void autoLoadServices() {
        int count = 0;
        for (Object bean : findOwnBeans(NetJsonService.class)) {
            if (!(bean instanceof JsonService service)) {
                log.warn("[{}] {} is annotated @NetJsonService but is not a JsonService", getName(), bean.getClass().getName());
                continue;
            }
            // With two beans of one name, the one loaded last wins. Reloading the same instance is
            // not warned about.
            JsonService previous = container.putJsonService(service.getName(), service);
            if (previous != null && previous != service) {
                log.warn("[{}] Service {} replaces {} for name {}", getName(), service.getClass().getSimpleName(),
                        previous.getClass().getSimpleName(), service.getName());
            }
            // Counts beans loaded, not distinct names, so replaced services are counted too.
            count++;
        }
        log.info("[{}] Loaded {} services", getName(), count);
    }
}
