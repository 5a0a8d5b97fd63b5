/*
 * Holds the key strings that name the socket clients and the JSON manager, and gives static access
 * to the network client factory in the Spring context. The factory is fetched on first use, and
 * client lookups by key go through it.
 */
package com.brameto.web.service.config;

import com.brameto.common.socket.common.net.base.NetChannel;
import com.brameto.common.socket.common.net.client.factory.NetClientFactory;
import com.brameto.common.socket.common.utils.SpringBeanUtils;
import com.brameto.common.socket.framework.config.NetProperties;

public class EwmNetTools {
    //*****************************************************************************************
    /**
     * Json服务管理
     */
    public static final String EWM_JSON_MANAGER = "ewmJsonServiceManager";

    //*****************************************************************************************
    /**
     * 输送机客户端
     */
    public static final String CLIENT_WTCO = "wtco";

    /**
     * 控制器客户端
     */
    public static final String CLIENT_WTCR = "wtcr";

    /**
     * 控制器客户端
     */
    public static final String CLIENT_WTCC = "wtcc";

    /**
     * 申报请求
     */
    public static final String CLIENT_STRQ = "strq";

    /**
     * 申报答复--申报完成
     */
    public static final String CLIENT_ST = "st";

    /**
     * 申报答复--申报警告
     */
    public static final String CLIENT_STWM = "stwm";

    //*****************************************************************************************
    /**
     * 网络客户端工厂
     */
    private static NetClientFactory factory;

    public static NetClientFactory getFactory(){
        // A null result is not remembered, so every call repeats the bean lookup until the factory
        // bean exists.
        if(factory == null){
            EwmNetTools.factory = SpringBeanUtils.getBeanOrNull(NetProperties.getClientFactoryName(), NetClientFactory.class);
        }
        return factory;
    }

    public static NetChannel getClient(String key){
        // Returns null rather than throwing when no factory bean is available.
        if(EwmNetTools.getFactory() == null){
            return null;
        }
        return EwmNetTools.getFactory().getClient(key);
    }

    //*****************************************************************************************
    //*****************************************************************************************
    public EwmNetTools(){
        super();
    }
}
