package com.brameto.web.service.config;

import com.brameto.common.socket.common.utils.SpringBeanUtils;
import com.brameto.common.socket.framework.bean.ClientBean;
import com.brameto.common.socket.framework.config.NetConfigProperties;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Loaded only when net.enable=true and a SpringBeanUtils bean is present.
 */
@Configuration
@ConditionalOnProperty(prefix = "net", value = "enable", havingValue = "true")
@ConditionalOnBean(SpringBeanUtils.class)
public class EwmSocketConfig {

    //*****************************************************************************************
    /**
     * 配置
     */
    private final NetConfigProperties netConfigProperties;

    //*****************************************************************************************
    /**
     * JsonServiceManager
     */
    private EwmJsonServiceManager ewmJsonServiceManager;

    //*****************************************************************************************
    private ClientBean getClientBean(String key){
        // Returns the first client entry whose key matches, or null. An entry with a null key
        // throws.
        List<ClientBean> list = this.netConfigProperties.getClients();
        if(list != null){
            for(ClientBean bean: list){
                if(bean.getKey().equals(key)){
                    return bean;
                }
            }
        }
        return null;
    }

    //*****************************************************************************************
    public EwmJsonServiceManager buildJsonServiceManager(String key){
        // Defaults are used when no client entry matches: 5 threads and route key "0".
        int corePoolSize = 5;
        int maxPoolSize = 5;
        boolean printReceiveLog = false;
        String routeKey = "0";
        //----
        ClientBean clientBean = this.getClientBean(key);
        if(clientBean != null){
            corePoolSize = clientBean.getHandleCorePoolSize();
            maxPoolSize = clientBean.getHandleMaxPoolSize();
            printReceiveLog = clientBean.isPrintReceiveLog();
            // This overrides the default "0", so a client entry with no route key gives a null key
            // and parsing it fails later.
            routeKey = clientBean.getRouthKey();
        }
        //----
        EwmJsonServiceManager ewmJsonServiceManager = new EwmJsonServiceManager(corePoolSize, maxPoolSize);
        ewmJsonServiceManager.setPrintReceivedLog(printReceiveLog);
        ewmJsonServiceManager.setRouteKey(routeKey);
        return ewmJsonServiceManager;
    }

    //*****************************************************************************************
    /**
     * 输送机
     * @return
     */
    @Bean()
    public EwmJsonServiceManager wtcoJsonServiceManager(){
        // All six bean methods share this one field. Whichever runs first builds the manager with
        // its own client settings, and the rest return that same instance.
        if(this.ewmJsonServiceManager == null){
            this.ewmJsonServiceManager = this.buildJsonServiceManager(EwmNetTools.CLIENT_WTCO);
        }
        return this.ewmJsonServiceManager;
    }

    /**
     * 控制器
     * @return
     */
    @Bean()
    public EwmJsonServiceManager wtcrJsonServiceManager(){
        if(this.ewmJsonServiceManager == null){
            this.ewmJsonServiceManager = this.buildJsonServiceManager(EwmNetTools.CLIENT_WTCR);
        }
        return this.ewmJsonServiceManager;
    }

    /**
     * 组包控制器
     * @return
     */
    @Bean()
    public EwmJsonServiceManager wtccJsonServiceManager(){
        if(this.ewmJsonServiceManager == null){
            this.ewmJsonServiceManager = this.buildJsonServiceManager(EwmNetTools.CLIENT_WTCC);
        }
        return this.ewmJsonServiceManager;
    }

    /**
     * 申请请求
     * @return
     */
    @Bean()
    public EwmJsonServiceManager strqJsonServiceManager(){
        if(this.ewmJsonServiceManager == null){
            this.ewmJsonServiceManager = this.buildJsonServiceManager(EwmNetTools.CLIENT_STRQ);
        }
        return this.ewmJsonServiceManager;
    }

    /**
     * 申请答复
     * @return
     */
    @Bean()
    public EwmJsonServiceManager stJsonServiceManager(){
        if(this.ewmJsonServiceManager == null){
            this.ewmJsonServiceManager = this.buildJsonServiceManager(EwmNetTools.CLIENT_ST);
        }
        return this.ewmJsonServiceManager;
    }

    /**
     * 申请警告
     * @return
     */
    @Bean()
    public EwmJsonServiceManager stwmJsonServiceManager(){
        if(this.ewmJsonServiceManager == null){
            this.ewmJsonServiceManager = this.buildJsonServiceManager(EwmNetTools.CLIENT_STWM);
        }
        return this.ewmJsonServiceManager;
    }

    //*****************************************************************************************
    /**
     * 构造
     * @param netConfigProperties
     */
    public EwmSocketConfig(NetConfigProperties netConfigProperties){
        this.netConfigProperties = netConfigProperties;
    }
}
