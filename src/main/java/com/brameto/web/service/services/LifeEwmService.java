/*
 * Answers life-sign telegrams registered under the name "LIFE". It logs the header fields, then
 * replies on the same channel with a fixed header followed by the received telegram number plus
 * one. It also stores that number in CacheUtils.LIFE.
 */
package com.brameto.web.service.services;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.JsonService;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.common.util.CacheUtils;
import com.brameto.web.service.config.EwmMsgTools;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

@NetJsonService(managerNames = "ewmJsonServiceManager")
public class LifeEwmService implements JsonService {

    private static final Logger log = LoggerFactory.getLogger(LifeEwmService.class);

    @Autowired
    private RedisTemplate<String,Object> redisTemplate;
    //*****************************************************************************************
    public String getName() {
        return "LIFE";
    }

    //*****************************************************************************************
    @Override
    public void handleRequest(Channel channel, Object content, String routeKey){
        if(!(content instanceof List)){
            return;
        }

        List<String> list = (List<String>) content;
        // Fewer than 8 entries means parseRequestData stopped early, so the message is ignored and
        // no reply is sent.
        if(list.size()<8){
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("发射机: ").append(list.get(0)).append(", ");
        builder.append("收件人: ").append(list.get(1)).append(", ");
        builder.append("通信点: ").append(list.get(2)).append(", ");
        builder.append("握手: ").append(list.get(3)).append(", ");
        String telegramNo = list.get(4);
        // Throws on a non-numeric field or on one above 2147483647, such as "9999999999". The
        // manager's catch logs the error and no reply is sent.
        Integer number = Integer.valueOf(telegramNo);
        builder.append("电报号码: ").append(telegramNo).append(", ");
        builder.append("方案错误: ").append(list.get(5)).append(", ");
        builder.append("电报类型: ").append(list.get(6)).append(", ");

        log.info(builder.toString());

        System.out.println(builder);

        //----
        String msg = list.get(7);

        String result = "WCS_M_SSSAPEWM^^^^^^^^^^^^^^^^^^^^A^";

        //生命信号
        number = number.intValue() + 1;
        // The reply carries the received number plus one, zero-padded to 10, e.g. "0000000042".
        result = result + EwmMsgTools.fillItemLeft(number+"",10);
        // The '^' marks become spaces, giving four spaces followed by "LIFE".
        result = result + ("^^^^LIFE".replaceAll("\\^"," "));
        CacheUtils.LIFE = number;

        ResponseTools.commitResponse(channel,result,false);
    }

    @Override
    public boolean isLog() {
        return true;
    }

    //*****************************************************************************************

}
