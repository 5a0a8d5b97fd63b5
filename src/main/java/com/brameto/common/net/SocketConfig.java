/*
 * Spring configuration that is active only when net.enable is "true" and a SpringBeanUtils bean
 * exists. It builds the FrameByteServiceManager bean from the "frame" entry of the configured
 * server list. When no entry has that key, it falls back to fixed defaults.
 */
package com.brameto.common.net;

import com.brameto.common.net.manager.FrameByteServiceManager;
import com.brameto.common.socket.common.net.base.NetModule;
import com.brameto.common.socket.common.utils.SpringBeanUtils;
import com.brameto.common.socket.framework.bean.ServerBean;
import com.brameto.common.socket.framework.config.NetConfigProperties;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "net", value = "enable", havingValue = "true")
@ConditionalOnBean(SpringBeanUtils.class)
public class SocketConfig {

    private final NetConfigProperties netConfigProperties;
    private final NetModule netModule;

    public SocketConfig(NetConfigProperties netConfigProperties, NetModule netModule) {
        this.netConfigProperties = netConfigProperties;
        this.netModule = netModule;
    }

    /**
     * Linear search that returns the first entry whose key equals the given key, or null when the
     * list is null or nothing matches.
     */
    private ServerBean getServerBean(String key) {
        List<ServerBean> list = netConfigProperties.getServers();
        if (list != null) {
            for (ServerBean bean : list) {
                if (bean.getKey().equals(key)) {
                    return bean;
                }
            }
        }
        return null;
    }

    @Bean
    public FrameByteServiceManager frameByteServiceManager() {
        // Defaults used when no server entry has the "frame" key: five core and five max worker
        // threads, command offset 2, receive logging off.
        int corePoolSize = 5;
        int maxPoolSize = 5;
        int commandPoint = 2;
        boolean printReceiveLog = false;
        ServerBean serverBean = this.getServerBean(NetTools.SERVER_NAME_FRAME);
        if (serverBean != null) {
            // A matching entry replaces all four defaults at once, including any value left unset
            // in that entry.
            corePoolSize = serverBean.getHandleCorePoolSize();
            maxPoolSize = serverBean.getHandleMaxPoolSize();
            commandPoint = serverBean.getCommandPoint();
            printReceiveLog = serverBean.isPrintReceiveLog();
        }
        // The pool sizes go to the constructor, which runs init. The command offset and log flag
        // can only be applied afterwards through setters.
        FrameByteServiceManager frameByteServiceManager = new FrameByteServiceManager(corePoolSize, maxPoolSize);
        frameByteServiceManager.setCommandPoint(commandPoint);
        frameByteServiceManager.setPrintReceivedLog(printReceiveLog);
        return frameByteServiceManager;
    }

    public void test() {
    }

}
