package com.brameto.common.socket.framework.base.manager.handler;

import com.brameto.common.socket.framework.base.decoder.BaseDecoder;
import com.brameto.common.socket.framework.base.service.JsonService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A manager's decoders and services by name. The first lookup makes the manager load them.
 */
public class ServiceContainer {

    private final Runnable loader;
    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null name throws
     * NullPointerException.
     */
    private final Map<Byte, BaseDecoder> decoders = new ConcurrentHashMap<>();
    private final Map<String, JsonService> jsonServices = new ConcurrentHashMap<>();

    ServiceContainer(Runnable loader) {
        this.loader = loader;
    }

    /**
     * The service whose getName() equals name, or null.
     */
    public JsonService getJsonService(String name) {
        // Runs on every lookup, even for a null name.
        loader.run();
        // Guarded because ConcurrentHashMap.get(null) throws.
        return name == null ? null : jsonServices.get(name);
    }

    /**
     * The decoder whose getName() equals name, or null.
     */
    public BaseDecoder getDecoder(byte name) {
        loader.run();
        // The byte is boxed to a Byte key, matching putDecoder.
        return decoders.get(name);
    }

    JsonService putJsonService(String name, JsonService service) {
        // Returns the service replaced under that name, or null.
        return jsonServices.put(name, service);
    }

    BaseDecoder putDecoder(byte name, BaseDecoder decoder) {
        return decoders.put(name, decoder);
    }
}
