/*
 * Lazily looks up and caches two NetServer beans from the Spring context, one for the "frame"
 * server and one for the "plat" server, resolving each bean name through
 * NetProperties.getServerName. It also exposes manager bean names built by joining a server prefix
 * with a manager suffix.
 */
package com.brameto.common.net;

import com.brameto.common.socket.common.net.server.factory.NetServer;
import com.brameto.common.socket.common.utils.SpringBeanUtils;
import com.brameto.common.socket.framework.config.NetProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetTools {
    private static final Logger log = LoggerFactory.getLogger(NetTools.class);

    private static final String CUSTOM_BYTE_MANAGER = "ByteServiceManager";
    private static final String CUSTOM_JSON_MANAGER = "JsonServiceManager";
    private static final String DEFAULT_BYTE_MANAGER = "DefaultByteServiceManager";
    private static final String DEFAULT_JSON_MANAGER = "DefaultJsonServiceManager";

    public static final String SERVER_NAME_FRAME = "frame";
    public static final String SERVER_NAME_PLAT = "plat";

    /**
     * Evaluates to "frameByteServiceManager", the same string FrameByteServiceManager builds as
     * its own name.
     */
    public static final String MANAGER_NAME_FRAME = SERVER_NAME_FRAME + CUSTOM_BYTE_MANAGER;
    public static final String MANAGER_NAME_PLAT = SERVER_NAME_PLAT + DEFAULT_JSON_MANAGER;

    private static NetServer frameServer = null;
    private static NetServer platServer = null;

    public static NetServer getFrameServer() {
        // If the lookup yields null the field stays null, so the next call repeats the lookup.
        if (frameServer == null) {
            frameServer = SpringBeanUtils.getBeanOrNull(NetProperties.getServerName(SERVER_NAME_FRAME), NetServer.class);
        }
        return frameServer;
    }

    public static NetServer getPlatServer() {
        if (platServer == null) {
            platServer = SpringBeanUtils.getBeanOrNull(NetProperties.getServerName(SERVER_NAME_PLAT), NetServer.class);
        }
        return platServer;
    }
}
