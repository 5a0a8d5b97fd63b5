package com.brameto.common.socket.framework.bean;

import lombok.Data;

/**
 * One entry of net.clients: a connection this program opens and keeps open.
 */
@Data
public class ClientBean {
    /**
     * Names the connection (NetClientFactory.getClient) and its manager (key + "JsonServiceManager").
     */
    private String key;
    private String host;
    private int port;
    /**
     * These defaults apply when a net.clients entry leaves the fields out. ServiceTask raises core
     * to at least 1 and max to at least core.
     */
    private int handleCorePoolSize = 5;
    private int handleMaxPoolSize = 5;
    /**
     * Off unless set in the entry.
     */
    private boolean printReceiveLog = false;
    /**
     * Route key handed to the connection's manager (EwmSocketConfig reads it); no default.
     */
    private String routhKey;
}
