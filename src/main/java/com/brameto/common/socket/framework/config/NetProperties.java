package com.brameto.common.socket.framework.config;

/**
 * Bean names under which NetModule registers what it starts.
 */
public final class NetProperties {

    /**
     * Holds only static helpers; no instances.
     */
    private NetProperties() {
    }

    /**
     * The NetServer of net.servers entry key, e.g. "frameNetServer".
     */
    public static String getServerName(String key) {
        // The key is used as it is: "frame" gives "frameNetServer".
        return key + "NetServer";
    }

    /**
     * The NetClientFactory holding the net.clients connections.
     */
    public static String getClientFactoryName() {
        // A fixed name: one factory serves every net.clients entry.
        return "netClientFactory";
    }
}
