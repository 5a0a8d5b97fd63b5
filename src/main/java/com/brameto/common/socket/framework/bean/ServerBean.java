package com.brameto.common.socket.framework.bean;

import lombok.Data;

/**
 * One entry of net.servers.
 */
@Data
public class ServerBean {
    /**
     * Names the server bean (NetProperties.getServerName) and its manager (key + "ByteServiceManager",
     * key + "JsonServiceManager" or key + "DefaultJsonServiceManager").
     */
    private String key;
    private int port;
    /**
     * "byte" or "json": which manager name is looked up first. Framing is CR LF for both.
     */
    private String type = "json";
    /**
     * These defaults apply when a net.servers entry leaves the fields out. ServiceTask raises core
     * to at least 1 and max to at least core.
     */
    private int handleCorePoolSize = 5;
    private int handleMaxPoolSize = 5;
    /**
     * Offset of the command byte in a byte frame.
     */
    private int commandPoint = 2;
    /**
     * Off unless set in the entry.
     */
    private boolean printReceiveLog = false;
}
