/*
 * Binds the net.* settings, turning each net.servers and net.clients entry into a ServerBean or
 * ClientBean. Both lists start empty, so an absent section gives an empty list rather than null.
 */
package com.brameto.common.socket.framework.config;

import com.brameto.common.socket.framework.bean.ClientBean;
import com.brameto.common.socket.framework.bean.ServerBean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The net.* settings: net.enable switches the socket module on.
 */
@Data
@Component
@ConfigurationProperties(prefix = "net")
public class NetConfigProperties {
    private boolean enable;
    private List<ServerBean> servers = new ArrayList<>();
    private List<ClientBean> clients = new ArrayList<>();
}
