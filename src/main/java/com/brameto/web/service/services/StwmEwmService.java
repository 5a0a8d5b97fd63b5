/*
 * Handles a telegram registered under "0000000011". It logs the header and two body fields, then
 * answers on the same channel with a fixed reply string.
 */
package com.brameto.web.service.services;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.JsonService;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.web.service.config.EwmMsgTools;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "ewmJsonServiceManager")
public class StwmEwmService implements JsonService {

    private static final Logger log = LoggerFactory.getLogger(StwmEwmService.class);

    //*****************************************************************************************
    public String getName() {
        return "0000000011";
    }

    //*****************************************************************************************
    @Override
    public void handleRequest(Channel channel, Object content, String routeKey){
        if(!(content instanceof List)){
            return;
        }

        List<String> list = (List<String>) content;
        if(list.size()<8){
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("发射机: ").append(list.get(0)).append(", ");
        builder.append("收件人: ").append(list.get(1)).append(", ");
        builder.append("通信点: ").append(list.get(2)).append(", ");
        builder.append("握手: ").append(list.get(3)).append(", ");
        builder.append("电报号码: ").append(list.get(4)).append(", ");
        builder.append("方案错误: ").append(list.get(5)).append(", ");
        builder.append("电报类型: ").append(list.get(6)).append(", ");

        //----
        String msg = list.get(7);
        // Body offsets: chars 0-3 hold the error field and chars 4-21 the PLC object.
        int cursor = 0;
        // A body under 4 chars throws here, before any reply is sent, and the manager's catch logs
        // it.
        String telegramError = EwmMsgTools.parseItem(msg,cursor,cursor+4);
        builder.append("电报错误: ").append(telegramError).append(", ");

        cursor = cursor + 4;
        String plcObject = EwmMsgTools.parseItem(msg,cursor,cursor+18);
        builder.append("PLC对象: ").append(plcObject).append(";");

        log.info(builder.toString());
        System.out.println(builder);

        // The reply is the same for every telegram: none of the parsed fields, and not the
        // incoming telegram number, go into it.
        String result = "WCS_M_SSSAPEWM^^211^^^^^^^^^^^^^^^R^0000000011^^^^STWMSTNAC"+"211"+"^^^^^^^^^^^^^^";
        // The reply is sent only after parsing and logging succeed, so a failure above means no
        // reply.
        ResponseTools.commitResponse(channel,result,false);
    }

    @Override
    public boolean isLog() {
        return true;
    }

    //*****************************************************************************************

}
