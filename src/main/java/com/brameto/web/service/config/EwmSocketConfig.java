/*
 * Spring configuration that builds one EwmJsonServiceManager bean per client key from EwmNetTools.
 * It is active only when net.enable is "true" and a SpringBeanUtils bean exists. Each bean method
 * passes its key to buildJsonServiceManager. That method looks up the key's ClientBean in the
 * injected NetConfigProperties and copies its pool sizes, log flag and route key onto a new
 * manager.
 */
package com.brameto.web.service.config;

import com.brameto.common.socket.common.utils.SpringBeanUtils;
import com.brameto.common.socket.framework.bean.ClientBean;
import com.brameto.common.socket.framework.config.NetConfigProperties;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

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
    private ClientBean getClientBean(String key){
        // A linear scan that returns the first bean whose key equals the argument. A null list or
        // no match yields null, and a bean with a null key throws.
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
        // Defaults used when no client entry matches the key: five core and five max threads, no
        // receive logging, and route key "0".
        int corePoolSize = 5;
        int maxPoolSize = 5;
        boolean printReceiveLog = false;
        String routeKey = "0";
        //----
        ClientBean clientBean = this.getClientBean(key);
        // When an entry exists, all four values come from it, and none of the defaults above are
        // mixed in.
        if(clientBean != null){
            corePoolSize = clientBean.getHandleCorePoolSize();
            maxPoolSize = clientBean.getHandleMaxPoolSize();
            printReceiveLog = clientBean.isPrintReceiveLog();
            routeKey = clientBean.getRouthKey();
        }
        //----
        EwmJsonServiceManager ewmJsonServiceManager = new EwmJsonServiceManager(corePoolSize, maxPoolSize);
        // Both settings are applied before the bean is returned to Spring.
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
        // Each bean method builds its own manager from its own client settings.
        return this.buildJsonServiceManager(EwmNetTools.CLIENT_WTCO);
    }

    /**
     * 控制器
     * @return
     */
    @Bean()
    public EwmJsonServiceManager wtcrJsonServiceManager(){
        return this.buildJsonServiceManager(EwmNetTools.CLIENT_WTCR);
    }

    /**
     * 组包控制器
     * @return
     */
    @Bean()
    public EwmJsonServiceManager wtccJsonServiceManager(){
        return this.buildJsonServiceManager(EwmNetTools.CLIENT_WTCC);
    }

    /**
     * 申请请求
     * @return
     */
    @Bean()
    public EwmJsonServiceManager strqJsonServiceManager(){
        return this.buildJsonServiceManager(EwmNetTools.CLIENT_STRQ);
    }

    /**
     * 申请答复
     * @return
     */
    @Bean()
    public EwmJsonServiceManager stJsonServiceManager(){
        return this.buildJsonServiceManager(EwmNetTools.CLIENT_ST);
    }

    /**
     * 申请警告
     * @return
     */
    @Bean()
    public EwmJsonServiceManager stwmJsonServiceManager(){
        // Every manager built here reports the same name, "ewmJsonServiceManager", because the
        // name comes from the class and not from the client key.
        return this.buildJsonServiceManager(EwmNetTools.CLIENT_STWM);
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
